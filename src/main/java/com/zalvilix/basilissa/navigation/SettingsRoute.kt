/*
 * Exposes the settings screen as a navigation destination. Its only action, back, pops the current
 * entry from the nav controller's back stack.
 */
package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.ui.screens.SettingsScreen

class SettingsRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // remember keeps one lambda across recompositions until the controller changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        SettingsScreen(
            onBack = onBack
        )
    }
}
