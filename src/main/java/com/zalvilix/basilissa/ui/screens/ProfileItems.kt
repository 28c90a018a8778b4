/*
 * Provides the rows of the profile menu: a header with name and phone, a section label, and menu
 * entries that all go through ProfileRow. Each entry fixes an icon and title and forwards its
 * click handler. ChangePasswordItem and ChangeLanguageItem pass none, so ProfileRow leaves them
 * without a click target. AppVersionItem reads the version from the package manager and shows it
 * as trailing text.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.data.repository.DeliveryBoyData

/**
 * Rider's name and phone; blank until the data has loaded.
 */
@Composable
fun ProfileHeaderItem(data: DeliveryBoyData?) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(data?.name ?: "", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(data?.phone ?: "", style = MaterialTheme.typography.bodyMedium, color = Color.Gray)
    }
}

@Composable
fun PersonalInfoItem(onClick: () -> Unit) = ProfileRow(R.drawable.ic_settings, "Personal Information", onClick = onClick)

@Composable
fun NotificationsItem(onClick: () -> Unit) = ProfileRow(R.drawable.ic_notification, "Notifications", onClick = onClick)

@Composable
fun SectionHeader(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 4.dp),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary
    )
}

@Composable
fun SettingsItem(onClick: () -> Unit) = ProfileRow(R.drawable.ic_settings, "Settings", onClick = onClick)

@Composable
fun EmergencyItem(onClick: () -> Unit) = ProfileRow(R.drawable.ic_notification, "Emergency Contacts", onClick = onClick)

@Composable
fun ChangePasswordItem() = ProfileRow(R.drawable.ic_settings, "Change Password")

@Composable
fun ChangeLanguageItem() = ProfileRow(R.drawable.ic_settings, "Language")

/**
 * Shows the installed app's versionName.
 */
@Composable
fun AppVersionItem() {
    val context = LocalContext.current
    // Keyed on the context, so the package lookup runs once per context rather than on every
    // recomposition. A null versionName becomes "", which still shows as an empty trailing text.
    val version = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    }
    ProfileRow(R.drawable.ic_history, "App Version", trailing = version)
}

/**
 * The red colour reaches both the icon tint and the title through ProfileRow's color parameter.
 */
@Composable
fun SignOutItem(onClick: () -> Unit) = ProfileRow(R.drawable.ic_back, "Sign Out", color = Color.Red, onClick = onClick)

/**
 * One menu row: icon, title, optional trailing text; clickable only when onClick is given.
 */
@Composable
private fun ProfileRow(
    iconRes: Int,
    title: String,
    trailing: String? = null,
    color: Color = Color.Unspecified,
    onClick: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (color == Color.Unspecified) LocalContentColor.current else color
        )
        Spacer(Modifier.width(16.dp))
        Text(title, modifier = Modifier.weight(1f), color = color)
        // Only null hides the trailing text; an empty string still adds a Text.
        if (trailing != null) Text(trailing, color = Color.Gray)
    }
}
