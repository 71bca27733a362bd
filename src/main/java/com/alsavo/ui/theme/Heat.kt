/*
 * Maps a distance in meters to a color that slides from HeatFar through HeatMid to HeatNear as the
 * distance shrinks, and a null distance gets HeatFar.
 */
package com.alsavo.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.ln

private const val MAX_DISTANCE = 50f

val HeatNear = Color(0xFFF5B54A)
val HeatMid = Color(0xFFE86FA4)
val HeatFar = Color(0xFF9D8CFF)

fun heatColor(distanceMeters: Float?): Color {
    if (distanceMeters == null) return HeatFar
    val clamped = distanceMeters.coerceIn(0f, MAX_DISTANCE)
    // Escala logarítmica: a cor muda mais rápido a curtas distâncias
    val t = (ln(1f + clamped) / ln(1f + MAX_DISTANCE)).toDouble()
    // Heat runs from 1 at 0 m to 0 at 50 m or more; about 6.14 m gives t = ln 7.14 / ln 51 ≈ 0.5,
    // which lands exactly on HeatMid.
    val heat = (1 - t).toFloat()
    return if (heat < 0.5f) lerp(HeatFar, HeatMid, heat * 2f)
    else lerp(HeatMid, HeatNear, (heat - 0.5f) * 2f)
}
