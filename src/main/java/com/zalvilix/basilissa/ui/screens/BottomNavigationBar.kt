/*
 * Holds the two shared navigation bars. The bottom bar draws one tab per bottomNavItems entry and
 * reports the tapped index to its caller, which decides where to go. BackTopBar is the title bar
 * with a back arrow used by screens reached from another screen.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvilix.basilissa.R

/**
 * List order fixes the tab indices: Home 0, History 1, Earnings 2, Profile 3. These are the
 * numbers screens pass as selectedIndex, such as 0 for Home and 1 for History.
 */
private val bottomNavItems = listOf(
    BottomNavItem("Home", R.drawable.ic_home),
    BottomNavItem("History", R.drawable.ic_history),
    BottomNavItem("Earnings", R.drawable.ic_earnings),
    BottomNavItem("Profile", R.drawable.ic_settings)
)

/**
 * The four main tabs; the index of the tapped item goes to onItemSelected.
 */
@Composable
fun BottomNavigationBar(selectedIndex: Int, onItemSelected: (Int) -> Unit) {
    // A selectedIndex outside 0 to 3 highlights no tab.
    NavigationBar {
        bottomNavItems.forEachIndexed { index, item ->
            NavigationBarItem(
                selected = index == selectedIndex,
                onClick = { onItemSelected(index) },
                icon = { Icon(painterResource(item.icon), contentDescription = null, modifier = Modifier.size(24.dp)) },
                label = { Text(item.label) }
            )
        }
    }
}

/**
 * The top bar of a screen reached from another: its title and a back arrow that calls onBack.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackTopBar(title: String, onBack: () -> Unit) {
    // DeliveryDetailsScreen and EmergencyScreen both use this bar.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // Unlike the tab icons, which have text labels, the arrow stands alone and so
                // carries a "Back" description.
                Icon(painterResource(R.drawable.ic_back), contentDescription = "Back", modifier = Modifier.size(24.dp))
            }
        }
    )
}
