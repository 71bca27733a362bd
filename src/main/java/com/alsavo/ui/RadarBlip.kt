package com.alsavo.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Um ponto do radar. */
data class RadarBlip(
    val label: String,
    val distanceMeters: Float?,   // distância em metros; null se não disponível
    val angleDegrees: Float?,     // ângulo na esfera do radar
    val connected: Boolean,
    val precise: Boolean,
    val avatar: ImageBitmap? = null,
    /** Modo "ir junto". */
    val movingTogether: Boolean = false,
    /** Farol: o amigo marcado virou o alvo travado. */
    val locked: Boolean = false,
)
