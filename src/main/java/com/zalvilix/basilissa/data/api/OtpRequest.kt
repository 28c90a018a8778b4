/*
 * Carries a phone number, name, code and an email that defaults to empty.
 */
package com.zalvilix.basilissa.data.api

data class OtpRequest(
    val tel: String,
    val name: String,
    val email: String = "",
    val code: String
)
