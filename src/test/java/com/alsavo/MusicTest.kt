/*
 * Tests for music sharing, driven through the real activity against a fake peer. Turning on the
 * profile tab's toggle first sends the user to notification-listener settings when access is
 * missing. Once a fake media session is registered as playing, the app sends the peer its track
 * and an album-art message keyed by a hash of "title|artist". The other tests cover the receiving
 * side: a peer's track and cover are shown, with a cover fetched from the local search stub when
 * none arrives, and likes are sent and shown both ways.
 */
package com.alsavo

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import com.alsavo.profile.MusicListenerService
import com.alsavo.profile.ProfileRepository
import com.alsavo.stubs.MusicSearchServer
import com.alsavo.uwb.OobMessage
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MusicTest {
    private val shareSwitch = "Mostrar o que estou ouvindo"

    /**
     * Assumes the music switch is the first toggleable semantics node on the current screen. The
     * click action is invoked directly, so nothing needs to be laid out to be hit, and the 300 ms
     * idle lets the resulting work and messages settle.
     */
    private fun MainActivity.toggleMusic() {
        allSemanticsNodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
    }

    /**
     * A solid 300×300 bitmap is attached as album art so the sharing path has a cover to send
     * along with title and artist.
     */
    private fun metadata(title: String, artist: String) = MediaMetadata.Builder()
        .putString(MediaMetadata.METADATA_KEY_TITLE, title).putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
        .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) })
        .build()

    /**
     * This must match how the app keys album art. AlbumArt assertions and the cached file name
     * both compare against this hash of "title|artist".
     */
    private fun key(title: String, artist: String) = ProfileRepository.hash("$title|$artist".toByteArray())

    /**
     * Runs after every test so a search URL set by one test does not reach the next.
     */
    @After
    fun clearSearchUrl() { System.clearProperty("proximit.musicSearchUrl") }

    @Test
    fun sharingAsksForAccessThenSendsWhatIsPlaying() {
        val peer = Peer()
        val a = launchWithPeer(peer, nick = "Bia").get()
        a.tap("VOCÊ")
        // First toggle with no listener access: the preference still turns on, the listener
        // settings screen is opened and a hint is shown.
        a.toggleMusic()
        assertTrue(app.getSharedPreferences("proximit", 0).getBoolean("share_music", false))
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)
        assertTrue("permita o acesso a notificações na tela que abriu" in screenTexts(a))
        // The second toggle turns sharing off, which reaches the peer as a NowPlaying with both
        // fields null.
        a.toggleMusic()
        assertEquals(OobMessage.NowPlaying(null, null), peer.all<OobMessage.NowPlaying>().last())

        // Notification-listener access is granted by listing the app's listener component in the
        // secure setting that the system reads.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, MusicListenerService::class.java).flattenToString())
        // A controller that is playing, has a package name and carries metadata is what the app
        // must pick up through the MediaSessionManager.
        val player = MediaController(app, MediaSession(app, "player").sessionToken)
        shadowOf(player).setPackageName("com.spotify.music")
        shadowOf(player).setPlaybackState(PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1f).build())
        shadowOf(player).setMetadata(metadata("Aquarela", "Toquinho"))
        shadowOf(app.getSystemService(MediaSessionManager::class.java)).addController(player)
        // With access now granted, turning on sends title, artist and player package, plus one
        // AlbumArt under the track's key.
        a.toggleMusic()
        assertEquals(OobMessage.NowPlaying("Aquarela", "Toquinho", "com.spotify.music"), peer.all<OobMessage.NowPlaying>().last())
        assertEquals(key("Aquarela", "Toquinho"), peer.all<OobMessage.AlbumArt>().last().key)
        assertTrue("♪ Aquarela — Toquinho" in screenTexts(a))

        // Only the metadata changes here. The peer must see the new title within five seconds of
        // idling, with no further toggle.
        shadowOf(player).setMetadata(metadata("Garota de Ipanema", "Tom Jobim"))
        idle(5000)
        assertEquals("Garota de Ipanema", peer.all<OobMessage.NowPlaying>().last().title)
        // Clearing first shows that a ProfileRequest is answered with exactly one NowPlaying,
        // carrying the current track.
        peer.received.clear()
        peer.send(OobMessage.ProfileRequest)
        assertEquals(listOf("Garota de Ipanema"), peer.all<OobMessage.NowPlaying>().map { it.title })
        a.toggleMusic()
        assertEquals(OobMessage.NowPlaying(null, null), peer.all<OobMessage.NowPlaying>().last())
    }

    @Test
    fun peersTrackShowsWithItsCoverOrOneFoundBySearch() {
        // Points album-art lookups at the local stub for this test only; clearSearchUrl removes it
        // afterwards.
        System.setProperty("proximit.musicSearchUrl", MusicSearchServer().start())
        val peer = Peer()
        val a = launchWithPeer(peer, nick = "Bia").get()
        val ep = a.proximity.endpointOf(peer)
        peer.send(OobMessage.NowPlaying("Aquarela", "Toquinho", "com.spotify.music"))
        idle(300)
        assertTrue(screenTexts(a).toString(), "♪ Aquarela — Toquinho" in screenTexts(a))
        val cover = File("stubs/data/capa-laranja.png").readBytes()
        // Art whose key hashes a different artist must be ignored, so the profile's albumArt stays
        // null.
        peer.send(OobMessage.AlbumArt(key("Aquarela", "Outro"), cover))
        assertNull(a.proximity.peerProfiles.value[ep]!!.albumArt)
        peer.send(OobMessage.AlbumArt(key("Aquarela", "Toquinho"), cover))
        assertArrayEquals(cover, a.proximity.peerProfiles.value[ep]!!.albumArt!!.readBytes())

        a.openMap(peer, 20.0)
        a.tapOnMap(ep)
        assertTrue("Aquarela — Toquinho" in screenTexts(a))
        // This track arrives with no package and no art, so the app has to find a cover through
        // the search stub. The stub's catalog maps it to capa-azul.png.
        peer.send(OobMessage.NowPlaying("Garota de Ipanema", "Tom Jobim"))
        val found = File(app.filesDir, "albums/online-${key("Garota de Ipanema", "Tom Jobim")}.jpg")
        // The fetch runs off the main looper. The loop waits up to 100 rounds of 20 ms real sleep
        // plus 20 ms of idling before the file is read.
        repeat(100) { if (!found.exists()) { Thread.sleep(20); idle(20) } }
        assertArrayEquals(File("stubs/data/capa-azul.png").readBytes(), found.readBytes())
        assertTrue("Garota de Ipanema — Tom Jobim" in screenTexts(a))
    }

    @Test
    fun heartLikesThePeersTrackAndALikeReceivedIsShown() {
        val peer = Peer()
        // The peer is not matched, yet its track can still be liked.
        val a = mapWithPeer(peer, 20.0, matched = false)
        peer.send(OobMessage.NowPlaying("Aquarela", "Toquinho"))
        a.tapOnMap(a.proximity.endpointOf(peer))
        // One tap on the white heart sends exactly one LikeTrack and switches the icon to the red
        // heart.
        a.tap("🤍")
        assertEquals(1, peer.all<OobMessage.LikeTrack>().size)
        assertTrue("❤️" in screenTexts(a))
        // A LikeTrack from the peer is shown as a toast that names the peer by its nickname.
        peer.send(OobMessage.LikeTrack)
        idle(300)
        assertEquals("❤️ Bia curtiu sua música", ShadowToast.getTextOfLatestToast())
    }
}
