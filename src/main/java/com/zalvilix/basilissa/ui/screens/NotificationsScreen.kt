/*
 * Reads and updates the notification history that DispatchMessagingService keeps as one JSON array
 * in SharedPreferences, and shows it as a list. Every read parses the whole stored string again.
 * loadNotifications turns it into NotificationItem values newest first, getUnreadNotificationCount
 * counts entries not flagged read, and markNotificationAsRead rewrites the whole array with
 * matching entries flagged. Ids are rebuilt from timestamp and array position on each read.
 */
package com.zalvilix.basilissa.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * History written by DispatchMessagingService: one JSON array, oldest first, only ever appended.
 */
private fun notificationsPrefs(context: Context) =
    context.getSharedPreferences("dispatch_notifications", Context.MODE_PRIVATE)

/**
 * A missing key yields "[]", so callers see length 0 rather than an error.
 */
private fun readHistory(context: Context): JSONArray =
    JSONArray(notificationsPrefs(context).getString("notifications", "[]") ?: "[]")

/**
 * Entries carry no id: timestamp plus position identifies one, since entries are never removed.
 */
private fun notificationId(entry: JSONObject, index: Int): String = "${entry.optLong("timestamp")}_$index"

private fun loadNotifications(context: Context): List<NotificationItem> {
    val history = readHistory(context)
    // Ids use the stored index before the list is reversed. The newest entry, last in storage,
    // comes first but keeps its own index: with three entries the first row's id ends in "_2".
    return (0 until history.length()).map { i ->
        val entry = history.getJSONObject(i)
        // The opt getters fill absent fields with defaults instead of throwing: empty strings, 0
        // for timestamp and false for read.
        NotificationItem(
            id = notificationId(entry, i),
            title = entry.optString("title"),
            message = entry.optString("message"),
            type = entry.optString("type"),
            orderId = entry.optString("orderId"),
            deliveryId = entry.optString("deliveryId"),
            timestamp = entry.optLong("timestamp"),
            read = entry.optBoolean("read")
        )
    }.asReversed()
}

fun getUnreadNotificationCount(context: Context): Int {
    val history = readHistory(context)
    // A missing "read" field counts as unread, since optBoolean defaults to false.
    return (0 until history.length()).count { !history.getJSONObject(it).optBoolean("read") }
}

fun markNotificationAsRead(context: Context, notificationId: String) {
    val history = readHistory(context)
    for (i in 0 until history.length()) {
        val entry = history.getJSONObject(i)
        if (notificationId(entry, i) == notificationId) entry.put("read", true)
    }
    // The array is written back even when no id matched. apply() updates the in-memory preferences
    // at once and writes to disk in the background, so a following count already sees the change.
    notificationsPrefs(context).edit().putString("notifications", history.toString()).apply()
}

/**
 * Saved push messages, newest first; a tap marks one read and opens the delivery it names.
 */
@Composable
fun NotificationsScreen(onBack: () -> Unit, onDeliveryClick: (String) -> Unit) {
    val context = LocalContext.current
    // loadNotifications runs only when the screen enters composition. The state holder is passed
    // to each row's content, so the shown list can change only through that holder.
    val notifications = remember { mutableStateOf(loadNotifications(context)) }

    Scaffold(
        topBar = { BackTopBar("Notifications", onBack) }
    ) { padding ->
        val list = notifications.value
        if (list.isEmpty()) {
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("No notifications yet", color = Color.Gray)
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                items(
                    count = list.size,
                    key = ItemKeyAccessor({ it.id }, list)::invoke,
                    contentType = ItemContentTypeAccessor(ItemsDefaultContentType::invoke, list)::invoke
                ) { i -> NotificationItemContent(list, context, onDeliveryClick, notifications).invoke(this, i) }
            }
        }
    }
}

/**
 * Unread notifications have a bold title on a tinted background.
 */
@Composable
fun NotificationCard(notification: NotificationItem, onClick: () -> Unit) {
    // Keyed on the timestamp, so formatting runs again only for a different timestamp. The pattern
    // has no year and uses a 12-hour clock, with the device locale and default time zone.
    val time = remember(notification.timestamp) {
        SimpleDateFormat("MMM dd, hh:mm a", Locale.getDefault()).format(Date(notification.timestamp))
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .background(if (notification.read) Color.Transparent else Color(0xFFE3F2FD))
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            Icon(painterResource(R.drawable.ic_notification), contentDescription = null, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    notification.title,
                    fontWeight = if (notification.read) FontWeight.Normal else FontWeight.Bold
                )
                // An empty message adds no blank line between the title and the time.
                if (notification.message.isNotEmpty()) {
                    Text(notification.message, style = MaterialTheme.typography.bodyMedium, color = Color.DarkGray)
                }
                Text(time, style = MaterialTheme.typography.bodySmall, color = Color.Gray)
            }
        }
        HorizontalDivider()
    }
}
