/*
 * Stand-in for the device: runs the app's MainActivity under Robolectric and takes the user's
 * commands from stdin (see USAGE), one a line, until EOF or "quit". After each command it prints
 * what the screen shows. Started by stubs/device/start.sh.
 */
package com.zalvilix.basilissa.device

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.Service
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.RemoteMessage
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.service.DispatchMessagingService
import com.zalvilix.basilissa.stubs.OtpServer
import java.io.File
import java.net.URI
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ServiceController

private const val USAGE = """commands: show | click <text> | type <label>=<value> | back | wait <ms>
  push key=value ... | token <value> | gps <lat> <lng> | tap-notification [index]
  screenshot <file.png> | quit"""

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Device {
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** Before MainActivity starts: the database stand-in loaded, the OTP server up, location granted. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            FirebaseDatabase.getInstance().loadJson(File(System.getProperty("basilissa.db.json", "stubs/sample-db.json")).readText())
            OtpServer.ensureStarted(URI(System.getProperty("basilissa.otp.url", "http://127.0.0.1:8089/")).port)
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

    /** The messaging service as FCM holds it; FCM calls it off the main thread. */
    private val fcm by lazy { Robolectric.buildService(DispatchMessagingService::class.java).create().get() }

    private val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.sortedBy { it.`when` }

    /** Services the app has started, by class name, as the system keeps them. */
    private val running = mutableMapOf<String, ServiceController<Service>>()

    /** The system's part in startService / startForegroundService: the service gets the intent. */
    @Suppress("UNCHECKED_CAST")
    private fun startServices() = generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
        val name = intent.component?.className ?: return@forEach
        val service = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
        service.withIntent(intent).startCommand(0, 1)
        // Only a service that stopped itself is destroyed here. A service stopped from outside
        // with stopService stays in running and gets no onDestroy, unlike Android, where that call
        // destroys it.
        if (shadowOf(service.get()).isStoppedBySelf) running.remove(name)?.destroy()
    }

    @Test
    fun run() {
        val activity = compose.activity
        for (line in generateSequence { readlnOrNull() }.map { it.trim() }.takeWhile { it != "quit" }) {
            if (line.isEmpty()) continue
            try {
                settle() // what came in since the last command lands first
                command(line.substringBefore(' '), line.substringAfter(' ', "").trim())
            } catch (e: Throwable) {
                println("! " + (e.message ?: e.toString()).lineSequence().first())
            }
            if (activity.isFinishing) return println("--- app closed ---")
            settle()
            // Other apps the app opened (dialer, maps, mail) are not run here; the device names them.
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { println("opens ${it.action} ${it.dataString.orEmpty()}") }
            println("--- screen ---\n" + texts().joinToString("\n"))
        }
    }

    private fun command(cmd: String, arg: String) {
        when (cmd) {
            "show" -> {}
            "click" -> find(arg).apply { runCatching { performScrollTo() } }.performClick()
            "type" -> compose.onAllNodes(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))[0]
                .performTextReplacement(arg.substringAfter('='))
            "back" -> compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
            "wait" -> repeat((arg.toLong() / 100).toInt()) { tick(100) }
            "push" -> {
                val data = arg.split(Regex("\\s+(?=[\\w.]+=)")).filter { '=' in it }
                    .associate { it.substringBefore('=') to it.substringAfter('=') }
                val service = fcm
                // The command waits until the message has been handled, unlike real FCM delivery,
                // which does not hold up the rest of the device.
                thread { service.onMessageReceived(RemoteMessage.Builder("rider@fcm").setData(data).build()) }.join()
                notifications.forEachIndexed { i, n ->
                    println("notification $i: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} | ${n.extras.getCharSequence(Notification.EXTRA_TEXT)}")
                }
            }
            "token" -> fcm.let { s -> thread { s.onNewToken(arg) }.join() }
            "gps" -> {
                val (lat, lng) = arg.split(Regex("\\s+")).map { it.toDouble() }
                val fix = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = lat; longitude = lng; accuracy = 5f
                    time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                }
                shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
                shadowOf(Looper.getMainLooper()).idle()
            }
            "tap-notification" -> {
                val n = notifications.let { it[arg.toIntOrNull() ?: it.lastIndex] }
                val intent = shadowOf(n.contentIntent).savedIntent
                compose.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity, intent) }
            }
            "screenshot" -> compose.runOnUiThread {
                val view = compose.activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File(arg.ifEmpty { "screen.png" })
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved ${file.absolutePath}")
            }
            else -> println(USAGE)
        }
    }

    /** A node whose text or content description is [t], else one that contains it; an open dialog's buttons first. */
    private fun find(t: String) = listOf(false, true).flatMap { sub ->
        val m = hasText(t, substring = sub) or hasContentDescription(t, substring = sub)
        listOf(compose.onAllNodes(m and hasClickAction() and hasAnyAncestor(isDialog())), compose.onAllNodes(m))
    }.firstOrNull { it.fetchSemanticsNodes().isNotEmpty() }?.get(0) ?: error("\"$t\" is not on the screen")

    /** Lets [ms] pass alike for the app's threads, its compose clock and its main looper. */
    private fun tick(ms: Long) {
        Thread.sleep(ms)
        compose.mainClock.advanceTimeBy(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    /** Lets coroutines on other threads land: time passes until the screen stays the same, 1 s, at most 5 s. */
    private fun settle() {
        val end = System.currentTimeMillis() + 5000
        var last: List<String>? = null
        var same = 0
        while (same < 20 && System.currentTimeMillis() < end) {
            tick(50)
            startServices()
            compose.waitForIdle()
            val now = texts()
            if (now == last) same++ else same = 0
            last = now
        }
    }

    /** Texts, typed texts and content descriptions of the placed nodes, in tree order. */
    private fun texts() = compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).filter { it.layoutInfo.isPlaced }.flatMap { n ->
            val c = n.config
            (c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text) +
                c.getOrNull(SemanticsProperties.ContentDescription).orEmpty()).filter { it.isNotBlank() }.distinct()
        }
}
