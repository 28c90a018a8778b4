package com.zalvilix.basilissa.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.ui.screens.HistoryScreen
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

@Composable
internal fun AnimatedContentScope.HistoryDestination(
    backStackEntry: NavBackStackEntry,
    onNavItemSelected: (Int) -> Unit,
    navController: NavHostController
) {
    val phone: String = backStackEntry.arguments?.getString("phoneNumber") ?: ""
    // Reverses the URLEncoder step in Screen.History.createRoute; an absent argument gives an
    // empty username.
    val decodedPhone: String = URLDecoder.decode(phone, StandardCharsets.UTF_8.toString())
    HistoryScreen(1, onNavItemSelected  = onNavItemSelected, onBackClick  = remember(navController) { 
        {
            // Returns to whichever entry sits below History instead of building a new route.
            navController.popBackStack()
        } }, username  = decodedPhone)
}
