/*
 * Tests the radar's peer cards and the wave handshake. Two connected peers each get one card, and
 * a card's actions appear only after it is tapped. Under the "wave" policy, messaging stays locked
 * until both sides wave. Whichever side waves first, the state moves from SENT or RECEIVED to
 * MATCHED, and further waves neither leave MATCHED nor add to the encounter log's matched count.
 */
package com.alsavo

import com.alsavo.ProximityController.WaveState
import com.alsavo.uwb.OobMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class RadarWaveTest {
    @Test
    fun oneLockedCardPerPeerWithActionsOnTap() {
        val bia = Peer()
        // A second peer with a distinct device name advertises and sends hello, so two cards must
        // appear.
        val ana = Peer("Pixel-8-cafe").advertise()
        val activity = launchWithPeer(bia, nick = "Bia").get()
        ana.hello("Ana")
        idle(300)
        val texts = activity.texts
        // Both cards show as connected and nearby; no card shows its actions yet.
        assertEquals(2, texts.count { it == "conectado" })
        assertTrue(texts.containsAll(listOf("Bia", "Pixel-7-beef", "Ana", "Pixel-8-cafe")))
        assertEquals(2, texts.count { it == "por perto" })
        assertFalse(texts.contains("Atualizar perfil"))
        // Tapping one card opens actions for that card only, hence exactly one "Atualizar perfil".
        activity.tap("Bia")
        assertEquals(1, activity.texts.count { it == "Atualizar perfil" })
        assertTrue(activity.texts.contains("Reconectar UWB"))
    }

    @Test
    fun wavesFromBothSidesMatchAndUnlock() {
        val peer = Peer()
        // Under the "wave" policy, messaging requires a mutual wave.
        val activity = launchWithPeer(peer, nick = "Bia", policy = "wave").get()
        val proximity = activity.proximity
        val id = proximity.endpointOf(peer)
        // Our wave alone sends one Wave, marks SENT and keeps messaging closed.
        activity.tap("👋 acenar")
        assertEquals(1, peer.all<OobMessage.Wave>().size)
        assertEquals(WaveState.SENT, proximity.waves.value[id])
        assertTrue(activity.texts.contains("aceno enviado — aguardando…"))
        assertFalse(proximity.canMessage(id))
        // The peer's answering wave completes the match, unlocking the card and allowing messages.
        peer.send(OobMessage.Wave)
        idle(300)
        assertEquals(WaveState.MATCHED, proximity.waves.value[id])
        assertTrue(proximity.isUnlocked(id) && proximity.canMessage(id))
        val texts = activity.texts
        // Once unlocked, the card drops the nearby label and shows the presence-only text for a
        // peer without UWB.
        assertFalse(texts.contains("por perto"))
        assertTrue(texts.contains("Só presença (este aparelho não tem UWB)"))
        assertEquals(1, proximity.encounterLog.get(peer.name).wavesMatched)
    }

    @Test
    fun peerWavingFirstGivesReceivedThenOurWaveMatchesOnce() {
        val peer = Peer()
        val activity = launchWithPeer(peer).get()
        val proximity = activity.proximity
        val id = proximity.endpointOf(peer)
        // A wave from the peer first shows RECEIVED with a prompt to wave back.
        peer.send(OobMessage.Wave)
        idle(300)
        assertEquals(WaveState.RECEIVED, proximity.waves.value[id])
        assertTrue(activity.texts.contains("👋 acenou pra você — acene de volta"))
        activity.tap("👋 acenar de volta")
        assertEquals(WaveState.MATCHED, proximity.waves.value[id])
        // Further waves from either side keep MATCHED and are not counted as a second match.
        peer.send(OobMessage.Wave)
        proximity.wave(id)
        assertEquals(WaveState.MATCHED, proximity.waves.value[id])
        assertEquals(1, proximity.encounterLog.get(peer.name).wavesMatched)
    }
}
