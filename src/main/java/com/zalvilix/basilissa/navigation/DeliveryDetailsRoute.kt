package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.ui.screens.DeliveryDetailsScreen

/**
 * Delivery details destination; after a confirmed delivery it moves on to the
 * success screen and removes the details screen from the back stack.
 */
class DeliveryDetailsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The id is URL-encoded in the route so reserved characters survive the path, and
        // navigation has already decoded it. A missing argument gives an empty string.
        val deliveryId = backStackEntry.arguments?.getString("deliveryId") ?: ""

        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        // The callback never captures deliveryId, so keying on the controller alone is enough.
        val onDelivered = remember(navController) {
            { orderId: String, customerName: String, deliveryAddress: String, commission: Double, orderTotal: Double ->
                navController.navigate(
                    Screen.DeliverySuccess.createRoute(
                        orderId,
                        customerName,
                        deliveryAddress,
                        commission,
                        orderTotal
                    )
                ) {
                    // Pops back to the most recent details entry, including it, so Back from the
                    // success screen cannot reopen an order already marked delivered.
                    popUpTo(Screen.DeliveryDetails.route) { inclusive = true }
                }
            }
        }

        DeliveryDetailsScreen(
            deliveryId = deliveryId,
            onBack = onBack,
            onDelivered = onDelivered
        )
    }
}
