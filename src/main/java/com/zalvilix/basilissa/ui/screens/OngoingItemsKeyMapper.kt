package com.zalvilix.basilissa.ui.screens

import com.zalvilix.basilissa.data.repository.DeliveryRecord
import kotlin.jvm.internal.Lambda

class OngoingItemsKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<DeliveryRecord?>,
) : Lambda<Any>(1), (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
