/*
 * Exercises the Nearby connection flow between the app and in-process Peer clients: discovery and
 * connection, name filtering, the Hello exchange, avatar and profile requests, dropping own or
 * blocked names, retry limits, a stuck-connection timeout and replacement of a same-named
 * endpoint. Each test advances the main looper with idle() so discovery, connection and OobMessage
 * delivery can run. It then reads either the repository's endpoint map or the messages the Peer
 * recorded as received.
 */
package com.alsavo

import com.alsavo.nearby.DeviceIdentity
import com.alsavo.nearby.NearbyRepository
import com.alsavo.nearby.NearbyRepository.EndpointState
import com.alsavo.profile.BlockList
import com.alsavo.profile.ProfileRepository
import com.alsavo.uwb.OobMessage
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.Strategy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class ConnectionTest {
    /**
     * A snapshot of the endpoint StateFlow's current values; each call reads it afresh.
     */
    private fun endpoints(activity: MainActivity) = activity.proximity.nearby.endpoints.value.values

    @Test
    fun advertisingPeerIsFoundConnectedAndListed() {
        val peer = Peer().advertise()
        val activity = launchApp().get()
        idle(500)
        // An advertiser started before launch is discovered and reaches CONNECTED within 500 ms of
        // looper time, and the list shows its default name with the connected label.
        assertEquals(EndpointState.CONNECTED, endpoints(activity).single { it.name == peer.name }.state)
        assertNotNull(peer.endpointId)
        assertTrue(activity.texts.containsAll(listOf("Pixel-7-beef", "conectado")))
    }

    @Test
    fun ownNameBgNamesAndBlockedNamesAreIgnored() {
        // Blocked before launch so the name is filtered out from the very first discovery.
        BlockList(app).block("Pixel-blocked")
        val peers = listOf(DeviceIdentity.localName(app), "!bg:Pixel-9", "Pixel-blocked").map { Peer(it).advertise() }
        val activity = launchApp().get()
        // Our own name, a name with the "!bg:" prefix and a blocked name are each skipped: after 6
        // s none is listed and no peer side ever connected.
        idle(6000)
        assertTrue(endpoints(activity).isEmpty())
        assertTrue(peers.all { it.endpointId == null })
    }

    @Test
    fun helloExchangeShowsNicknameAndRecordsOneEncounter() {
        val peer = Peer()
        val activity = launchWithPeer(peer, nick = "Bia").get()
        // The app greets exactly once on connect, with its own local name and a chat policy of
        // "wave".
        val hello = peer.all<OobMessage.Hello>().single()
        assertEquals(activity.proximity.localName, hello.name)
        assertEquals("wave", hello.chatPolicy)
        assertTrue(activity.texts.contains("Bia"))
        // A second Hello from the same peer must not add an encounter; the count stays at 1.
        peer.hello("Bia")
        assertEquals(1, activity.proximity.encounterLog.get(peer.name).encounters)
    }

    @Test
    fun avatarIsAskedCheckedCachedAndOursServedOnlyForOurHash() {
        val bytes = byteArrayOf(1, 2, 3, 4)
        val hash = ProfileRepository.hash(bytes)
        val peer = Peer()
        val activity = launchWithPeer(peer)
        val proximity = activity.get().proximity
        // An announced avatar hash the app does not hold makes it send one AvatarRequest for that
        // hash.
        peer.hello(avatarHash = hash)
        assertEquals(hash, peer.all<OobMessage.AvatarRequest>().single().hash)
        // Bytes whose hash differs from the announced one are dropped, leaving the avatar null;
        // the matching bytes are then stored on the profile and in the avatar cache.
        peer.send(OobMessage.AvatarData(hash, byteArrayOf(9, 9)))
        assertNull(proximity.peerProfiles.value.values.single().avatar)
        peer.send(OobMessage.AvatarData(hash, bytes))
        assertTrue(proximity.peerProfiles.value.values.single().avatar!!.readBytes().contentEquals(bytes))
        assertTrue(proximity.profile.cachedAvatar(hash) != null)

        // Our own avatar is served only when the request names the hash saved under avatar_hash; a
        // request for any other hash gets no reply at all.
        proximity.profile.ownAvatarFile.writeBytes(bytes)
        app.getSharedPreferences("proximit", 0).edit().putString("avatar_hash", hash).commit()
        peer.send(OobMessage.AvatarRequest("0000000000000000"))
        assertTrue(peer.all<OobMessage.AvatarData>().isEmpty())
        peer.send(OobMessage.AvatarRequest(hash))
        assertTrue(peer.all<OobMessage.AvatarData>().single().bytes.contentEquals(bytes))
    }

    @Test
    fun silentPeerIsAskedForItsProfileAfterFourSeconds() {
        val peer = Peer().advertise()
        launchApp()
        // A peer that connects but never says Hello gets no ProfileRequest by 3.5 s and exactly
        // one by 4.5 s.
        idle(3500)
        assertTrue(peer.all<OobMessage.ProfileRequest>().isEmpty())
        idle(1000)
        assertEquals(1, peer.all<OobMessage.ProfileRequest>().size)
    }

    @Test
    fun refreshProfileAsksAgain() {
        val peer = Peer()
        val activity = launchWithPeer(peer, nick = "Bia").get()
        activity.tap("Bia")
        activity.tap("Atualizar perfil")
        // Refreshing sends one ProfileRequest and repeats our Hello, so the peer now holds two:
        // the one from connecting and this one.
        assertEquals(1, peer.all<OobMessage.ProfileRequest>().size)
        assertEquals(2, peer.all<OobMessage.Hello>().size)
    }

    @Test
    fun helloWithOurOwnNameOrABlockedNameDisconnects() {
        val own = Peer("Pixel-own")
        val activity = launchWithPeer(own).get()
        // A Hello carrying our own local name ends the connection.
        own.send(OobMessage.Hello(activity.proximity.localName, false))
        idle(100)
        assertTrue(own.disconnected)

        val blocked = Peer("Pixel-blocked").advertise()
        idle(500)
        // Blocking after the connection is up takes effect at the peer's next Hello, which
        // disconnects it and removes it from the endpoint list.
        activity.proximity.blockList.block("Pixel-blocked")
        blocked.hello()
        idle(100)
        assertTrue(blocked.disconnected)
        assertTrue(endpoints(activity).none { it.name == "Pixel-blocked" })
    }

    @Test
    fun ghostThatKeepsRejectingExpiresAfterFourAttempts() {
        val peer = Peer(accept = false).advertise()
        val activity = launchApp().get()
        // A peer that rejects every request is retried; by 16 s its single entry holds 4 attempts
        // and a failure detail.
        idle(16_000)
        val ghost = endpoints(activity).single()
        assertEquals(4, ghost.attempts)
        assertTrue(ghost.detail!!.startsWith("falhou"))
        idle(5_000)
        // Expired, then found afresh by the restarted discovery
        assertEquals(1, endpoints(activity).single().attempts)
        // The peer never accepted, so it never received an endpoint id.
        assertNull(peer.endpointId)
    }

    @Test
    @Config(instrumentedPackages = ["com.alsavo.nearby"]) // its System.currentTimeMillis() then follows idle()
    fun attemptStuckConnectingOver15SecondsIsReleased() {
        // A second client advertises with callbacks that ignore the initiated connection, so the
        // app's request is never accepted or rejected and stays in CONNECTING.
        val silent = Nearby.getConnectionsClient(app)
        silent.startAdvertising("Pixel-mute", NearbyRepository.SERVICE_ID, object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {}
            override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {}
            override fun onDisconnected(endpointId: String) {}
        }, AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        val activity = launchApp().get()
        idle(14_000)
        // Still connecting at 14 s; by 20 s the attempt has been released back to DISCOVERED with
        // a stuck-and-retrying detail, so the limit lies between those two times.
        assertEquals(EndpointState.CONNECTING, endpoints(activity).single().state)
        assertTrue(activity.texts.contains("conectando…"))
        idle(6_000)
        val ep = endpoints(activity).single()
        assertEquals(EndpointState.DISCOVERED, ep.state)
        assertEquals("travou conectando, tentando de novo…", ep.detail)
        assertNotNull(silent)
    }

    @Test
    fun newEndpointWithTheSameNameReplacesTheOldOne() {
        val old = Peer()
        val activity = launchWithPeer(old).get()
        // Another advertiser with the same name appears while the first is connected: the app
        // drops the old connection, connects the new one and keeps a single entry.
        val again = Peer(old.name).advertise()
        idle(500)
        assertTrue(old.disconnected)
        assertNotNull(again.endpointId)
        assertEquals(EndpointState.CONNECTED, endpoints(activity).single().state)
        assertFalse(again.disconnected)
    }
}
