// Plain stand-in for MapLibre Android's MapLibreMap (the real SDK's native core can't load under
// Robolectric): keeps the style and camera; rendered features are the named layers' GeoJSON
// points, so layers of the (absent) basemap find nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.hypot
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng): Boolean
    }

    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set
    val projection = Projection(this, view)
    private val clickListeners = mutableListOf<OnMapClickListener>()

    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) {
        val s = Style(builder.uri)
        style = s
        callback.onStyleLoaded(s)
    }

    fun easeCamera(update: CameraUpdate, durationMs: Int) {
        cameraPosition = update.position
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners.add(listener)
    }

    internal fun click(point: PointF) {
        val latLng = projection.fromScreenLocation(point)
        clickListeners.any { it.onMapClick(latLng) }
    }

    /** Features whose drawn marker covers the screen point, topmost first. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> =
        query(layerIds) { layer, f, p -> hypot(p.x - point.x, p.y - point.y) <= markerRadius(layer, f) }

    /** Features whose point lies inside the screen rectangle, topmost first. */
    fun queryRenderedFeatures(rect: RectF, vararg layerIds: String): List<Feature> =
        query(layerIds) { _, _, p -> rect.contains(p.x, p.y) }

    private fun query(layerIds: Array<out String>, hit: (Layer, Feature, PointF) -> Boolean): List<Feature> {
        val s = style ?: return emptyList()
        return s.layers.asReversed()
            .filter { it.id in layerIds && it.properties["visibility"] != "none" }
            .flatMap { layer ->
                val features = (s.getSource(layer.sourceId) as? GeoJsonSource)?.features.orEmpty()
                features.asReversed().filter { f ->
                    val g = f.geometry() as? Point
                    g != null && hit(layer, f, projection.toScreenLocation(LatLng(g.latitude(), g.longitude())))
                }
            }
            .distinct()
    }

    /** In pixels: the circle radius, else half the icon's width, else 8 dp. */
    private fun markerRadius(layer: Layer, f: Feature): Float {
        val density = view.resources.displayMetrics.density
        val radius = valueFor(layer, "circle-radius", f)?.toFloatOrNull()
        val icon = valueFor(layer, "icon-image", f)?.let { style?.getImage(it) }
        return when {
            radius != null -> radius * density
            icon != null -> icon.width / 2f
            else -> 8 * density
        }
    }

    /** A plain property value, or a feature's property for a "get" expression. */
    private fun valueFor(layer: Layer, name: String, f: Feature): String? =
        when (val v = layer.properties[name]) {
            null -> null
            is Expression -> if (v.operator == "get") f.getProperty(v.arguments[0] as String)
                ?.takeIf { it.isJsonPrimitive }?.asString else null
            else -> v.toString()
        }
}
