/*
 * Builds and posts system notifications through one private post method that all three public
 * entry points call. post first checks the saved push setting and makes sure both channels exist.
 * It then takes a fresh id and wraps a MainActivity intent carrying the navigation extras in a
 * PendingIntent. Finally it applies the saved sound and vibration choices before notify.
 */
package com.zalvilix.basilissa.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.ui.screens.readSetting
import java.util.concurrent.atomic.AtomicInteger

/**
 * Posts the app's system notifications on "general_channel" and "orders_channel".
 * Nothing is shown while the "push_notifications" setting is off; "sound" and "vibration" are honoured.
 * A tap opens MainActivity with the extras "screen", "orderId" and "status".
 */
object NotificationHelper {

    /**
     * Seeded from epoch seconds and bumped with incrementAndGet, so concurrent posts never share
     * an id.
     */
    private val ids = AtomicInteger((System.currentTimeMillis() / 1000).toInt())

    fun showNotification(context: Context, title: String, message: String, channelId: String) {
        // Passes empty strings for screen, orderId and status, so the tap intent carries blank
        // extras.
        post(context, channelId, title, message, "", "", "")
    }

    fun showDeliveryAssignmentNotification(
        context: Context,
        orderId: String,
        customerName: String,
        pickupLocation: String,
        deliveryAddress: String,
        orderTotal: String
    ) {
        // bigText differs from the one-line message here: the expanded view adds pickup, address
        // and total on separate lines.
        post(
            context, "orders_channel", "New Delivery Assignment", "Order #$orderId - $customerName",
            "delivery_details", orderId, "assigned",
            "Order #$orderId - $customerName\nPickup: $pickupLocation\nDeliver to: $deliveryAddress\nTotal: $orderTotal"
        )
    }

    fun showNotificationWithNavigation(
        context: Context,
        title: String,
        message: String,
        channelId: String,
        screen: String,
        orderId: String,
        status: String
    ) {
        post(context, channelId, title, message, screen, orderId, status)
    }

    private fun post(
        context: Context, channelId: String, title: String, message: String,
        screen: String, orderId: String, status: String, bigText: String = message
    ) {
        // Returns before any channel or id work, so with the setting off nothing is created or
        // used up. A setting that was never saved counts as on.
        if (!readSetting(context, "push_notifications", true)) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        createChannels(manager)
        // Used as both the notification id and the PendingIntent request code. Extras do not make
        // two intents differ, so distinct request codes keep FLAG_UPDATE_CURRENT from overwriting
        // an earlier notification's extras.
        val id = ids.incrementAndGet()
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed when context is not an Activity. CLEAR_TOP with SINGLE_TOP reuses
            // a running MainActivity, which then gets the intent through onNewIntent instead of a
            // new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("screen", screen)
            putExtra("orderId", orderId)
            putExtra("status", status)
        }
        val tap = PendingIntent.getActivity(
            context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Read on every post, so a change in Settings applies to the next notification.
        val sound = readSetting(context, "sound", true)
        val vibration = readSetting(context, "vibration", true)
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .setDefaults(if (sound) NotificationCompat.DEFAULT_SOUND else 0)
            .setSilent(!sound)
        // The pattern is delay, on, off, on in milliseconds; a single 0 gives no buzz.
        if (vibration) builder.setVibrate(longArrayOf(0, 250, 250, 250)) else builder.setVibrate(longArrayOf(0))
        manager.notify(id, builder.build())
    }

    private fun createChannels(manager: NotificationManager) {
        // Channels exist only from API 26; below that, the channelId given to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel("general_channel", "General", NotificationManager.IMPORTANCE_DEFAULT)
            )
            manager.createNotificationChannel(
                NotificationChannel("orders_channel", "Orders", NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = "Delivery assignments and order updates" }
            )
        }
    }
}
