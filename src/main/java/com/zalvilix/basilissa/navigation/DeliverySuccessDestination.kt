package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.zalvilix.basilissa.ui.screens.DeliverySuccessScreen

/**
 * Delivery Success screen destination.
 * Displays the delivered order's details and earned commission.
 * Continuing returns to the home screen of the authenticated phone.
 */
class DeliverySuccessDestination(
    private val navController: NavHostController,
    private val authenticatedPhone: MutableState<String>
) {
    @Composable
    operator fun AnimatedContentScope.invoke(
        backStackEntry: NavBackStackEntry
    ) {
        // Navigation has already URL-decoded the text arguments. A missing argument becomes an
        // empty string instead of failing.
        val orderId = backStackEntry.arguments?.getString("orderId") ?: ""
        val customerName = backStackEntry.arguments?.getString("customerName") ?: ""
        val deliveryAddress = backStackEntry.arguments?.getString("deliveryAddress") ?: ""
        // Amounts arrive as strings. A missing or unparsable value such as "12.5x" falls back to
        // 0.0 instead of throwing.
        val commission = backStackEntry.arguments?.getString("commission")
            ?.toDoubleOrNull() ?: 0.0
        val orderTotal = backStackEntry.arguments?.getString("orderTotal")
            ?.toDoubleOrNull() ?: 0.0

        DeliverySuccessScreen(
            orderId = orderId,
            customerName = customerName,
            deliveryAddress = deliveryAddress,
            commissionEarned = commission,
            orderTotal = orderTotal,
            onContinueClick = {
                navController.navigate(Screen.Home.createRoute(authenticatedPhone.value)) {
                    // If this home route is on the back stack, it and everything above it are
                    // removed first, so returning home leaves one home entry.
                    popUpTo(Screen.Home.createRoute(authenticatedPhone.value)) { inclusive = true }
                }
            }
        )
    }
}
