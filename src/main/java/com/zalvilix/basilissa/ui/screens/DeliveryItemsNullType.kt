/*
 * Ignores its argument and always returns null, wherever a per-item function is expected.
 */
package com.zalvilix.basilissa.ui.screens

object DeliveryItemsNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
