/*
 * Tests motion matching and UWB ranging. A shadow accelerometer produces per-second variance
 * windows that the app sends as MotionSig, and the app judges peer signatures by correlation and
 * by amount of movement. For UWB, the system feature is switched on, peer and app wave at each
 * other, and the order of their names decides who sends the ranging config. UwbStandIn positions
 * then drive session readings, smoothing and loss, which the tests read from the sessions flow and
 * from the screen.
 */
package com.alsavo

import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.core.uwb.UwbStandIn
import com.alsavo.uwb.OobMessage
import com.alsavo.uwb.UwbRangingManager.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MotionUwbTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own Peer.
     */
    private val peer = Peer()

    /** Connects a peer and shakes the phone for ten one-second windows of variance 1, 4, 1, 4… */
    private fun moveTenSeconds(): MainActivity {
        val sm = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sm.addSensor(sensor)
        val a = launchWithPeer(peer).get()
        // Each one-second window gets two magnitudes, 10 − x and 10 + x, with x = 1 on even and 2
        // on odd windows, so the two-sample variance x² alternates between 1 and 4.
        repeat(10) { i ->
            val x = 1f + i % 2
            for (m in listOf(10f - x, 10f + x))
                sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, m)).build())
            idle(1000)
        }
        return a
    }

    /**
     * Sends a signature and reports whether the app now counts this peer as moving with us.
     */
    private fun MainActivity.movingWithPeer(values: List<Float>): Boolean {
        peer.send(OobMessage.MotionSig(values))
        return proximity.endpointOf(peer) in proximity.motion.movingWith.value
    }

    @Test
    fun job17_peerMovingTheSameWayIsMarked() {
        val a = moveTenSeconds()
        val sigs = peer.all<OobMessage.MotionSig>()
        // Ten windows leave two signatures of five values each, and echoing them back gives a
        // perfect match.
        assertEquals(listOf(5, 5), sigs.map { it.values.size })
        sigs.forEach { peer.send(it) }
        idle(100)
        assertTrue("🚶 em movimento com você" in screenTexts(a))
    }

    @Test
    fun motionNeedsCorrelationAbove065AndEnoughMovement() {
        val a = moveTenSeconds()
        val own = peer.all<OobMessage.MotionSig>().flatMap { it.values }
        // The wobble sums to zero and the constant +2 only shifts the level, so the wobble alone
        // sets how far the signature's shape departs from ours.
        val wobble = listOf(1f, 1f, -1f, -1f, 1f, 1f, -1f, -1f, 0f, 0f)
        // own + k·wobble correlates with own at 0.64 for k = 2 and at 0.68 for k = 1.8
        assertFalse(a.movingWithPeer(own.indices.map { own[it] + 2f + 2f * wobble[it] }))
        assertTrue(a.movingWithPeer(own.indices.map { own[it] + 2f + 1.8f * wobble[it] }))
        // perfectly correlated, mean variance 0.125 then 0.175
        assertFalse(a.movingWithPeer(own.map { it * 0.05f }))
        assertTrue(a.movingWithPeer(own.map { it * 0.07f }))
    }

    private fun launchWithUwbPeer(): MainActivity {
        // Marking the device UWB-capable before launch lets ranging start once the peer announces
        // UWB in its Hello and both sides have waved.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_UWB, true)
        peer.advertise()
        val a = launchApp().get()
        idle(500)
        peer.hello(hasUwb = true)
        peer.send(OobMessage.Wave)
        a.proximity.wave(a.proximity.endpointOf(peer))
        idle(100)
        return a
    }

    /** Plays the controller (peer "Pixel-…" sorts before "robolectric-…"): sends the config for [address]. */
    private fun MainActivity.rangeAsControlee(address: ByteArray) {
        // As controlee, the app sends no config of its own; after receiving one, it replies with
        // exactly one UwbPeerAddress.
        assertTrue(peer.all<OobMessage.UwbConfig>().isEmpty())
        peer.send(OobMessage.UwbConfig(address, 9, 11, 42, ByteArray(8)))
        idle(100)
        assertEquals(1, peer.all<OobMessage.UwbPeerAddress>().size)
    }

    @Test
    fun job18_uwbDistanceShowsOnRadarCard() {
        val a = launchWithUwbPeer()
        val addr = byteArrayOf(0x18, 1)
        a.rangeAsControlee(addr)
        // 2 m then 3 m: one smoothing step with weight 0.22 gives 2 + 0.22 × (3 − 2) = 2.22 m on
        // the card.
        UwbStandIn.position(addr, 2f, 10f, 0f)
        idle(1000)
        UwbStandIn.position(addr, 3f, 10f, 0f)
        idle(4000)
        assertTrue("2.22 m" in screenTexts(a))
        a.tapLabel("⚙️")
        // The config screen then reports distance, azimuth and elevation as supported.
        assertTrue(listOf("Distância: sim", "Azimute: sim", "Elevação: sim").all { it in screenTexts(a) })
    }

    @Test
    fun uwbSmallerNameIsController() {
        val a = launchWithUwbPeer()
        // peer "Pixel-…" < local "robolectric-…": the app waits for the peer's config
        assertTrue(a.proximity.localName > peer.name)
        assertTrue(peer.all<OobMessage.UwbConfig>().isEmpty())
        val big = Peer("zz-9-0001").advertise()
        idle(1000)
        big.hello(hasUwb = true)
        idle(100)
        val config = big.all<OobMessage.UwbConfig>().single()
        assertEquals(9 to 11, config.channel to config.preambleIndex)
        assertTrue(big.all<OobMessage.UwbPeerAddress>().isEmpty())
        val addr = byteArrayOf(0x18, 2)
        big.send(OobMessage.UwbPeerAddress(addr))
        UwbStandIn.position(addr, 1.5f, 0f, 0f)
        idle(100)
        val ep = a.proximity.endpointOf(big)
        // A new session takes its first reading unsmoothed.
        assertEquals(1.5f, a.proximity.uwb.sessions.value[ep]!!.distanceMeters)
    }

    @Test
    fun uwbTakesFirstReadingAsIsSmoothsAllValuesAndKeepsThemWhenLost() {
        val a = launchWithUwbPeer()
        val addr = byteArrayOf(0x18, 3)
        a.rangeAsControlee(addr)
        val session = { a.proximity.uwb.sessions.value[a.proximity.endpointOf(peer)]!! }
        UwbStandIn.position(addr, 1f, 10f, -10f)
        idle(100)
        assertEquals(listOf(1f, 10f, -10f), session().let { listOf(it.distanceMeters, it.azimuthDegrees, it.elevationDegrees) })
        UwbStandIn.position(addr, 2f, 20f, 0f)
        idle(1000)
        // Each value moves 0.22 of the way toward 2 m, 20° and 0°, giving 1.22, 12.2 and −7.8,
        // which the screen rounds to 12° and −8°.
        assertEquals(listOf(1.22f, 12.2f, -7.8f), session().let { listOf(it.distanceMeters, it.azimuthDegrees, it.elevationDegrees) }.map { Math.round(it!! * 100) / 100f })
        assertTrue("azimute 12° · elevação -8°" in screenTexts(a))
        // Losing the peer sets PEER_LOST but keeps the last smoothed distance.
        UwbStandIn.peerLost(addr)
        idle(100)
        assertEquals(SessionState.PEER_LOST, session().state)
        assertEquals(1.22f, session().distanceMeters!!, 0.001f)
        assertTrue("UWB: par fora de alcance" in screenTexts(a))
    }

    @Test
    fun withoutUwbTheCardShowsOnlyPresence() {
        // Without the UWB feature, the matched card shows presence only and the capabilities read
        // as unknown.
        val a = launchWithPeer(peer).get()
        a.proximity.wave(a.proximity.endpointOf(peer))
        peer.send(OobMessage.Wave)
        idle(300)
        assertTrue("Só presença (este aparelho não tem UWB)" in screenTexts(a))
        a.tapLabel("⚙️")
        assertTrue("Capacidades desconhecidas (sem chip UWB ou ainda não consultado)" in screenTexts(a))
    }
}
