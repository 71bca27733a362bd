// Plain stand-in for MapLibre Android's offline regions (the real SDK's native core can't load
// under Robolectric): no tiles are fetched here; an active region reports to its observer a
// complete status whose tile count is computed from the bounds and zoom range.
package org.maplibre.android.offline

import kotlin.math.floor
import kotlin.math.pow
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.mercatorX
import org.maplibre.android.maps.mercatorY

class OfflineTilePyramidRegionDefinition(
    val styleURL: String,
    val bounds: LatLngBounds,
    val minZoom: Double,
    val maxZoom: Double,
    val pixelRatio: Float,
) {
    /** Web Mercator tiles covering the bounds at each zoom from minZoom to maxZoom. */
    fun tileCount(): Long = (minZoom.toInt()..maxZoom.toInt()).sumOf { z ->
        val n = 2.0.pow(z)
        val x = floor(mercatorX(bounds.longitudeEast) * n) - floor(mercatorX(bounds.longitudeWest) * n) + 1
        val y = floor(mercatorY(bounds.latitudeSouth) * n) - floor(mercatorY(bounds.latitudeNorth) * n) + 1
        (x * y).toLong()
    }
}

class OfflineRegionStatus(val downloadState: Int, val completedTileCount: Long, val requiredTileCount: Long) {
    val isComplete get() = completedTileCount >= requiredTileCount
}

class OfflineRegionError(val reason: String, val message: String)

class OfflineRegion internal constructor(
    val id: Long,
    val definition: OfflineTilePyramidRegionDefinition,
    val metadata: ByteArray,
) {
    interface OfflineRegionObserver {
        fun onStatusChanged(status: OfflineRegionStatus)
        fun onError(error: OfflineRegionError)
        fun mapboxTileCountLimitExceeded(limit: Long)
    }

    private var state = STATE_INACTIVE
    private var observer: OfflineRegionObserver? = null

    fun setDownloadState(state: Int) {
        this.state = state
        report()
    }

    fun setObserver(observer: OfflineRegionObserver?) {
        this.observer = observer
        report()
    }

    private fun report() {
        if (state != STATE_ACTIVE) return
        val tiles = definition.tileCount()
        observer?.onStatusChanged(OfflineRegionStatus(state, tiles, tiles))
    }

    companion object {
        const val STATE_INACTIVE = 0
        const val STATE_ACTIVE = 1
    }
}
