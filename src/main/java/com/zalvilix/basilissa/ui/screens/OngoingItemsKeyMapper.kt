/*
 * Turns an item-based key function into an index-based one that looks up items[index].
 */
package com.zalvilix.basilissa.ui.screens

import com.zalvilix.basilissa.data.repository.DeliveryRecord

class OngoingItemsKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<DeliveryRecord?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
