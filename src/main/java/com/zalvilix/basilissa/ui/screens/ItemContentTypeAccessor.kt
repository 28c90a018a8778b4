/*
 * Returns the content type of the item at an index, using the supplied function.
 */
package com.zalvilix.basilissa.ui.screens

internal class ItemContentTypeAccessor(
    private val contentType: (NotificationItem) -> Any?,
    private val items: List<NotificationItem>
) {
    operator fun invoke(index: Int): Any? = contentType(items[index])
}
