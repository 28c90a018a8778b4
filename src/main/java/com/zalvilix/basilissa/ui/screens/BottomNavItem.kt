/*
 * Pairs a label with an Int icon for one bottom navigation entry.
 */
package com.zalvilix.basilissa.ui.screens

data class BottomNavItem(val label: String, val icon: Int)
