// Plain stand-in for MapLibre Android's Style (the real SDK's native core can't load under
// Robolectric): images, sources and layers are kept as given; no basemap is fetched.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String) {
    class Builder {
        var uri = ""
            private set

        fun fromUri(uri: String) = apply { this.uri = uri }
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    private val images = mutableMapOf<String, Bitmap>()
    private val sources = mutableMapOf<String, Source>()
    /** In drawing order: the last one is on top. */
    val layers = mutableListOf<Layer>()

    fun addImage(id: String, image: Bitmap) {
        images[id] = image
    }

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        layers.add(layer)
    }

    fun getImage(id: String): Bitmap? = images[id]
    fun getSource(id: String): Source? = sources[id]
    fun getLayer(id: String): Layer? = layers.find { it.id == id }
}
