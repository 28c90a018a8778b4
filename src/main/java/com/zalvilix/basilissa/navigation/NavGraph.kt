/*
 * Sets up the app's navigation host, which maps each screen route to its composable destination
 * and wires one bottom-tab callback shared by the tab screens. A single remembered phone-number
 * state, seeded from SessionManager, is handed to the OTP, Home, Profile and Delivery Success
 * destinations, so a value one of them writes is what the tab callback and the splash check read
 * next. Control starts at the given start destination, Splash by default, which forwards to Home
 * or Auth and removes itself from the back stack. Tab switches then go through onNavItemSelected,
 * which keeps Home at the bottom of the stack.
 */
package com.zalvilix.basilissa.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.ui.screens.EarningsScreen
import com.zalvilix.basilissa.ui.screens.SplashScreen

/**
 * The state below uses remember, not rememberSaveable, so SessionManager.getPhoneNumber() is read
 * only when NavGraph first enters composition. A configuration change that recreates the
 * composition reads it again.
 */
@Composable
fun NavGraph(
    navController: NavHostController,
    startDestination: String = Screen.Splash.route,
    initialPhone: String? = null,
    skipSplash: Boolean = false
) {
    // Track selected nav index
    // 0=Home, 1=History, 2=Earnings, 3=Profile
    var selectedNavIndex by remember { mutableIntStateOf(0) }

    // Store phone number in state so it survives navigation
    val authenticatedPhoneState = remember { mutableStateOf(SessionManager.getPhoneNumber()) }
    // Reading authenticatedPhone goes through authenticatedPhoneState.value on every access. The
    // callback below therefore sees a phone stored later by a destination, even though the
    // callback is remembered only once per navController.
    var authenticatedPhone by authenticatedPhoneState

    // Shared onNavigate callback — keeps phone number in route
    val onNavItemSelected: (Int) -> Unit = remember(navController) { { index ->
        selectedNavIndex = index

        // The when has no else branch. Any index other than 0 to 3 still updates selectedNavIndex
        // but triggers no navigation.
        when (index) {
            // Every route is built from the current authenticatedPhone. If it is empty at this
            // point, the route carries an empty phone argument.
            0 -> navController.navigate(Screen.Home.createRoute(authenticatedPhone)) {
                // With inclusive set, the matched Home entry and everything above it are popped
                // before the new Home is pushed. Reselecting Home therefore replaces it instead of
                // stacking a second copy.
                popUpTo(Screen.Home.createRoute(authenticatedPhone)) { inclusive = true }
            }
            1 -> navController.navigate(Screen.History.createRoute(authenticatedPhone)) {
                // Without inclusive, everything above Home is popped and Home stays. Switching
                // History → Earnings → Profile leaves the stack as Home, Profile, and Back returns
                // to Home.
                popUpTo(Screen.Home.createRoute(authenticatedPhone))
            }
            2 -> navController.navigate(Screen.Earnings.createRoute(authenticatedPhone)) {
                // This uses the same pop-to-Home rule as History, so tabs never pile up on each
                // other.
                popUpTo(Screen.Home.createRoute(authenticatedPhone))
            }
            3 -> navController.navigate(Screen.Profile.createRoute(authenticatedPhone)) {
                // This also pops to Home. Profile is reached only through this tab path in the
                // shown graph.
                popUpTo(Screen.Home.createRoute(authenticatedPhone))
            }
        }
    } }

    // The startDestination must be one of the routes registered below, or NavHost has nothing to
    // show first.
    NavHost(navController = navController, startDestination = startDestination) {

        // ── Splash ────────────────────────────────────────────────────────
        composable(Screen.Splash.route) {
            // Logout-free resumes depend on both checks passing. A session reported as logged in
            // but with an empty stored phone still goes to Auth, because Home needs a phone in its
            // route.
            SplashScreen(
                onSplashFinished = {
                    if (SessionManager.isLoggedIn() && authenticatedPhone.isNotEmpty()) {
                        // This path passes the phone as it was read at first composition, unless a
                        // destination has since replaced it.
                        navController.navigate(Screen.Home.createRoute(authenticatedPhone)) {
                            // Splash is popped inclusively, so pressing Back from Home exits
                            // instead of replaying the splash.
                            popUpTo(Screen.Splash.route) { inclusive = true }
                        }
                    } else {
                        // Auth is the fallback for any state that is not both logged in and
                        // holding a phone.
                        navController.navigate(Screen.Auth.route) {
                            // Splash is removed here too, so Back from Auth never returns to it.
                            popUpTo(Screen.Splash.route) { inclusive = true }
                        }
                    }
                }
            )
        }

        // ── Auth ──────────────────────────────────────────────────────────
        composable(Screen.Auth.route) {
            // A new AuthDestination is built with navController each time this entry recomposes.
            // The back stack entry is then passed to its invoke.
            with(AuthDestination(navController)) { invoke(it) }
        }

        // ── OTP ───────────────────────────────────────────────────────────
        composable(
            route = Screen.Otp.route,
            arguments = listOf(navArgument("phoneNumber") { type = NavType.StringType })
        ) { backStackEntry ->
            // OtpDestination saves the phone in authenticatedPhone after a successful login
            with(OtpDestination(navController, authenticatedPhoneState)) { invoke(backStackEntry) }
        }

        // ── Home ──────────────────────────────────────────────────────────
        composable(
            route = Screen.Home.route,
            arguments = listOf(navArgument("phoneNumber") { type = NavType.StringType })
        ) { backStackEntry ->
            HomeDestination(
                backStackEntry = backStackEntry,
                onNavItemSelected = onNavItemSelected,      // Passes phone-aware nav
                navController = navController,
                authenticatedPhone = authenticatedPhoneState
            )
        }

        // ── History ───────────────────────────────────────────────────────
        composable(
            route = Screen.History.route,
            arguments = listOf(navArgument("phoneNumber") { type = NavType.StringType })
        ) { backStackEntry ->
            HistoryDestination(
                backStackEntry = backStackEntry,
                onNavItemSelected = onNavItemSelected,      // Passes phone-aware nav
                navController = navController
            )
        }

        // ── Earnings ──────────────────────────────────────────────────────
        composable(
            route = Screen.Earnings.route,
            arguments = listOf(navArgument("phoneNumber") { type = NavType.StringType })
        ) { backStackEntry ->
            val phone = backStackEntry.arguments?.getString("phoneNumber") ?: ""
            // The index is fixed at 2 because this destination is always the Earnings tab. A
            // missing phone argument becomes an empty string.
            EarningsScreen(
                selectedNavIndex = 2,
                onNavigate = onNavItemSelected,
                phoneNumber = phone
            )
        }

        // ── Profile ───────────────────────────────────────────────────────
        composable(
            route = Screen.Profile.route,
            arguments = listOf(navArgument("phoneNumber") { type = NavType.StringType })
        ) { backStackEntry ->
            // Passes phone-aware nav; ProfileRoute clears the phone on logout
            ProfileRoute(onNavItemSelected, navController, authenticatedPhoneState)(this, backStackEntry)
        }

        // ── Personal Info ─────────────────────────────────────────────────
        composable(
            route = Screen.PersonalInfo.route,
            arguments = listOf(navArgument("phoneNumber") { type = NavType.StringType })
        ) { backStackEntry ->
            PersonalInfoRoute(navController = navController)(this, backStackEntry)
        }

        // ── Notifications ─────────────────────────────────────────────────
        // No args required
        composable(Screen.Notifications.route) { backStackEntry ->
            NotificationsRoute(navController = navController)(this, backStackEntry)
        }

        // ── Settings ──────────────────────────────────────────────────────
        composable(Screen.Settings.route) { backStackEntry ->
            SettingsRoute(navController = navController)(this, backStackEntry)
        }

        // ── Emergency ─────────────────────────────────────────────────────
        composable(Screen.Emergency.route) { backStackEntry ->
            EmergencyRoute(navController = navController)(this, backStackEntry)
        }

        // ── Delivery Details ──────────────────────────────────────────────
        // Passes deliveryId
        composable(
            route = Screen.DeliveryDetails.route,
            arguments = listOf(navArgument("deliveryId") { type = NavType.StringType })
        ) { backStackEntry ->
            DeliveryDetailsRoute(navController = navController)(this, backStackEntry)
        }

        // ── Delivery Success ──────────────────────────────────────────────
        composable(
            route = Screen.DeliverySuccess.route,
            arguments = listOf(
                navArgument("orderId")         { type = NavType.StringType },
                navArgument("customerName")    { type = NavType.StringType },
                navArgument("deliveryAddress") { type = NavType.StringType },
                navArgument("commission")      { type = NavType.StringType },
                navArgument("orderTotal")      { type = NavType.StringType }
            )
        ) { backStackEntry ->
            // Continue returns to the signed-in phone's Home
            with(DeliverySuccessDestination(navController, authenticatedPhoneState)) { invoke(backStackEntry) }
        }
    }
}
