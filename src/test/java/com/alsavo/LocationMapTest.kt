/*
 * Checks location sharing, GNSS status and the map and finding screens, using MapLibre and
 * Robolectric's location and sensor shadows. Our position comes from simulated GPS locations at a
 * fixed point, and the peer's position is sent as a LocationShare a given number of metres due
 * north. Expected distances therefore come from the platform's distanceBetween instead of
 * hard-coded numbers. Helpers locate the MapView in the view tree, read the people GeoJSON source,
 * tap features through the map projection and feed a rotation-vector reading to face north.
 * mapWithPeer combines connecting, optional mutual waving and opening the map with a compass.
 */
package com.alsavo

import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.alsavo.uwb.OobMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/**
 * Our own position; peers share this longitude and only their latitude shifts.
 */
private const val LAT = 38.72
private const val LON = -9.14

/** A GPS fix as the platform's GPS provider gives it. */
private fun gpsFix(lat: Double = LAT, lon: Double = LON) {
    // Time and elapsed-realtime stamps are set to now so the location is current when the app
    // receives it; the second of idle lets it propagate.
    val loc = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lon; accuracy = 5f; time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(loc)
    idle(1000)
}

private fun MainActivity.mapView(): MapView {
    fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)!!
}

/**
 * Relies on getMapAsync calling back before it returns, which it does once the map is ready;
 * otherwise reading the lateinit map throws.
 */
private fun MainActivity.map(): MapLibreMap {
    lateinit var map: MapLibreMap
    mapView().getMapAsync { map = it }
    return map
}

/**
 * Each feature carries its endpoint id under "id", which point() matches on.
 */
fun MainActivity.people(): List<Feature> = (map().style!!.getSource("people-src") as GeoJsonSource).features

/** Taps the peer's point on the map, as a finger would. */
fun MainActivity.tapOnMap(endpointId: String) {
    // The feature's coordinates are projected to view pixels, and a down followed 50 ms later by
    // an up at that pixel forms a tap.
    val p = point(endpointId)
    val at = map().projection.toScreenLocation(LatLng(p.latitude(), p.longitude()))
    val view = mapView()
    val t = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
    idle(500)
}

