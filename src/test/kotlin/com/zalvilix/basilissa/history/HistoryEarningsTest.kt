/*
 * Checks the History and Earnings tabs of the signed-in sample rider, and also calls
 * calculateEarnings directly against hand-built deliveries. The UI tests read the sample data
 * loaded by AppRule. The direct test replaces that data with loadJson and compares whole
 * EarningsData values: four amounts, then four counts, for today, this week, this month and all
 * time.
 */
package com.zalvilix.basilissa.history

import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zalvilix.basilissa.AppRule
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.waitFor
import com.zalvilix.basilissa.data.repository.DeliveryBoyRepository
import com.zalvilix.basilissa.data.repository.EarningsData
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class HistoryEarningsTest {
    @get:Rule(order = 0) val app = AppRule(signedIn = true)
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Top edge in root coordinates; a smaller value is higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun historyTabListsFinishedDeliveriesNewestFirst() {
        compose.waitFor("Abena Boateng")
        compose.onNodeWithText("History").performClick()
        compose.waitFor("Kofi Adjei")
        // Efua's row sitting above Kofi's is the newest-first order.
        assertTrue(top("Efua Mensah") < top("Kofi Adjei"))
        // Abena's delivery is still ongoing, so it is not in History.
        compose.onNodeWithText("Abena Boateng").assertDoesNotExist()

        compose.onAllNodesWithText("Report Issue")[0].performClick()
        // Robolectric records activities the app starts instead of starting them; this takes the
        // oldest unread one.
        val report = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, report.action)
        assertTrue(report.getStringExtra(Intent.EXTRA_SUBJECT)!!.contains("ORD-0998"))
        compose.onAllNodesWithText("Repeat")[0].performClick()
        // The maps link carries the address with spaces encoded as %20.
        assertTrue(shadowOf(compose.activity).nextStartedActivity.dataString!!.contains("3%20Ring%20Road%20East"))

        compose.onNodeWithContentDescription("Back").performClick()
        compose.waitFor("Abena Boateng")
    }

    @Test
    fun historySaysSoWhenNothingIsFinished() {
        compose.waitFor("Abena Boateng")
        // Removing the sample rider's two finished deliveries leaves History empty.
        listOf("del0998", "del0995").forEach { app.db.getReference("deliveries/$it").removeValue() }
        compose.onNodeWithText("History").performClick()
        compose.waitFor("No completed deliveries yet")
    }

    @Test
    fun earningsTabShowsTotalsAndRecentTransactions() {
        compose.waitFor("Abena Boateng")
        compose.onNodeWithText("Earnings").performClick()
        // Total: commission 3.00 of ORD-0998 plus 10 % of the 25.00 fee of ORD-0995.
        compose.waitFor("GHS 5.50")
        compose.onNodeWithText("Recent Transactions").assertExists()
        compose.onNodeWithText("Order #ORD-0995").assertExists()
        compose.onNodeWithText("+GHS 12").assertExists()
    }

    @Test
    fun calculateEarningsCountsFinishedDeliveriesPerWindow() = runBlocking {
        val now = System.currentTimeMillis()
        val day = 24 * 60 * 60 * 1000L
        // Today's midnight in UTC, because epoch millis count from UTC; the offsets below are
        // whole days from it.
        val todayStart = now - now % day
        // Builds one delivery's JSON; completedAt defaults to assignedAt.
        fun d(status: String, commission: Double, fee: Double, at: Long, completed: Long = at) =
            """{"deliveryBoyId": "r9", "status": "$status", "commission": $commission, "deliveryFee": $fee,
                "assignedAt": $at, "completedAt": $completed}"""
        // Worked out: today is 5 + 7 = 12 from 2 deliveries. The week adds b's 10 % of 40 = 4,
        // giving 16 from 3. The month adds c's 2, giving 18 from 4, and the total adds d's 1,
        // giving 19 from 5. f and g are excluded by status and h belongs to r8. c counts despite
        // its capital D, and e counts although its completedAt is 0.
        app.db.loadJson(
            """{"deliveries": {
                "a": ${d("delivered", 5.0, 30.0, now)},
                "b": ${d("completed", 0.0, 40.0, todayStart - 3 * day)},
                "c": ${d("Delivered", 2.0, 0.0, todayStart - 20 * day)},
                "d": ${d("delivered", 1.0, 0.0, todayStart - 100 * day)},
                "e": ${d("delivered", 7.0, 0.0, now, completed = 0)},
                "f": ${d("in_transit", 50.0, 0.0, now)},
                "g": ${d("cancelled", 50.0, 0.0, now)},
                "h": ${d("delivered", 50.0, 0.0, now).replace("r9", "r8")}
            }}"""
        )
        // a + e today; b (10 % of its fee) this week; c this month; d only in the total.
        assertEquals(EarningsData(12.0, 16.0, 18.0, 19.0, 2, 3, 4, 5), DeliveryBoyRepository.calculateEarnings("r9"))

        // Today starts at midnight in the device's time zone, not in UTC.
        val zone = TimeZone.getDefault()
        // +05:30 puts local midnight five and a half hours off UTC midnight. A UTC day would place
        // both deliveries below in the same day.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"))
        try {
            // Local midnight of today in the new zone.
            val midnight = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // a sits exactly at local midnight and counts as today; b, one minute earlier, falls
            // only into the wider windows. That gives 1 today and 3 in the others.
            app.db.loadJson("""{"deliveries": {"a": ${d("delivered", 1.0, 0.0, midnight)}, "b": ${d("delivered", 2.0, 0.0, midnight - 60_000)}}}""")
            assertEquals(EarningsData(1.0, 3.0, 3.0, 3.0, 1, 2, 2, 2), DeliveryBoyRepository.calculateEarnings("r9"))
        } finally {
            // Restores the JVM default zone so later tests are unaffected.
            TimeZone.setDefault(zone)
        }
    }
}
