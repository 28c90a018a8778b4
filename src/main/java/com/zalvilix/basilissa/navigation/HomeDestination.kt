package com.zalvilix.basilissa.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.ui.screens.HomeScreen

@Composable
internal fun AnimatedContentScope.HomeDestination(
    backStackEntry: NavBackStackEntry,
    onNavItemSelected: (Int) -> Unit,
    navController: NavHostController,
    authenticatedPhone: MutableState<String>
) {
    // A missing phoneNumber argument becomes an empty string, which leaves authenticatedPhone
    // untouched. Navigation has already decoded the argument once; a second decode would turn "+"
    // into " ".
    val phoneNumber: String = backStackEntry.arguments?.getString("phoneNumber") ?: ""
    // Keep the first phone number that reaches the home route as the signed-in one
    if (authenticatedPhone.value.isEmpty() && phoneNumber.isNotEmpty()) {
        authenticatedPhone.value = phoneNumber
    }
    // remember(navController) keeps the same lambda across recompositions, so a new one is built
    // only when the controller changes.
    HomeScreen(0, onNavItemSelected  = onNavItemSelected, phoneNumber  = phoneNumber, onNavigateToDelivery  = remember(navController) { 
        { id: String ->
            navController.navigate(Screen.DeliveryDetails.createRoute(id))
        } }, onNavigateToNotifications  = remember(navController) { 
        {
            navController.navigate(Screen.Notifications.route)
        } })
}
