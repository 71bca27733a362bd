// Plain stand-in for MapLibre Android's camera classes (the real SDK's native core can't load
// under Robolectric): a camera is a target and a zoom.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

data class CameraPosition(val target: LatLng, val zoom: Double)

class CameraUpdate(val position: CameraPosition)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(CameraPosition(latLng, zoom))
}
