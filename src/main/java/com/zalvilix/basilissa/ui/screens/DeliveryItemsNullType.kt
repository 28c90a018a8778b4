package com.zalvilix.basilissa.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Always returns null, ignoring the item it is given.
 */
object DeliveryItemsNullType : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
