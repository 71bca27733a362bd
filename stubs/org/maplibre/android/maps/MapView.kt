// Plain stand-in for MapLibre Android's MapView (the real one's renderer is native code that
// can't load under Robolectric): an empty view holding one MapLibreMap; a tap on it reaches
// the map click listeners.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.widget.FrameLayout

fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    private val map = MapLibreMap(this)

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() {}

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            map.click(PointF(event.x, event.y))
        }
        return true
    }
}
