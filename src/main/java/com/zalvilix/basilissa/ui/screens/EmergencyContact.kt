/*
 * Holds a contact's name, number, description, icon and colour.
 */
package com.zalvilix.basilissa.ui.screens

import androidx.compose.ui.graphics.Color

data class EmergencyContact(
    val name: String,
    val number: String,
    val icon: Int,
    val description: String,
    val color: Color
)
