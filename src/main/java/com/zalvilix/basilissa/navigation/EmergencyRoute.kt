/*
 * Wraps the emergency screen as a navigation destination, and gives it a back action that pops the
 * current entry off the nav controller's back stack.
 */
package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.ui.screens.EmergencyScreen

class EmergencyRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The lambda is remembered per controller, so recomposition reuses the same instance.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        EmergencyScreen(
            onBack = onBack
        )
    }
}
