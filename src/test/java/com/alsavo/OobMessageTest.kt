/*
 * Checks OobMessage's wire format by encoding and decoding. Every plain message type must come
 * back equal to itself. Messages that carry bytes must keep their bytes exactly. Blank or missing
 * optional fields fall back to null or defaults. Malformed, untyped or unknown payloads decode to
 * null instead of throwing.
 */
package com.alsavo

import com.alsavo.uwb.OobMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OobMessageTest {
    /**
     * Round-trips a message through encode and decode. The cast only serves the compiler; equality
     * checks at the call site catch a wrong result.
     */
    private fun <T : OobMessage> T.again(): T = @Suppress("UNCHECKED_CAST") (OobMessage.decode(encode()) as T)
    private fun decode(json: String) = OobMessage.decode(json.toByteArray())

    @Test
    fun plainMessagesSurviveTheWire() {
        // Comparing with equals covers every field. The inputs include escaped quotes, a newline,
        // an emoji, negative coordinates, fractional floats and both full and defaulted Hello and
        // NowPlaying forms.
        listOf(
            OobMessage.Hello("Pixel-7-beef", true, "Bia ✨", "0123456789abcdef", "off"),
            OobMessage.Hello("Pixel-7-beef", false),
            OobMessage.Chat("olá, \"tudo\" bem?\n👋"),
            OobMessage.Wave, OobMessage.ProfileRequest, OobMessage.LikeTrack,
            OobMessage.MotionSig(listOf(0.5f, 1.25f, 0f)),
            OobMessage.AvatarRequest("0123456789abcdef"),
            OobMessage.LocationShare(-23.5505, -46.6333, 4.5f),
            OobMessage.NowPlaying("Águas de Março", "Elis", "com.spotify.music"),
            OobMessage.NowPlaying(null, null),
        ).forEach { assertEquals(it, it.again()) }
    }

    @Test
    fun byteCarryingMessagesSurviveTheWire() {
        // 300 bytes, with (it * 7) wrapping through every sign. Array fields are compared with
        // contentEquals, field by field, because arrays compare by identity in equals.
        val bytes = ByteArray(300) { (it * 7).toByte() }
        val avatar = OobMessage.AvatarData("abc", bytes).again()
        assertEquals("abc", avatar.hash)
        assertTrue(avatar.bytes.contentEquals(bytes))
        val art = OobMessage.AlbumArt("key", bytes).again()
        assertEquals("key", art.key)
        assertTrue(art.bytes.contentEquals(bytes))
        // Argument order is controller address, channel, preamble index, session id, session key,
        // as the assertions below read them back.
        val config = OobMessage.UwbConfig(byteArrayOf(1, 2), 9, 11, 1234, byteArrayOf(3, 4, 5, 6, 7, 8, 9, 10)).again()
        assertEquals(listOf(9, 11, 1234), listOf(config.channel, config.preambleIndex, config.sessionId))
        assertTrue(config.controllerAddress.contentEquals(byteArrayOf(1, 2)))
        assertTrue(config.sessionKey.contentEquals(byteArrayOf(3, 4, 5, 6, 7, 8, 9, 10)))
        assertTrue(OobMessage.UwbPeerAddress(byteArrayOf(7, 8)).again().address.contentEquals(byteArrayOf(7, 8)))
    }

    @Test
    fun blankOrMissingOptionalFieldsFallBack() {
        // Blank nick and empty avatarHash become null, and an empty chat value falls back to
        // "wave". A Hello carrying only name and uwb equals the two-argument constructor's
        // defaults.
        assertEquals(OobMessage.Hello("x", false, null, null, "wave"),
            decode("""{"type":"hello","name":"x","uwb":false,"nick":" ","avatarHash":"","chat":""}"""))
        assertEquals(OobMessage.Hello("x", true), decode("""{"type":"hello","name":"x","uwb":true}"""))
        // Blank title and artist both become null after a round trip.
        assertEquals(OobMessage.NowPlaying(null, null), OobMessage.NowPlaying("", " ").again())
    }

    @Test
    fun brokenOrUnknownPayloadsDecodeToNull() {
        // Cases in order: not JSON, empty input, a JSON array, no type, an unknown type, hello
        // without name, a non-boolean uwb, msg without text, a non-numeric lon, "A" as data (not
        // valid base64), mot with a string for v, and uwb_config without a session key. Each input
        // doubles as the failure message.
        listOf(
            "not json", "", "[1,2]", """{"text":"sem tipo"}""", """{"type":"dance"}""",
            """{"type":"hello","uwb":true}""", """{"type":"hello","name":"x","uwb":"talvez"}""",
            """{"type":"msg"}""", """{"type":"loc","lat":1.0,"lon":"leste","acc":3}""",
            """{"type":"ava","hash":"h","data":"A"}""", """{"type":"mot","v":"1,2"}""",
            """{"type":"uwb_config","address":"AQI=","channel":9,"preambleIndex":11,"sessionId":1}""",
        ).forEach { assertNull(it, decode(it)) }
        // Raw bytes that do not form JSON text also yield null rather than an exception.
        assertNull(OobMessage.decode(byteArrayOf(0xC3.toByte(), 0x28)))
    }
}
