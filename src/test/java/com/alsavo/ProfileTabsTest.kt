/*
 * Tests for the Órbitas list, the profile tab's nickname and photo, nickname trimming, the avatar
 * cache and EncounterLog's one-line record. It also defines allSemanticsNodes, which other tests
 * use to find toggles and content descriptions. EncounterLog stores one
 * "count|waves|lastSeen|name" string per peer in the "encounters" preferences, which these tests
 * both seed and read back.
 */
package com.alsavo

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.alsavo.profile.EncounterLog
import com.alsavo.profile.ProfileRepository
import com.alsavo.uwb.OobMessage
import java.io.File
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

/** Every node of the activity's Compose semantics, unmerged. */
fun MainActivity.allSemanticsNodes(): List<SemanticsNode> {
    // Takes the first Compose root found depth-first under the decor view. If there is none, the
    // !! below throws.
    fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    // Pre-order traversal: each parent comes before its children, which keeps layout order.
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    return all(root(window.decorView)!!.semanticsOwner.unmergedRootSemanticsNode)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ProfileTabsTest {
    private val encounters get() = app.getSharedPreferences("encounters", 0)

    @Test
    fun orbitsListEveryoneMetNewestFirst() {
        // Seeds an older peer with 2 crossings, 0 waves, last seen three hours ago, and a name.
        encounters.edit().putString("Moto-g-0001", "2|0|${System.currentTimeMillis() - 3 * 3_600_000}|Ana").commit()
        val peer = Peer()
        val a = launchWithPeer(peer, nick = "Bia").get()
        // The peer's wave followed by ours records a matched wave for the new peer.
        peer.send(OobMessage.Wave)
        a.proximity.wave(a.proximity.endpointOf(peer))
        a.tap("ÓRBITAS")
        val texts = screenTexts(a)
        // The newest entry comes first with a wave count and a nearby marker. The seeded entry,
        // which has 0 waves, shows no wave text. The slice ignores screen text outside the list.
        assertEquals(listOf("Órbitas", "Bia", "✕ cruzou com você 1× · 👋 1 acenos", "visto agora há pouco", "● por perto agora",
            "Ana", "✕ cruzou com você 2×", "visto há 3 h"), texts.subList(texts.indexOf("Órbitas"), texts.indexOf("visto há 3 h") + 1))
    }

    @Test
    fun profileTakesNicknameAndPhoto() {
        val a = launchApp().get()
        val profile = a.proximity.profile
        a.tap("VOCÊ")
        // Surrounding spaces are typed on purpose; the stored nickname must be trimmed.
        a.type("  Bia Souza  ")
        assertEquals("Bia Souza", profile.nickname.value)
        val picked = File(app.cacheDir, "picked.png")
        // 400×300 red with a blue band at x 50..350. A centered 300×300 square crop keeps only
        // blue, so the left edge of the result must be blue.
        val bmp = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.RED)
            Canvas(this).apply { clipRect(50, 0, 350, 300); drawColor(Color.BLUE) }
        }
        picked.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        a.tap("Escolher foto")
        // The photo picker is answered by hand, with a file URI pointing at the bitmap saved
        // above.
        val pick = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // Processing is asynchronous; waits up to 100 rounds for avatarVersion to leave 0, then
        // idles once more for the UI.
        repeat(100) { if (profile.avatarVersion.value == 0) { Thread.sleep(20); idle(20) } }
        idle(300)
        val bytes = profile.ownAvatarFile.readBytes()
        val avatar = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // Output must be 256×256 and at most 20,000 bytes. The pixel at x=1 is blue, so the red
        // side bands were cropped away rather than squeezed in.
        assertEquals(256 to 256, avatar.width to avatar.height)
        assertTrue(bytes.size <= 20_000)
        assertTrue(Color.red(avatar.getPixel(1, 128)) < 40 && Color.blue(avatar.getPixel(1, 128)) > 200)
        assertEquals(ProfileRepository.hash(bytes), profile.ownAvatarHash())
        assertTrue(a.allSemanticsNodes().any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("sua foto") })
    }

    @Test
    fun nicknameIsTrimmedBeforeTheCutAndABlankOneIsForgotten() {
        val repo = ProfileRepository(app)
        // The 26 characters trim to 25 and are then cut to 24, leaving only x. Cutting before
        // trimming would keep spaces.
        repo.setNickname("  " + "x".repeat(24) + "y ")
        assertEquals("x".repeat(24), repo.nickname.value)
        repo.setNickname("  Ana ")
        // A fresh repository reads the value back, which shows it was persisted.
        assertEquals("Ana", ProfileRepository(app).nickname.value)
        // A blank nickname clears both the in-memory value and the stored one.
        repo.setNickname("   ")
        assertNull(repo.nickname.value)
        assertNull(ProfileRepository(app).nickname.value)
    }

    @Test
    fun receivedAvatarIsCachedOnlyUnderTheHashOfItsBytes() {
        val repo = ProfileRepository(app)
        // Pins the output of hash for "abc", so a change to the hash function fails here first.
        assertEquals("ba7816bf8f01cfea", ProfileRepository.hash("abc".toByteArray()))
        val bytes = "foto".toByteArray()
        // Bytes offered under a hash that is not their own are refused (null) and never cached.
        assertNull(repo.saveCachedAvatar("ba7816bf8f01cfea", bytes))
        assertNull(repo.cachedAvatar("ba7816bf8f01cfea"))
        val hash = ProfileRepository.hash(bytes)
        repo.saveCachedAvatar(hash, bytes)
        assertArrayEquals(bytes, repo.cachedAvatar(hash)!!.readBytes())
    }

    @Test
    fun encounterLogKeepsCountsTimeAndNameInOneLine() {
        val log = EncounterLog(app)
        val before = System.currentTimeMillis()
        // The second encounter omits the name, yet the first one's name survives and the count
        // reaches 2.
        log.recordEncounter("P-1", "Ana")
        log.recordEncounter("P-1")
        log.recordWaveMatched("P-1")
        val (count, waves, seen, name) = encounters.getString("P-1", null)!!.split('|')
        assertEquals(listOf("2", "1", "Ana"), listOf(count, waves, name))
        assertTrue(seen.toLong() in before..System.currentTimeMillis())
        // A short sleep gives P-3 a later timestamp than P-1, so the newest-first order is
        // certain.
        Thread.sleep(5)
        log.recordEncounter("P-3")
        // No name leaves an empty last field, which reads back as a null displayName.
        assertTrue(encounters.getString("P-3", null)!!.endsWith("|"))
        assertNull(log.get("P-3").displayName)
        // A malformed record reads as a default Entry and sorts last. A non-string key is left out
        // of all().
        encounters.edit().putString("P-2", "x|y").putInt("other", 3).commit()
        assertEquals(EncounterLog.Entry(), log.get("P-2"))
        assertEquals(listOf("P-3", "P-1", "P-2"), log.all().map { it.first })
    }
}
