/*
 * Builds the scrolling list of profile rows shown inside a pull-to-refresh box. The class holds
 * the row click callbacks and two MutableState holders shared with its caller. Invoking it
 * remembers a list-building lambda keyed on the four callbacks and hands it to a full-size
 * LazyColumn. The sign-out row only sets showSignOutDialog to true, leaving the dialog to whatever
 * code observes that state.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.zalvilix.basilissa.R
import com.zalvilix.basilissa.data.repository.DeliveryBoyData

/**
 * Content of the profile pull-to-refresh box: the full-size list of profile items.
 */
internal class ProfileScreenPullToRefreshContent(
    private val onPersonalInfoClick: () -> Unit,
    private val onNotificationsClick: () -> Unit,
    private val onSettingsClick: () -> Unit,
    private val onEmergencyClick: () -> Unit,
    private val deliveryBoyData: MutableState<DeliveryBoyData?>,
    private val showSignOutDialog: MutableState<Boolean>
) {
    /**
     * As an operator extension on BoxScope, an instance can be called like a function from inside
     * a Box's content lambda.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // The list content is rebuilt only when one of the click callbacks changes
        val content: LazyListScope.() -> Unit = remember(
            onPersonalInfoClick,
            onNotificationsClick,
            onSettingsClick,
            onEmergencyClick
        ) {
            {
                // The value is read inside the item's composable lambda, not when the list is
                // built, so the header still follows changes to deliveryBoyData even though it is
                // not a remember key; it may pass null.
                item { ProfileHeaderItem(deliveryBoyData.value) }
                item {
                    PersonalInfoItem(
                        onClick = onPersonalInfoClick
                    )
                }
                item {
                    NotificationsItem(
                        onClick = onNotificationsClick
                    )
                }
                item { SectionHeader(text = stringResource(R.string.support_section_title)) }
                item {
                    SettingsItem(
                        onClick = onSettingsClick
                    )
                }
                item {
                    EmergencyItem(
                        onClick = onEmergencyClick
                    )
                }
                item { SectionHeader(text = stringResource(R.string.account_section_title)) }
                item { ChangePasswordItem() }
                item { ChangeLanguageItem() }
                item { AppVersionItem() }
                item {
                    // Tapping only flips the shared flag; the flag is not reset here.
                    SignOutItem(
                        onClick = { showSignOutDialog.value = true }
                    )
                }
                // Trailing empty space lets the last row scroll clear of the bottom edge.
                item { Spacer(modifier = Modifier.height(80.dp)) }
            }
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            content = content
        )
    }
}
