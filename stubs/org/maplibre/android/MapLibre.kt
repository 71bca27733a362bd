// Plain stand-in for MapLibre Android's entry point: the real SDK's native core can't load
// under Robolectric, and here there is nothing to start.
package org.maplibre.android

import android.content.Context

object MapLibre {
    fun getInstance(context: Context): MapLibre = this
}
