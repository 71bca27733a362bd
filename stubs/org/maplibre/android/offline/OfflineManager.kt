// Plain stand-in for MapLibre Android's OfflineManager (the real SDK's native core can't load
// under Robolectric): creates a region from its definition and metadata.
package org.maplibre.android.offline

import android.content.Context

object OfflineManager {
    interface CreateOfflineRegionCallback {
        fun onCreate(region: OfflineRegion)
        fun onError(error: String)
    }

    private var nextId = 1L

    fun getInstance(context: Context): OfflineManager = this

    fun createOfflineRegion(
        definition: OfflineTilePyramidRegionDefinition,
        metadata: ByteArray,
        callback: CreateOfflineRegionCallback,
    ) {
        callback.onCreate(OfflineRegion(nextId++, definition, metadata))
    }
}
