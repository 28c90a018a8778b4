/*
 * Starts the app and sends a tapped notification to its delivery screen. The tap's ids arrive as
 * intent extras in onCreate or onNewIntent. readTap stores them in pendingTap, which is Compose
 * state, so setting it restarts the LaunchedEffect keyed on it inside setContent. That effect
 * waits until the back stack shows a route other than splash, sign-in or OTP. It then resolves the
 * delivery id, clears pendingTap and navigates.
 */
package com.zalvilix.basilissa

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.compose.rememberNavController
import com.google.firebase.FirebaseApp
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.navigation.NavGraph
import com.zalvilix.basilissa.navigation.Screen
import com.zalvilix.basilissa.ui.theme.BasilissaDispatchTheme
import kotlinx.coroutines.flow.first

/**
 * The app's only activity. A notification tap (extras "orderId" or "deliveryId") opens that
 * delivery once the rider is past splash and sign-in.
 */
class MainActivity : ComponentActivity() {

    /** orderId to deliveryId of a tapped notification not yet opened. */
    private var pendingTap by mutableStateOf<Pair<String, String>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before Firebase starts and before setContent builds NavGraph and any screen.
        SessionManager.init(this)
        // Options come from the google_app_id, gcm_defaultSenderId, google_api_key and project_id strings.
        FirebaseApp.initializeApp(this)
        // Handles a cold start from a tap. A tap that reaches an activity already running comes
        // through onNewIntent instead.
        readTap(intent)
        setContent {
            BasilissaDispatchTheme {
                val navController = rememberNavController()
                NavGraph(navController = navController)
                // Read once into a local, so the effect key and the body work on the same pair.
                val tap = pendingTap
                LaunchedEffect(tap) {
                    if (tap == null) return@LaunchedEffect
                    // Suspends until the current or a later back stack entry has a non-null route
                    // other than splash, sign-in or OTP. A tap at launch therefore waits for
                    // sign-in to finish instead of opening over it.
                    navController.currentBackStackEntryFlow.first {
                        it.destination.route.let { r -> r != null && r != Screen.Splash.route && r != Screen.Auth.route && r != Screen.Otp.route }
                    }
                    // With no deliveryId, the delivery is looked up by order. A tap ("A12", "")
                    // becomes the id of A12's delivery, or "" if none is found, and then nothing
                    // is opened.
                    val id = tap.second.ifEmpty { DeliveryBoyRepository.getDeliveryByOrderId(tap.first)?.id.orEmpty() }
                    // Cleared before navigating so the same tap is not handled twice. The null key
                    // makes the next run of the effect return at once.
                    pendingTap = null
                    if (id.isNotEmpty()) navController.navigate(Screen.DeliveryDetails.createRoute(id))
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readTap(intent)
    }

    private fun readTap(intent: Intent?) {
        val orderId = intent?.getStringExtra("orderId").orEmpty()
        val deliveryId = intent?.getStringExtra("deliveryId").orEmpty()
        // An intent with neither extra leaves any earlier pending tap in place rather than
        // clearing it.
        if (orderId.isNotEmpty() || deliveryId.isNotEmpty()) pendingTap = orderId to deliveryId
    }
}
