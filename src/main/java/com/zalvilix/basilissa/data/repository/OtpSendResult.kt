/*
 * Carries either a success message or an error message back to callers.
 */
package com.zalvilix.basilissa.data.repository

sealed class OtpSendResult {
    data class Success(val message: String) : OtpSendResult()
    data class Error(val message: String) : OtpSendResult()
}
