/*
 * Merges two sources into one observable state: fused position fixes and raw satellite status.
 * start() registers both callbacks on the main thread and sets the tracking flag, and stop()
 * removes them and clears it. Each callback copies the current GpsState and replaces only its own
 * field, so location and satellite data update independently without overwriting each other.
 * Callers read everything through the read-only state flow.
 */
package com.alsavo.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Fontes de GPS do app:
 *
 *  - FusedLocationProviderClient : localização fundida do Google Play Services.
 *
 *  - GnssStatus (raw) : satélites captados — total visível, quantos
 *    entraram no fix, constelações, banda L5 e média de C/N0.
 */
class LocationTracker(context: Context) {

    private val appContext = context.applicationContext
    private val fusedClient: FusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(appContext)
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Summary of one satellite status report; the defaults describe the state before any report
     * arrives.
     */
    data class GnssInfo(
        val satellitesVisible: Int = 0,
        val satellitesUsed: Int = 0,
        val constellations: Map<String, Int> = emptyMap(),
        val hasL5: Boolean = false,
        val averageCn0DbHz: Float? = null,
    )

    data class GpsState(
        val location: Location? = null,
        val gnss: GnssInfo = GnssInfo(),
        val tracking: Boolean = false,
    )

    /**
     * Only this class writes the state; outside code sees it through state.
     */
    private val _state = MutableStateFlow(GpsState())
    val state: StateFlow<GpsState> = _state.asStateFlow()

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Keeps only the newest fix of the batch; a result with no fix leaves the previous
            // location in place.
            val loc = result.lastLocation ?: return
            _state.update { it.copy(location = loc) }
        }
    }

    private val gnssCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            // These are rebuilt on every report, so the counts reflect only the satellites in this
            // status and are not running totals.
            var used = 0
            var l5 = false
            val constellations = mutableMapOf<String, Int>()
            var cn0Sum = 0f
            var cn0Count = 0
            for (i in 0 until status.satelliteCount) {
                if (status.usedInFix(i)) used++
                val name = constellationName(status.getConstellationType(i))
                // Counts satellites per constellation name; every unmapped type adds to the same
                // "outros" entry.
                constellations[name] = (constellations[name] ?: 0) + 1
                // portadora abaixo de 1,3 GHz indica banda L5
                if (status.hasCarrierFrequencyHz(i) && status.getCarrierFrequencyHz(i) < 1_300_000_000f) {
                    l5 = true
                }
                val cn0 = status.getCn0DbHz(i)
                // Zero or negative C/N0 values are left out of the average. For example, readings
                // of 30, 40 and 0 give 70 / 2 = 35 dB-Hz. If no reading is positive, the average
                // is null.
                if (cn0 > 0f) { cn0Sum += cn0; cn0Count++ }
            }
            // update applies the copy by compare-and-set, so a location written at the same moment
            // is not lost.
            _state.update {
                it.copy(
                    gnss = GnssInfo(
                        satellitesVisible = status.satelliteCount,
                        satellitesUsed = used,
                        constellations = constellations,
                        hasL5 = l5,
                        averageCn0DbHz = if (cn0Count > 0) cn0Sum / cn0Count else null,
                    )
                )
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        // A second start while tracking returns here and does not register the callbacks twice.
        if (_state.value.tracking) return
        // Asks for high-accuracy fixes about every 1000 ms, and accepts them as often as every 500
        // ms.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(500L)
            .build()
        fusedClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        // If this registration throws SecurityException, the failure is only logged. Tracking
        // still becomes true and gnss keeps its default values.
        try {
            locationManager.registerGnssStatusCallback(
                appContext.mainExecutor,
                gnssCallback,
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "GnssStatus indisponível: ${e.message}")
        }
        _state.update { it.copy(tracking = true) }
    }

    /**
     * Removes both callbacks without checking tracking. The last location and gnss values stay in
     * the state after stopping.
     */
    fun stop() {
        fusedClient.removeLocationUpdates(locationCallback)
        locationManager.unregisterGnssStatusCallback(gnssCallback)
        _state.update { it.copy(tracking = false) }
    }

    /**
     * Turns GnssStatus constellation constants into the display names used as keys in
     * GnssInfo.constellations.
     */
    private fun constellationName(type: Int): String = when (type) {
        GnssStatus.CONSTELLATION_GPS -> "GPS"
        GnssStatus.CONSTELLATION_GLONASS -> "GLONASS"
        GnssStatus.CONSTELLATION_GALILEO -> "Galileo"
        GnssStatus.CONSTELLATION_BEIDOU -> "BeiDou"
        GnssStatus.CONSTELLATION_QZSS -> "QZSS"
        GnssStatus.CONSTELLATION_SBAS -> "SBAS"
        GnssStatus.CONSTELLATION_IRNSS -> "IRNSS"
        else -> "outros"
    }

    companion object {
        private const val TAG = "Proximit"
    }
}
