/*
 * Builds the profile tab destination from the phone number in the route. Its buttons push the
 * personal info, notifications, settings and emergency routes, and logout does a full reset. Tab
 * changes go to the caller's onNavItemSelected. The shared authenticatedPhone state is written
 * only on logout, where it is set to empty.
 */
package com.zalvilix.basilissa.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.ui.screens.ProfileScreen

class ProfileRoute(
    private val onNavItemSelected: (Int) -> Unit,
    private val navController: NavHostController,
    private val authenticatedPhone: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The phone number arrives URL-encoded in the route, and navigation has already decoded
        // it. A missing argument falls back to an empty string rather than null.
        val phoneNumber = backStackEntry.arguments?.getString("phoneNumber") ?: ""

        // Logging out clears the session and drops the whole back stack
        val onLogout: () -> Unit = remember(navController) {
            {
                authenticatedPhone.value = ""
                SessionManager.clearSession()
                navController.navigate(Screen.Auth.route) {
                    // popUpTo(0) with inclusive removes every entry, so pressing back on the auth
                    // screen cannot return to the profile.
                    popUpTo(0) { inclusive = true }
                }
            }
        }

        // Also keyed on phoneNumber, so the lambda is rebuilt when the route gives a different
        // number instead of pushing a stale one.
        val onPersonalInfo: () -> Unit = remember(navController, phoneNumber) {
            { navController.navigate(Screen.PersonalInfo.createRoute(phoneNumber)) }
        }
        val onNotifications: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Notifications.route) }
        }
        val onSettings: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Settings.route) }
        }
        val onEmergency: () -> Unit = remember(navController) {
            { navController.navigate(Screen.Emergency.route) }
        }

        ProfileScreen(
            selectedTab = 3,
            onTabSelected = onNavItemSelected,
            onLogout = onLogout,
            phoneNumber = phoneNumber,
            onPersonalInfo = onPersonalInfo,
            onNotifications = onNotifications,
            onSettings = onSettings,
            onEmergency = onEmergency
        )
    }
}
