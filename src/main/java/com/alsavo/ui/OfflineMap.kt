/*
 * Saves map tiles around a location for offline use. It builds a square tile-pyramid region and
 * asks OfflineManager to create it. Once the region exists, it starts the download and watches the
 * region's status, telling the user about progress and failures through toasts and logging errors.
 */
package com.alsavo.ui

import android.content.Context
import android.location.Location
import android.util.Log
import android.widget.Toast

import org.json.JSONObject
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.offline.OfflineManager
import org.maplibre.android.offline.OfflineRegion
import org.maplibre.android.offline.OfflineRegionError
import org.maplibre.android.offline.OfflineRegionStatus
import org.maplibre.android.offline.OfflineTilePyramidRegionDefinition

/**
 * The offline region is defined by this style, so tiles are fetched for the sources it lists.
 */
private const val OFFLINE_STYLE = "https://basemaps.cartocdn.com/gl/dark-matter-gl-style/style.json"

/**
 * Baixa os tiles do estilo escuro (CARTO) numa região de ±0,03° ao redor da
 * posição atual, zoom 10–16, para uso offline.
 */
fun downloadOfflineArea(context: Context, center: Location) {
    // 0.03° of latitude is about 3.3 km. In longitude the distance shrinks with cos(latitude), to
    // about 2.9 km at 30°.
    val d = 0.03 // ≈ ±3 km
    val bounds = LatLngBounds.Builder()
        .include(LatLng(center.latitude + d, center.longitude + d))
        .include(LatLng(center.latitude - d, center.longitude - d))
        .build()
    // Covers zoom 10 through 16 and passes the screen density as the pixel ratio.
    val def = OfflineTilePyramidRegionDefinition(
        OFFLINE_STYLE, bounds, 10.0, 16.0, context.resources.displayMetrics.density,
    )
    // The name carries the current time, and each call creates a new region rather than reusing an
    // earlier one.
    val meta = JSONObject().put("name", "proximit-${System.currentTimeMillis()}").toString()
        .toByteArray(Charsets.UTF_8)
    Toast.makeText(context, "Baixando mapa da área…", Toast.LENGTH_SHORT).show()
    OfflineManager.getInstance(context).createOfflineRegion(def, meta,
        object : OfflineManager.CreateOfflineRegionCallback {
            override fun onCreate(region: OfflineRegion) {
                // Setting the state to active is what starts fetching tiles for the new region.
                region.setDownloadState(OfflineRegion.STATE_ACTIVE)
                region.setObserver(object : OfflineRegion.OfflineRegionObserver {
                    // Status keeps being reported, so this flag makes the success toast appear
                    // only once.
                    var done = false
                    override fun onStatusChanged(status: OfflineRegionStatus) {
                        if (status.isComplete && !done) {
                            done = true
                            Toast.makeText(context, "Mapa da área salvo para uso offline ✓", Toast.LENGTH_SHORT).show()
                            // Setting the region inactive after completion stops further download
                            // activity for it.
                            region.setDownloadState(OfflineRegion.STATE_INACTIVE)
                        }
                    }
                    override fun onError(error: OfflineRegionError) {
                        Log.w("Proximit", "offline: ${error.reason} ${error.message}")
                    }
                    // Shows a toast only; the region's download state is not changed here.
                    override fun mapboxTileCountLimitExceeded(limit: Long) {
                        Toast.makeText(context, "Área grande demais para offline", Toast.LENGTH_SHORT).show()
                    }
                })
            }
            override fun onError(error: String) {
                Log.w("Proximit", "offline create: $error")
                Toast.makeText(context, "Falha ao baixar mapa", Toast.LENGTH_SHORT).show()
            }
        })
}
