/*
 * Drives the settings, blocking, offline-map and theme features through the app's Compose UI under
 * Robolectric, checking both the screen and the saved preferences. The private helpers flatten the
 * unmerged semantics tree in pre-order, find nodes by exact text or content description, and climb
 * to the nearest clickable ancestor, whose OnClick action is invoked directly. Each tap then idles
 * the looper 300 ms so recomposition and effects settle before the next query.
 */
package com.alsavo

import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

/**
 * Searches the view tree depth-first from the decor view for the first Compose root; the !! fails
 * the test when no Compose view is attached.
 */
private fun MainActivity.nodes(): List<SemanticsNode> {
    fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return find(window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode.all()
}

/**
 * Text must equal one of the node's text entries exactly, while a content description matches when
 * any one of its entries equals text.
 */
private fun SemanticsNode.shows(text: String) = config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
    config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true

/**
 * Takes the first match in pre-order and throws when nothing on screen shows the text.
 */
private fun MainActivity.nodeWith(text: String) = nodes().first { it.shows(text) }

private fun MainActivity.clickableOf(text: String): SemanticsNode {
    var n: SemanticsNode? = nodeWith(text)
    // Labels are often children of the clickable row or button, so the walk climbs parents until
    // one carries OnClick; reaching the root without one makes the !! below throw.
    while (n != null && SemanticsActions.OnClick !in n.config) n = n.parent
    return n!!
}

/** Taps the clickable that shows [text] (or has it as content description). */
internal fun MainActivity.tapLabel(text: String) {
    clickableOf(text).config[SemanticsActions.OnClick].action!!.invoke()
    idle(300)
}

/** Flips the first switch laid out after the label [text]. */
internal fun MainActivity.toggleBeside(text: String) {
    // dropWhile keeps the label node and everything after it in pre-order, so the switch taken is
    // the first toggleable anywhere later in the tree, not necessarily a sibling.
    nodes().dropWhile { !it.shows(text) }.first { SemanticsProperties.ToggleableState in it.config }
        .config[SemanticsActions.OnClick].action!!.invoke()
    idle(300)
}

/**
 * Reads Selected on the clickable ancestor rather than on the text node; a missing property counts
 * as not selected.
 */
internal fun MainActivity.isSelected(text: String) = clickableOf(text).config.getOrNull(SemanticsProperties.Selected) == true

/**
 * A getter, so each read reopens the app's "proximit" preferences file in private mode and sees
 * the latest committed values.
 */
private val prefs get() = app.getSharedPreferences("proximit", 0)

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    @Test
    fun job19_configScreenShowsStatusAndSavesSwitches() {
        val peer = Peer()
        val a = launchWithPeer(peer).get()
        a.tapLabel("⚙️")
        val texts = screenTexts(a)
        // The config screen lists our own advertised name, the radio and GPS status, the
        // capability rows and the version line.
        listOf(a.proximity.localName, "rádios: anunciando + buscando", "Aguardando GPS…", "UWB", "GNSS", "Proximit v1.0")
            .forEach { assertTrue(it, it in texts) }
        a.toggleBeside("Avisar em segundo plano")
        a.toggleBeside("Modo desenvolvedor")
        // Both switches persist at once, under bg_alert and dev_mode.
        assertTrue(prefs.getBoolean("bg_alert", false) && prefs.getBoolean("dev_mode", false))
        // With developer mode on, the connected peer counts as unlocked although no wave was
        // exchanged, and back on the radar the wave hint is gone.
        assertTrue(a.proximity.isUnlocked(a.proximity.endpointOf(peer)))
        a.tapLabel("Voltar")
        assertTrue("RADAR" in screenTexts(a))
        assertFalse("👋 acene para ver a distância exata" in screenTexts(a))
    }

    @Test
    fun job20_blockedPeerStaysOutUntilUnblocked() {
        val peer = Peer()
        val a = mapWithPeer(peer, 30.0, matched = false)
        val id = a.proximity.endpointOf(peer)
        // The peer is unmatched at 30 m; tapping its map point opens its sheet, where blocking
        // disconnects it and removes its feature from the people source.
        a.tapOnMap(id)
        a.tapLabel("bloquear")
        assertTrue(peer.disconnected)
        assertTrue(a.people().none { it.getStringProperty("id") == id })
        // Restarting advertising makes the peer discoverable again, yet after 11 s it must neither
        // connect nor be listed.
        peer.client.stopAdvertising(); peer.advertise()
        idle(11_000)
        assertNull(peer.endpointId)
        assertTrue(a.proximity.nearby.endpoints.value.isEmpty())
        a.tapLabel("⚙️")
        // The blocked name appears on the config screen, and unblocking it lets the next
        // advertisement connect within a second.
        assertTrue(peer.name in screenTexts(a))
        a.tapLabel("Desbloquear")
        peer.client.stopAdvertising(); peer.advertise()
        idle(1000)
        assertNotNull(peer.endpointId)
    }

    @Test
    fun job23_offlineMapDownloadsAroundTheFix() {
        val a = launchApp().get()
        a.tapLabel("⚙️")
        // Before any location arrives, the download button shows the GPS wait text and is
        // disabled.
        assertTrue(SemanticsProperties.Disabled in a.clickableOf("Aguardando GPS…").config)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -23.55; longitude = -46.63; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // A GPS location with current time stamps enables the button, which then reads "Baixar
        // área atual".
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        idle(300)
        a.tapLabel("Baixar área atual")
        // showedToast matches any toast shown during the test, so the start message may come
        // first; the success message must be the latest.
        assertTrue(ShadowToast.showedToast("Baixando mapa da área…"))
        assertEquals("Mapa da área salvo para uso offline ✓", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun job24_themeChoiceIsSavedAndUsedAtNextStart() {
        val first = launchApp().get()
        // With no saved theme, the light option starts selected.
        first.tapLabel("VOCÊ")
        assertTrue(first.isSelected("Claro"))
        first.tapLabel("Escuro")
        assertEquals("dark", prefs.getString("theme_mode", null))
        // A second activity in the same test reads the stored "dark" choice at start, because
        // preferences persist within a test.
        val next = launchApp().get()
        next.tapLabel("VOCÊ")
        assertTrue(next.isSelected("Escuro"))
        assertFalse(next.isSelected("Claro"))
    }
}
