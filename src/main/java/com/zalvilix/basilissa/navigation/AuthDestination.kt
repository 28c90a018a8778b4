package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zalvilix.basilissa.ui.screens.AuthScreen

/**
 * Auth (phone entry) screen destination.
 * Handles navigation to OTP screen on successful phone entry.
 */
class AuthDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        // The entered number becomes a route argument for the OTP screen; navigation decodes it
        // when it arrives.
        AuthScreen(
            onPhoneSubmitted = { phoneNumber ->
                navController.navigate(
                    Screen.Otp.createRoute(phoneNumber)
                )
            }
        )
    }
}
