/*
 * Shows the history screen for one back-stack entry. It reads the phone number argument from that
 * entry and gives HistoryScreen a back action that pops the navigation stack.
 */
package com.zalvilix.basilissa.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.ui.screens.HistoryScreen

@Composable
internal fun AnimatedContentScope.HistoryDestination(
    backStackEntry: NavBackStackEntry,
    onNavItemSelected: (Int) -> Unit,
    navController: NavHostController
) {
    // Navigation has already reversed the encoding in Screen.History.createRoute; an absent
    // argument gives an empty phone number.
    val phoneNumber: String = backStackEntry.arguments?.getString("phoneNumber") ?: ""
    // Keying remember on navController keeps the same back lambda across recompositions until the
    // controller changes.
    HistoryScreen(1, onNavItemSelected  = onNavItemSelected, onBackClick  = remember(navController) { 
        {
            navController.popBackStack()
        } }, phoneNumber  = phoneNumber)
}
