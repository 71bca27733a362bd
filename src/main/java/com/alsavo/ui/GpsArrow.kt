package com.alsavo.ui

/** Seta GPS+bússola de um par: giro em graus (0 = para cima, horário) e distância GPS em metros. */
data class GpsArrow(
    val rotationDegrees: Float,
    val distanceMeters: Float,
)
