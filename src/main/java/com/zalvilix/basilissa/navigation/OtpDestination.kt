/*
 * Shows the OTP screen for the phone number in the route and verifies the entered code in a
 * coroutine, feeding loading and error state back into the screen. On success it stores the phone
 * in the shared authenticatedPhone state and caches the delivery boy's details in SessionManager
 * when the lookup finds them. It then navigates home and removes the login screens.
 */
package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zalvilix.basilissa.data.repository.OtpRepository
import com.zalvilix.basilissa.data.repository.OtpSendResult
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.data.repository.getDeliveryBoyByPhone
import com.zalvilix.basilissa.ui.screens.OtpScreen

import kotlinx.coroutines.launch

/**
 * OTP verification screen destination.
 * Verifies the OTP, loads delivery boy data and caches it in SessionManager.
 */
class OtpDestination(
    private val navController: NavHostController,
    private val authenticatedPhone: MutableState<String>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        // Navigation has already decoded the argument. A missing argument gives an empty phone
        // number, which is then used for verification and routing as is.
        val phoneNumber = backStackEntry.arguments?.getString("phoneNumber") ?: ""
        // Tied to the composition, so a verification still running is cancelled if this
        // destination leaves it.
        val scope = rememberCoroutineScope()
        val isLoading = remember { mutableStateOf(false) }
        val errorMessage = remember { mutableStateOf<String?>(null) }

        // Only the displayed number gets the prefix; verification and routing use the bare route
        // value.
        OtpScreen(
            phoneNumber = "+233 $phoneNumber",
            isLoading = isLoading.value,
            errorMessage = errorMessage.value,
            onOtpVerified = { otp ->
                scope.launch {
                    isLoading.value = true
                    // Clears the previous error so a retry does not show a stale message.
                    errorMessage.value = null

                    val result = OtpRepository.verifyOtp(otp, phoneNumber)
                    // Cleared before checking the result, so the spinner stops on both outcomes,
                    // and the lookup below runs without it.
                    isLoading.value = false
                    // Only the Error variant stops here; any other result is treated as verified.
                    if (result is OtpSendResult.Error) {
                        errorMessage.value = result.message
                        return@launch
                    }

                    // OTP verified — remember the authenticated phone
                    authenticatedPhone.value = phoneNumber

                    // Fetch delivery boy data for session caching before navigating home
                    val data = getDeliveryBoyByPhone(phoneNumber)
                    // A failed lookup saves no session, but navigation still goes ahead.
                    if (data != null) {
                        SessionManager.saveSession(
                            phoneNumber = phoneNumber,
                            deliveryBoyId = data.id,
                            deliveryBoyName = data.name,
                            accountId = data.accountId
                        )
                    }

                    navController.navigate(Screen.Home.createRoute(phoneNumber)) {
                        // Removes Auth and this OTP entry, so Back from Home does not return to
                        // login.
                        popUpTo(Screen.Auth.route) { inclusive = true }
                    }
                }
            },
            onResendOtp = {
                scope.launch {
                    // The send result is ignored, so no loading or error is shown for a resend.
                    OtpRepository.sendOtp(phoneNumber)
                }
            },
            onBackClick = { navController.popBackStack() }
        )
    }
}
