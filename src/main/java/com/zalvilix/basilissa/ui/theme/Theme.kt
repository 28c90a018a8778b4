/*
 * Wraps content in MaterialTheme with one fixed light colour scheme, so every screen under it
 * reads the same colours.
 */
package com.zalvilix.basilissa.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep lightColorScheme's default values.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1B6E4F),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3F0E2),
    onPrimaryContainer = Color(0xFF00231A),
    secondary = Color(0xFFF29D38),
    onSecondary = Color.Black,
    background = Color(0xFFF7F9F8),
    onBackground = Color(0xFF1A1C1B),
    surface = Color.White,
    onSurface = Color(0xFF1A1C1B),
    error = Color(0xFFB3261E)
)

@Composable
fun BasilissaDispatchTheme(content: @Composable () -> Unit) {
    // No dark scheme is picked here, whatever the system setting.
    MaterialTheme(colorScheme = LightColors, content = content)
}
