/*
 * Turns an item-based key function into an index-based one by passing items[index] to it.
 */
package com.zalvilix.basilissa.ui.screens

import com.zalvilix.basilissa.data.repository.DeliveryRecord

class DeliveryItemsKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<DeliveryRecord?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