/** Opens the MAPA tab with a compass, gives us a fix and places the peer [north] m north of it. */
fun MainActivity.openMap(peer: Peer, north: Double) {
    // The rotation-vector sensor is registered before the tab opens so the map finds a compass.
    shadowOf(getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
    tap("MAPA")
    gpsFix()
    // The peer reports 4 m accuracy, and the half second lets the app place it.
    peer.send(OobMessage.LocationShare(peerLat(north), LON, 4f))
    idle(500)
}

/** Launches with a peer "Bia" (waves matched if [matched]) and opens the map with it [north] m away. */
fun mapWithPeer(peer: Peer, north: Double, matched: Boolean): MainActivity {
    val a = launchWithPeer(peer, nick = "Bia").get()
    // Matching needs both sides: the peer's Wave arrives, then the app waves back at the same
    // endpoint.
    if (matched) { peer.send(OobMessage.Wave); a.proximity.wave(a.proximity.endpointOf(peer)) }
    a.openMap(peer, north)
    return a
}

/**
 * Turns metres north into degrees of latitude; for example, 22 m adds about 0.000199° to 38.72.
 */
private fun peerLat(north: Double) = LAT + north / 110_574.0

/** The phone held flat, facing north. */
private fun MainActivity.faceNorth() {
    val sensors = shadowOf(getSystemService(SensorManager::class.java))
    // A zero rotation vector is the identity rotation, which reads as the phone lying flat with
    // its top toward north.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensors.getSensorList(Sensor.TYPE_ROTATION_VECTOR)[0], floatArrayOf(0f, 0f, 0f)).build())
    idle(300)
}

/**
 * distanceBetween writes the metres into the first array slot; expected texts are built from this
 * result rather than from the nominal offset.
 */
private fun metersTo(lat: Double, lon: Double = LON) =
    FloatArray(1).also { Location.distanceBetween(LAT, LON, lat, lon, it) }[0]

/**
 * Throws when no feature has that id; the cast assumes point geometry.
 */
private fun MainActivity.point(id: String) = people().first { it.getStringProperty("id") == id }.geometry() as Point

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LocationMapTest {
    @Test
    fun fixesAndGnssStatusReachConfigAndPeers() {
        val peer = Peer()
        val a = launchWithPeer(peer).get()
        // Only 38.0 and 38.2 reach the peer: 38.1 follows too closely, and the real 3 s sleep,
        // which advances the wall clock and not the looper, lets the next location through.
        gpsFix(38.0)
        gpsFix(38.1)
        Thread.sleep(3000)
        gpsFix(38.2)
        assertEquals(listOf(38.0, 38.2), peer.all<OobMessage.LocationShare>().map { it.latitude })
        peer.send(OobMessage.LocationShare(38.5, -9.0, 4f))
        assertEquals(38.5, a.proximity.peerLocations.value[a.proximity.endpointOf(peer)]!!.latitude, 0.0)
        // Three satellites: both GPS ones are used in the solution, and only the first one and the
        // Galileo one report a carrier frequency.
        shadowOf(app.getSystemService(LocationManager::class.java)).sendGnssStatus(GnssStatus.Builder()
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30f, 0f, 0f, true, true, true, true, 1_176_450_000f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 40f, 0f, 0f, true, true, true, false, 0f, false, 0f)
            .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 3, 0f, 0f, 0f, true, true, false, true, 1_575_420_000f, false, 0f)
            .build())
        idle(100)
        a.tap("⚙️")
        val texts = screenTexts(a)
        // "2 em uso / 3 visíveis" counts the usedInFix flags against all satellites, and the mean
        // C/N₀ of 35 is (30 + 40) / 2 over the two used ones; averaging all three would give about
        // 23.
        assertTrue(texts.toString(), "38.200000, -9.140000  ·  precisão 5.0 m" in texts)
        assertTrue(texts.toString(), "Satélites: 2 em uso / 3 visíveis  ·  dual-band L5 ✓" in texts)
        assertTrue(texts.toString(), "GPS: 2 · Galileo: 1  ·  C/N₀ médio 35 dB-Hz" in texts)
    }

    @Test
    fun mapShowsUsPeersHeadingPoisAndSuggestion() {
        val peer = Peer()
        val a = mapWithPeer(peer, 22.0, matched = false)
        a.faceNorth()
        val ep = a.proximity.endpointOf(peer)
        assertEquals(LAT, a.point("").latitude(), 1e-9)
        // While waves are unmatched, the peer's point is moved between 25 and 50 m from its real
        // place, with a little tolerance at each end.
        val jittered = a.point(ep)
        val off = FloatArray(1).also { Location.distanceBetween(jittered.latitude(), jittered.longitude(), peerLat(22.0), LON, it) }[0]
        assertTrue("$off", off in 24.9f..50.1f)
        // Facing north adds one heading cone, and no walking suggestion chip appears for an
        // unmatched peer.
        assertEquals(1, (a.map().style!!.getSource("cone-src") as GeoJsonSource).features.size)
        assertFalse(screenTexts(a).any { it.startsWith("🚶") })

        // The POI toggle relabels itself, hides the POI layer and saves show_pois as false.
        a.tap("🏷️")
        assertTrue("🏷️ ✕" in screenTexts(a))
        assertEquals("none", a.map().style!!.getLayer("proximit-pois")!!.properties["visibility"])
        assertFalse(app.getSharedPreferences("proximit", 0).getBoolean("show_pois", true))

        // Once both sides wave, the point snaps to the exact shared position and a suggestion chip
        // with the rounded distance appears; tapping it opens the finding screen.
        peer.send(OobMessage.Wave)
        a.proximity.wave(ep)
        idle(300)
        assertEquals(peerLat(22.0), a.point(ep).latitude(), 1e-9)
        val chip = "🚶 Bia · %.0f m".format(metersTo(peerLat(22.0)))
        assertTrue(screenTexts(a).toString(), chip in screenTexts(a))
        a.tap(chip)
        assertTrue("ENCONTRANDO" in screenTexts(a))
    }

    @Test
    fun tappingAPeerOpensItsSheet() {
        val peer = Peer()
        val a = mapWithPeer(peer, 20.0, matched = false)
        val ep = a.proximity.endpointOf(peer)
        // Now-playing data appears on the sheet as title — artist, together with a "▶ Spotify"
        // action.
        peer.send(OobMessage.NowPlaying("Aquarela", "Toquinho", "com.spotify.music"))
        a.tapOnMap(ep)
        val locked = screenTexts(a)
        assertTrue(locked.toString(), locked.containsAll(listOf("Bia", "por perto", "Aquarela — Toquinho", "🤍", "▶ Spotify", "👋 acenar", "bloquear", "✕")))
        // While locked, the sheet has no find action.
        assertFalse("encontrar" in locked)
        a.tap("✕")
        // The sheet gets a second to close before the check that it is gone.
        idle(1000)
        assertFalse(screenTexts(a).toString(), "bloquear" in screenTexts(a))
        peer.send(OobMessage.Wave)
        a.proximity.wave(ep)
        a.tapOnMap(ep)
        val open = screenTexts(a)
        // Unlocked, the sheet shows the distance rounded to whole metres, one encounter and one
        // wave, the match note and the find action.
        assertTrue(open.toString(), open.containsAll(listOf("≈ %.0f m daqui".format(Locale.US, metersTo(peerLat(20.0))),
            "✕ cruzou com você 1× · 👋 1 acenos", "🎉 aceno correspondido — vale enquanto estiverem por perto", "encontrar")))
    }

    @Test
    fun findingScreenShowsDistanceAndDirection() {
        val peer = Peer()
        // At 3.4 m with waves matched, the finding screen shows the distance with one decimal and
        // asks the user to turn; facing north with the peer due north reads as straight ahead.
        val a = mapWithPeer(peer, 3.4, matched = true)
        a.tap("🚶 Bia · %.0f m".format(metersTo(peerLat(3.4))))
        val texts = screenTexts(a)
        assertTrue(texts.toString(), texts.containsAll(listOf("ENCONTRANDO", "Bia", "%.1f m".format(Locale.US, metersTo(peerLat(3.4))), "gire o corpo devagar")))
        a.faceNorth()
        assertTrue("em frente ↑" in screenTexts(a))
        a.tap("encerrar")
        idle(1000)
        assertFalse(screenTexts(a).toString(), "ENCONTRANDO" in screenTexts(a))
    }

    @Test
    fun radarCardPointsByGpsAndCompassWithoutUwb() {
        // No UWB feature is set here, so the radar arrow falls back to GPS and compass, with the
        // distance rounded to whole metres.
        val activity = mapWithPeer(Peer(), north = 30.0, matched = true)
        activity.tap("RADAR")
        activity.faceNorth()
        val line = String.format(java.util.Locale.US, "seta por GPS+bússola · ≈ %.0f m", metersTo(peerLat(30.0)))
        assertTrue(activity.texts.toString(), activity.texts.contains(line))
    }
}
