// Plain stand-in for MapLibre Android's Projection (the real SDK's native core can't load under
// Robolectric): Web Mercator for the current camera, 512 dp per world at zoom 0, the camera
// target at the view's centre.
package org.maplibre.android.maps

import android.graphics.PointF
import android.view.View
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan
import org.maplibre.android.geometry.LatLng

/** Longitude to the 0..1 Web Mercator x. */
internal fun mercatorX(longitude: Double) = (longitude + 180.0) / 360.0

/** Latitude to the 0..1 Web Mercator y (north at 0). */
internal fun mercatorY(latitude: Double) =
    (1.0 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / PI) / 2.0

class Projection internal constructor(private val map: MapLibreMap, private val view: View) {
    private fun worldPixels() = 512.0 * 2.0.pow(map.cameraPosition.zoom) * view.resources.displayMetrics.density

    fun toScreenLocation(latLng: LatLng): PointF {
        val c = map.cameraPosition.target
        val s = worldPixels()
        return PointF(
            (view.width / 2.0 + (mercatorX(latLng.longitude) - mercatorX(c.longitude)) * s).toFloat(),
            (view.height / 2.0 + (mercatorY(latLng.latitude) - mercatorY(c.latitude)) * s).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val c = map.cameraPosition.target
        val s = worldPixels()
        val x = mercatorX(c.longitude) + (point.x - view.width / 2.0) / s
        val y = mercatorY(c.latitude) + (point.y - view.height / 2.0) / s
        return LatLng(Math.toDegrees(atan(sinh(PI * (1 - 2 * y)))), x * 360.0 - 180.0)
    }
}
