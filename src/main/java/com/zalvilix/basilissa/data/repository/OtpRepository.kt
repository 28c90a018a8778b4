/*
 * Sends a locally made six-digit code to a phone number through the OTP API, then checks what the
 * user types against it. On a successful send, this singleton stores three things: the code to
 * check (the server's if it returns one), the number and a five-minute expiry. These replace any
 * earlier code. verifyOtp can only pass after such a send, and a match, an expiry found by
 * verifyOtp, or clearOtp wipes that state.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.zalvilix.basilissa.data.api.OtpApiService
import com.zalvilix.basilissa.data.api.OtpRequest
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object OtpRepository {
    
    private const val TAG = "OtpRepository"
    
    private val otpApiService = OtpApiService.create()
    
    // Store the current OTP in memory with expiry.
    private var currentOtp: String? = null
    private var currentPhoneNumber: String? = null
    private var otpExpiryTime: Long = 0
    private const val OTP_VALIDITY_DURATION = 5 * 60 * 1000L // 5 minutes
    
    /**
     * Generate a random 6-digit OTP code locally.
     */
    fun generateOtpCode(): String {
        // The lower bound of 100000 keeps the result at six digits with no leading zero.
        return SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
    }
    
    /**
     * Format phone number to local format (0XXXXXXXXX)
     */
    fun formatPhoneNumber(phoneNumber: String): String {
        // Normalises to a leading 0 without the 233 country code: "+233241234567" and
        // "233241234567" both become "0241234567", and "241234567" gets a 0 prefixed; spaces are
        // left as they are.
        return when {
            phoneNumber.startsWith("+233") -> "0" + phoneNumber.substring(4)
            phoneNumber.startsWith("233") -> "0" + phoneNumber.substring(3)
            phoneNumber.startsWith("0") -> phoneNumber
            else -> "0$phoneNumber"
        }
    }
    
    /**
     * Generate a placeholder email from phone number
     */
    private fun generatePlaceholderEmail(phoneNumber: String): String {
        val cleaned = phoneNumber.replace("+", "").replace(" ", "")
        return "$cleaned@basilissa.app"
    }
    
    /**
     * Send OTP to the provided phone number.
     */
    suspend fun sendOtp(phoneNumber: String, userName: String = "Delivery Partner"): OtpSendResult {
        // The request runs on the IO dispatcher, and any exception thrown inside is returned as an
        // Error result instead of propagating.
        return withContext(Dispatchers.IO) {
            try {
                // Generate a fresh OTP locally.
                val otpCode = generateOtpCode()
                val formattedPhone = formatPhoneNumber(phoneNumber)
                val email = generatePlaceholderEmail(phoneNumber)
                
                Log.d(TAG, "Sending OTP to: $formattedPhone")
                
                val request = OtpRequest(
                    tel = formattedPhone,
                    name = userName,
                    email = email,
                    code = otpCode
                )
                
                val response = otpApiService.sendOtp(request)
                
                // Both the HTTP status and the body's success flag must hold, and a missing body
                // counts as failure. On failure the stored state is untouched, so an earlier code
                // stays checkable.
                if (response.isSuccessful && response.body()?.success == true) {
                    // Prefer the code returned by the server, falling back to the local one.
                    val responseBody = response.body()
                    // The server may return the code as either code or otp; if neither is present,
                    // the locally generated code is stored.
                    val codeFromWhatsapp = responseBody?.code ?: responseBody?.otp
                    currentOtp = codeFromWhatsapp ?: otpCode
                    // The raw number is kept, because verifyOtp formats both sides before
                    // comparing.
                    currentPhoneNumber = phoneNumber
                    // For example, a send at 1,000,000 ms gives an expiry of 1,300,000 ms.
                    otpExpiryTime = System.currentTimeMillis() + OTP_VALIDITY_DURATION
                    
                    Log.d(TAG, "OTP sent successfully")
                    OtpSendResult.Success(responseBody?.message ?: "OTP sent successfully")
                } else {
                    // Prefers the body's error field, then the raw error body text, then a fixed
                    // message.
                    val errorMessage = response.body()?.error ?: response.errorBody()?.string() ?: "Failed to send OTP"
                    Log.e(TAG, "Failed to send OTP: $errorMessage")
                    OtpSendResult.Error(errorMessage)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error sending OTP", e)
                OtpSendResult.Error(e.message ?: "Network error. Please check your connection.")
            }
        }
    }
    
    /**
     * Verify the entered OTP against the one stored in memory.
     */
    fun verifyOtp(enteredOtp: String, phoneNumber: String): OtpSendResult {
        Log.d(TAG, "Verifying OTP")
        
        // Checks run in order: nothing sent, expired, different number, then the code itself.
        if (currentOtp == null) {
            return OtpSendResult.Error("No OTP was sent. Please request a new OTP.")
        }
        
        if (System.currentTimeMillis() > otpExpiryTime) {
            clearOtp()
            return OtpSendResult.Error("OTP has expired. Please request a new OTP.")
        }
        
        val sentTo = currentPhoneNumber
        // Both numbers are trimmed and formatted, so "+233241234567" matches "0241234567".
        if (sentTo == null || formatPhoneNumber(sentTo.trim()) != formatPhoneNumber(phoneNumber.trim())) {
            Log.e(TAG, "OTP phone number mismatch")
            return OtpSendResult.Error("No OTP was sent to this number. Please request a new OTP.")
        }
        
        // A wrong code leaves the state in place so the user can retry until expiry; a match
        // clears it so the same code cannot pass twice.
        return if (enteredOtp.trim() == currentOtp?.trim()) {
            Log.d(TAG, "OTP verified successfully")
            clearOtp()
            OtpSendResult.Success("OTP verified successfully")
        } else {
            Log.e(TAG, "OTP mismatch")
            OtpSendResult.Error("Invalid OTP. Please try again.")
        }
    }
    
    fun hasValidOtp(): Boolean {
        // Unlike verifyOtp, this does not clear an expired code; it only reports false.
        return currentOtp != null && System.currentTimeMillis() <= otpExpiryTime
    }
    
    fun clearOtp() {
        currentOtp = null
        currentPhoneNumber = null
        otpExpiryTime = 0
    }
}
