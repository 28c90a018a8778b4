/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.zalvilix.basilissa.ui.screens

internal object ItemsDefaultContentType {
    operator fun invoke(item: Any?): Nothing? = null
}
