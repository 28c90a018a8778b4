/*
 * Covers phone sign-in end to end, plus the validation and code-check rules behind it. OtpServer
 * records every code it is asked to send as a phone and code pair in delivered, and the tests read
 * codes from there. MainActivity is started through ActivityScenario, so the compose rule is the
 * empty kind and only drives the clock and node lookups.
 */
package com.zalvilix.basilissa.auth

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvilix.basilissa.AppRule
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.waitFor
import com.zalvilix.basilissa.data.repository.AuthRepository
import com.zalvilix.basilissa.data.repository.OtpRepository
import com.zalvilix.basilissa.data.repository.OtpSendResult
import com.zalvilix.basilissa.data.repository.SessionManager
import com.zalvilix.basilissa.stubs.OtpServer
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule(order = 0) val app = AppRule()
    /**
     * Empty rule because each test launches MainActivity itself; the StandardTestDispatcher is
     * given as its effect context.
     */
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val server = OtpServer.ensureStarted()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    /** Starts MainActivity and lets the 2.5 s splash pass. */
    private fun start() = ActivityScenario.launch(MainActivity::class.java).also { compose.mainClock.advanceTimeBy(2_500) }

    @Test
    fun riderSignsInWithPhoneAndCodeAndStaysSignedIn() {
        start().use {
            compose.waitFor("Phone Number")
            compose.onNodeWithText("+233").assertExists()
            click("Continue")
            compose.waitFor("Please enter your phone number")
            type("Phone Number", "209999999")
            click("Continue")
            compose.waitFor("This number is not registered as a delivery partner")

            // Counted before the first valid number, so the three sends below can be checked.
            val sent = server.delivered.size
            type("Phone Number", "241234567")
            click("Continue")
            compose.waitFor("Enter the code sent to +233 241234567")
            // The server receives the number with a leading 0, not the +233 form shown on screen.
            assertEquals("0241234567", server.delivered.last().first)
            compose.onNodeWithContentDescription("Back").performClick()
            compose.waitFor("Phone Number")
            // Coming back and pressing Continue again sends a second code.
            click("Continue")
            compose.waitFor("Enter the code sent to +233 241234567")

            type("OTP Code", "000000")
            click("Verify")
            compose.waitFor("Invalid OTP. Please try again.")
            click("Resend OTP")
            // Three sends: the first Continue, the Continue after Back, and Resend OTP.
            compose.waitUntil(10_000) { server.delivered.size == sent + 3 }
            // The newest code is the one from Resend.
            type("OTP Code", server.delivered.last().second)
            click("Verify")
            compose.waitFor("Kwame Mensah")
            // Signing in saves the session, which the restart below relies on.
            assertEquals("rider1", SessionManager.getDeliveryBoyId())
        }
        // A restart with the saved session skips sign-in.
        start().use {
            compose.waitFor("Kwame Mensah")
            assertEquals(0, compose.onAllNodesWithText("Phone Number").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun phoneNumberRules() {
        // validatePhoneNumber returns a validity and message pair; only the message is compared
        // here.
        fun message(phone: String) = AuthRepository.validatePhoneNumber(phone).second
        assertEquals("Please enter your phone number", message(" "))
        assertEquals("Phone number should not start with 0", message("0241234567"))
        assertEquals("Phone number must be 9 digits", message("24123456"))
        assertEquals("Phone number must contain only digits", message("24123456a"))
        // Spaces and hyphens are accepted, so the nine digits are counted without them.
        assertEquals(true to null, AuthRepository.validatePhoneNumber("24 123-4567"))
        // All four spellings normalise to 0 plus the nine digits.
        listOf("+233241234567", "233241234567", "0241234567", "241234567").forEach {
            assertEquals("0241234567", OtpRepository.formatPhoneNumber(it))
        }
    }

    @Test
    fun codeCheckRules() {
        // Before any send there is no code at all.
        assertEquals(
            OtpSendResult.Error("No OTP was sent. Please request a new OTP."),
            OtpRepository.verifyOtp("123456", "241234567")
        )
        // sendOtp suspends, so it runs inside runBlocking; afterwards the server holds the code.
        runBlocking { OtpRepository.sendOtp("241234567") }
        val code = server.delivered.last().second
        assertEquals(
            OtpSendResult.Error("No OTP was sent to this number. Please request a new OTP."),
            OtpRepository.verifyOtp(code, "209876543")
        )
        // The +233 form matches the stored number, so a wrong code reports Invalid OTP rather than
        // a number mismatch.
        assertEquals(OtpSendResult.Error("Invalid OTP. Please try again."), OtpRepository.verifyOtp("000000", "+233241234567"))
    }
}
