package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.ui.screens.PersonalInfoScreen

class PersonalInfoRoute(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The route carries the number URL-encoded, so reserved characters survive the path, and
        // navigation has already decoded it. A missing argument becomes an empty string.
        val phoneNumber = backStackEntry.arguments?.getString("phoneNumber") ?: ""

        // Pops only this entry, returning to whichever screen opened it.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStack() }
        }

        PersonalInfoScreen(
            phoneNumber = phoneNumber,
            onBack = onBack
        )
    }
}
