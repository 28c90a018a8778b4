package com.zalvilix.basilissa

import android.Manifest
import android.app.Application
import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.database.FirebaseDatabase
import com.zalvilix.basilissa.data.repository.OtpRepository
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.stubs.OtpServer
import java.io.File
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Runs before MainActivity starts: the database stand-in holds the sample data (or [json]), the OTP
 * stand-in server is up, with [signedIn] rider1's session is saved, as after a sign-in, and with
 * [located] the location permission is already granted.
 */
class AppRule(
    private val signedIn: Boolean = false,
    private val json: String? = null,
    private val located: Boolean = false,
) : ExternalResource() {
    val db: FirebaseDatabase get() = FirebaseDatabase.getInstance()

    override fun before() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        FirebaseApp.initializeApp(context)
        db.loadJson(json ?: File("stubs/sample-db.json").readText())
        OtpServer.ensureStarted()
        OtpRepository.clearOtp()
        SessionManager.init(context)
        if (signedIn) SessionManager.saveSession("241234567", "rider1", "Kwame Mensah", "ACC-1001")
        if (located) shadowOf(context as Application)
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}

/** Waits, up to 10 s, until a node shows [text]. */
fun ComposeTestRule.waitFor(text: String) = waitUntil(10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
