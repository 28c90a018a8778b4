/*
 * Adapts the notifications screen to navigation. Back pops the stack, and tapping a delivery
 * pushes the details route built from that delivery's id.
 */
package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.ui.screens.NotificationsScreen

class NotificationsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }
        val onDeliveryClick = remember(navController) {
            { deliveryId: String ->
                if (deliveryId.isNotEmpty()) {
                    navController.navigate(Screen.DeliveryDetails.createRoute(deliveryId))
                }
            }
        }

        NotificationsScreen(
            onBack = onBack,
            onDeliveryClick = onDeliveryClick
        )
    }
}
