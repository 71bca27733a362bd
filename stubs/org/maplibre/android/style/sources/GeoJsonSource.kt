// Plain stand-in for MapLibre Android's style sources (the real SDK's native core can't load
// under Robolectric): a GeoJSON source keeps the features last given to it.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

open class Source(val id: String)

class GeoJsonSource(id: String) : Source(id) {
    var features: List<Feature> = emptyList()
        private set

    fun setGeoJson(collection: FeatureCollection) {
        features = collection.features().orEmpty()
    }
}
