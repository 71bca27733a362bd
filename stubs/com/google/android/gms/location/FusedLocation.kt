// Replacement for com.google.android.gms.location (play-services-location): its fused provider lives in
// Google Play services on the phone and fails under Robolectric. Only the members LocationTracker calls;
// updates come from the platform LocationManager's GPS provider.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long, val minUpdateIntervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }
        fun build() = LocationRequest(priority, intervalMillis, minUpdateIntervalMillis)
    }
}

class LocationResult(val lastLocation: Location?)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(context: Context) {
    private val locationManager = context.getSystemService(LocationManager::class.java)
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /**
     * Unlike Play services, which returns a Task<Void>, this returns nothing, and the request's
     * priority is dropped: only its two intervals reach the platform request.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners.put(callback, listener)?.let { locationManager.removeUpdates(it) }
        val platformRequest = android.location.LocationRequest.Builder(request.intervalMillis)
            .setMinUpdateIntervalMillis(request.minUpdateIntervalMillis)
            .build()
        val handler = Handler(looper)
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, platformRequest, { handler.post(it) }, listener)
    }

    /**
     * Returns nothing, unlike the Task<Void> of Play services.
     */
    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let { locationManager.removeUpdates(it) }
    }
}
