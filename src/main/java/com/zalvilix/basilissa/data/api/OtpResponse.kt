/*
 * Holds a success flag plus optional message, error, code and otp strings.
 */
package com.zalvilix.basilissa.data.api

data class OtpResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null,
    val code: String? = null,
    val otp: String? = null
)
