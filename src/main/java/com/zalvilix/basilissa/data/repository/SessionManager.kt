/*
 * Keeps the signed-in account's details in private SharedPreferences and mirrors the device's FCM
 * token to the Realtime Database at deliveryBoys/{id}/fcmToken. init must run first: until then
 * prefs is null, getters return false or an empty string, and writes do nothing. saveSession and
 * saveFcmToken both trigger the token upload, and clearSession removes the uploaded token before
 * wiping every stored key.
 */
package com.zalvilix.basilissa.data.repository

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging

/**
 * Session manager to persist login state
 */
object SessionManager {
    private const val PREFS_NAME = "dispatch_session"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_PHONE_NUMBER = "phone_number"
    private const val KEY_DELIVERY_BOY_ID = "delivery_boy_id"
    private const val KEY_DELIVERY_BOY_NAME = "delivery_boy_name"
    private const val KEY_ACCOUNT_ID = "account_id"
    private const val KEY_FCM_TOKEN = "fcm_token"
    private const val TAG = "SessionManager"
    
    private var prefs: SharedPreferences? = null
    
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }
    
    fun isLoggedIn(): Boolean = prefs?.getBoolean(KEY_IS_LOGGED_IN, false) ?: false
    
    /**
     * Missing values come back as an empty string, never null.
     */
    fun getPhoneNumber(): String = prefs?.getString(KEY_PHONE_NUMBER, "") ?: ""
    
    fun getDeliveryBoyId(): String = prefs?.getString(KEY_DELIVERY_BOY_ID, "") ?: ""
    
    fun getDeliveryBoyName(): String = prefs?.getString(KEY_DELIVERY_BOY_NAME, "") ?: ""
    
    fun getAccountId(): String = prefs?.getString(KEY_ACCOUNT_ID, "") ?: ""
    
    fun getFcmToken(): String = prefs?.getString(KEY_FCM_TOKEN, "") ?: ""
    
    fun saveSession(phoneNumber: String, deliveryBoyId: String, deliveryBoyName: String, accountId: String) {
        // apply() writes to disk in the background, but the getters see the new values straight
        // away.
        prefs?.edit()?.apply {
            putBoolean(KEY_IS_LOGGED_IN, true)
            putString(KEY_PHONE_NUMBER, phoneNumber)
            putString(KEY_DELIVERY_BOY_ID, deliveryBoyId)
            putString(KEY_DELIVERY_BOY_NAME, deliveryBoyName)
            putString(KEY_ACCOUNT_ID, accountId)
            apply()
        }
        Log.d(TAG, "Session saved - Phone: $phoneNumber, ID: $deliveryBoyId, Name: $deliveryBoyName")
        
        // Save FCM token to Firebase under deliveryBoys node
        updateFcmTokenInFirebase(deliveryBoyId)
    }
    
    /**
     * Save FCM token and update in Firebase
     */
    fun saveFcmToken(token: String) {
        // The token passed here is stored, but the upload fetches the current token from
        // FirebaseMessaging itself.
        prefs?.edit()?.putString(KEY_FCM_TOKEN, token)?.apply()
        
        val deliveryBoyId = getDeliveryBoyId()
        // Skipped before login, since there is no id to store the token under; saveSession uploads
        // it later.
        if (deliveryBoyId.isNotEmpty()) {
            updateFcmTokenInFirebase(deliveryBoyId)
        }
    }
    
    /**
     * Update FCM token in Firebase under deliveryBoys/{id}/fcmToken
     */
    private fun updateFcmTokenInFirebase(deliveryBoyId: String) {
        // This is asynchronous: the token is fetched and written later, and the stored token is
        // only overwritten once the database write succeeds.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Log.d(TAG, "Updating FCM token for delivery boy: $deliveryBoyId")
            
            val database = FirebaseDatabase.getInstance()
            val tokenRef = database.getReference("deliveryBoys").child(deliveryBoyId).child("fcmToken")
            
            tokenRef.setValue(token)
                .addOnSuccessListener {
                    Log.d(TAG, "FCM token updated successfully")
                    prefs?.edit()?.putString(KEY_FCM_TOKEN, token)?.apply()
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to update FCM token: ${e.message}")
                }
        }
    }
    
    fun clearSession() {
        // Clear FCM token from Firebase before logging out
        val deliveryBoyId = getDeliveryBoyId()
        // This must happen before the clear below, which erases the id needed to find the remote
        // entry; the removal is not awaited.
        if (deliveryBoyId.isNotEmpty()) {
            val database = FirebaseDatabase.getInstance()
            database.getReference("deliveryBoys").child(deliveryBoyId).child("fcmToken").removeValue()
        }
        
        // Removes every key, including the saved FCM token.
        prefs?.edit()?.clear()?.apply()
        Log.d(TAG, "Session cleared")
    }
}
