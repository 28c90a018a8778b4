/*
 * Turns an item-based content-type function into an index-based one by passing items[index] to it.
 */
package com.zalvilix.basilissa.ui.screens

import com.zalvilix.basilissa.data.repository.DeliveryRecord

class DeliveryItemsTypeMapper(
    private val contentType: (Any?) -> Any?,
    private val items: List<DeliveryRecord?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
