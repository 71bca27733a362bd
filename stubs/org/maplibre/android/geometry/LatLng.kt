// Plain stand-in for MapLibre Android's LatLng (the real SDK's native core can't load under
// Robolectric).
package org.maplibre.android.geometry

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class LatLng(val latitude: Double, val longitude: Double) {
    /** Great-circle distance in metres (haversine). */
    fun distanceTo(other: LatLng): Double {
        val dLat = Math.toRadians(other.latitude - latitude)
        val dLon = Math.toRadians(other.longitude - longitude)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(latitude)) * cos(Math.toRadians(other.latitude)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6_371_008.8 * asin(sqrt(a))
    }
}
