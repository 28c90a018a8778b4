/*
 * Returns the key of the item at an index, using the key function.
 */
package com.zalvilix.basilissa.ui.screens

internal class ItemKeyAccessor(
    private val key: (NotificationItem) -> Any,
    private val items: List<NotificationItem>
) {
    operator fun invoke(index: Int): Any = key(items[index])
}
