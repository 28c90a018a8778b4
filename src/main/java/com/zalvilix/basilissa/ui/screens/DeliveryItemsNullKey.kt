package com.zalvilix.basilissa.ui.screens

import kotlin.jvm.internal.Lambda

/**
 * Always returns null and ignores its argument, whatever item is given.
 */
object DeliveryItemsNullKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
