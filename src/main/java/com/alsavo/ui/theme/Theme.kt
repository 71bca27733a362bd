/*
 * Builds one dark and one light Material 3 color scheme and picks between them only from the
 * darkTheme flag, so the caller decides the mode and this function reads no system setting itself.
 */
package com.alsavo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Primary is HeatFar and tertiary is HeatNear, so the dark accents share the two ends of
 * heatColor's range.
 */
private val NightColors = darkColorScheme(
    primary = HeatFar,
    onPrimary = Color(0xFF14161C),
    primaryContainer = Color(0xFF272348),
    onPrimaryContainer = Color(0xFFD6CEFF),
    secondary = Color(0xFF69D58C),
    onSecondary = Color(0xFF0B1A10),
    tertiary = HeatNear,
    onTertiary = Color(0xFF1F1608),
    background = Color(0xFF0B0D12),
    onBackground = Color(0xFFF2F4F8),
    surface = Color(0xFF0F121A),
    onSurface = Color(0xFFF2F4F8),
    surfaceVariant = Color(0xFF1B2130),
    onSurfaceVariant = Color(0xFF8B92A6),
    outline = Color(0xFF8B92A6),
    outlineVariant = Color(0xFF232A3C),
)

/**
 * The light scheme uses fixed colors of its own, so editing HeatNear or HeatFar changes only the
 * dark scheme here.
 */
private val DayColors = lightColorScheme(
    primary = Color(0xFF6D5BD8),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFE5DFFF),
    onPrimaryContainer = Color(0xFF241A66),
    secondary = Color(0xFF1E9E5A),
    onSecondary = Color(0xFFFFFFFF),
    tertiary = Color(0xFFDE8F17),
    onTertiary = Color(0xFF241A02),
    background = Color(0xFFEFF1F0),
    onBackground = Color(0xFF1B1D22),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF1B1D22),
    surfaceVariant = Color(0xFFE7EAE7),
    onSurfaceVariant = Color(0xFF7A8288),
    outline = Color(0xFF7A8288),
    outlineVariant = Color(0xFFDDE1DE),
)

@Composable
fun ProximitTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Content reads the chosen scheme through MaterialTheme.colorScheme; typography and shapes
    // keep the library defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) NightColors else DayColors,
        content = content,
    )
}
