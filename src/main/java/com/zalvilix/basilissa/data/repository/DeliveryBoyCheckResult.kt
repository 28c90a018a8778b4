/*
 * Reports whether a match exists, its id and name, or an error text.
 */
package com.zalvilix.basilissa.data.repository

data class DeliveryBoyCheckResult(
    val exists: Boolean,
    val deliveryBoyId: String? = null,
    val name: String? = null,
    val error: String? = null
)
