// Plain stand-in for MapLibre Android's LatLngBounds (the real SDK's native core can't load
// under Robolectric).
package org.maplibre.android.geometry

class LatLngBounds(
    val latitudeNorth: Double,
    val longitudeEast: Double,
    val latitudeSouth: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun include(latLng: LatLng) = apply { points.add(latLng) }

        fun build() = LatLngBounds(
            points.maxOf { it.latitude }, points.maxOf { it.longitude },
            points.minOf { it.latitude }, points.minOf { it.longitude },
        )
    }
}
