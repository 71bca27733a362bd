/*
 * Defines the out-of-band messages peers exchange, and converts each one to a UTF-8 JSON byte
 * array and back. encode() writes a "type" tag plus fields for that kind of message, with binary
 * payloads stored as single-line Base64. The companion's decode() reads the tag and rebuilds the
 * matching subclass. Optional text fields are left out when null on send, and are read back as
 * null when missing or blank. decode() returns null for an unknown tag or any parse failure
 * instead of throwing.
 */
package com.alsavo.uwb

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Out-of-band messages exchanged between peers, encoded as JSON.
 */
sealed class OobMessage {

    /** Remote name, UWB capability and optional profile metadata (nickname, avatar hash, chat policy). */
    data class Hello(
        val name: String,
        val hasUwb: Boolean,
        val nick: String? = null,
        val avatarHash: String? = null,
        /** Chat policy; defaults to "wave". */
        val chatPolicy: String = "wave",
    ) : OobMessage()

    /**
     * Plain chat text, tagged "msg" on the wire.
     */
    data class Chat(val text: String) : OobMessage()

    /** Wave gesture. */
    object Wave : OobMessage()

    /** Motion signature values. */
    data class MotionSig(val values: List<Float>) : OobMessage()

    /** Asks the peer for the avatar with the given hash. */
    data class AvatarRequest(val hash: String) : OobMessage()
    /**
     * Reply to AvatarRequest carrying the image bytes for the given hash, tagged "ava" with the
     * bytes in "data".
     */
    data class AvatarData(val hash: String, val bytes: ByteArray) : OobMessage()

    /** Overlays, sent as plain JSON. */
    data class LocationShare(val latitude: Double, val longitude: Double, val accuracyMeters: Float) : OobMessage()
    /**
     * Each of the three fields is dropped from the JSON when null, so an instance with all nulls
     * encodes to just the "np" tag and decodes back to all nulls.
     */
    data class NowPlaying(val title: String?, val artist: String?, val sourcePackage: String? = null) : OobMessage()
    /**
     * Tagged "art"; the key travels as text and the bytes as Base64 in "data".
     */
    data class AlbumArt(val key: String, val bytes: ByteArray) : OobMessage()

    /** Profile request. */
    object ProfileRequest : OobMessage()

    /** Like for the peer's NowPlaying track. */
    object LikeTrack : OobMessage()

    /** UWB session parameters sent by the controller to the controlee. */
    data class UwbConfig(
        val controllerAddress: ByteArray,
        val channel: Int,
        val preambleIndex: Int,
        val sessionId: Int,
        val sessionKey: ByteArray,
    ) : OobMessage()

    /** UWB address of the controlee. Counterpart of [UwbConfig]. */
    data class UwbPeerAddress(val address: ByteArray) : OobMessage()

    /**
     * Builds one JSONObject whose "type" key selects the branch in decode, so every tag written
     * here must match a case there.
     */
    fun encode(): ByteArray {
        val json = JSONObject()
        when (this) {
            is Hello -> {
                json.put("type", "hello")
                // decode reads name and uwb with getString/getBoolean, so a hello without them
                // fails to parse and yields null.
                json.put("name", name); json.put("uwb", hasUwb)
                // The chat policy is always written, unlike nick and avatarHash. On decode a
                // missing or blank "chat" falls back to "wave", for example "chat":"" becomes
                // "wave".
                json.put("chat", chatPolicy)
                nick?.let { json.put("nick", it) }
                avatarHash?.let { json.put("avatarHash", it) }
            }
            is Chat -> { json.put("type", "msg"); json.put("text", text) }
            is Wave -> json.put("type", "wave")
            is MotionSig -> { json.put("type", "mot"); json.put("v", JSONArray(values.map { it.toDouble() })) }
            is AvatarRequest -> { json.put("type", "ava_req"); json.put("hash", hash) }
            is ProfileRequest -> json.put("type", "preq")
            is LikeTrack -> json.put("type", "like")
            is AvatarData -> {
                json.put("type", "ava")
                json.put("hash", hash)
                // NO_WRAP keeps the Base64 free of line breaks, and decode uses the same flag to
                // read it back.
                json.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
            is LocationShare -> {
                json.put("type", "loc")
                json.put("lat", latitude)
                json.put("lon", longitude)
                // The Float accuracy is stored as a JSON number and narrowed back to Float on
                // decode, so 5.0f round-trips as 5.0f.
                json.put("acc", accuracyMeters)
            }
            is NowPlaying -> {
                json.put("type", "np")
                title?.let { json.put("title", it) }
                artist?.let { json.put("artist", it) }
                sourcePackage?.let { json.put("pkg", it) }
            }
            is AlbumArt -> {
                json.put("type", "art")
                json.put("key", key)
                json.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
            }
            is UwbConfig -> {
                json.put("type", "uwb_config")
                json.put("address", Base64.encodeToString(controllerAddress, Base64.NO_WRAP))
                json.put("channel", channel)
                json.put("preambleIndex", preambleIndex)
                json.put("sessionId", sessionId)
                // The key bytes are Base64-encoded the same way as the address, and decode
                // reverses them with the same flag.
                json.put("sessionKey", Base64.encodeToString(sessionKey, Base64.NO_WRAP))
            }
            is UwbPeerAddress -> {
                json.put("type", "uwb_peer")
                json.put("address", Base64.encodeToString(address, Base64.NO_WRAP))
            }
        }
        /**
         * JSONObject.toString gives compact JSON, and the text is sent as UTF-8 to match the
         * charset used in decode.
         */
        return json.toString().toByteArray(Charsets.UTF_8)
    }

    companion object {
        /**
         * Inverse of encode, returning null instead of throwing on any bad input.
         */
        fun decode(bytes: ByteArray): OobMessage? = try {
            // Bytes that are not a JSON object throw here, and the catch below turns that into
            // null.
            val json = JSONObject(String(bytes, Charsets.UTF_8))
            // A missing "type" throws and so yields null, while an unknown type reaches the else
            // branch and also yields null.
            when (json.getString("type")) {
                "hello" -> Hello(
                    json.getString("name"), json.getBoolean("uwb"),
                    nick = json.optString("nick").takeIf { it.isNotBlank() },
                    avatarHash = json.optString("avatarHash").takeIf { it.isNotBlank() },
                    chatPolicy = json.optString("chat").ifBlank { "wave" },
                )
                "msg" -> Chat(json.getString("text"))
                "wave" -> Wave
                "mot" -> MotionSig(json.getJSONArray("v").let { a -> (0 until a.length()).map { a.getDouble(it).toFloat() } })
                "ava_req" -> AvatarRequest(json.getString("hash"))
                "ava" -> AvatarData(json.getString("hash"), Base64.decode(json.getString("data"), Base64.NO_WRAP))
                "loc" -> LocationShare(json.getDouble("lat"), json.getDouble("lon"), json.getDouble("acc").toFloat())
                "np" -> NowPlaying(
                    title = json.optString("title").takeIf { it.isNotBlank() },
                    artist = json.optString("artist").takeIf { it.isNotBlank() },
                    sourcePackage = json.optString("pkg").takeIf { it.isNotBlank() },
                )
                "art" -> AlbumArt(json.getString("key"), Base64.decode(json.getString("data"), Base64.NO_WRAP))
                "preq" -> ProfileRequest
                "like" -> LikeTrack
                "uwb_config" -> UwbConfig(
                    controllerAddress = Base64.decode(json.getString("address"), Base64.NO_WRAP),
                    channel = json.getInt("channel"),
                    preambleIndex = json.getInt("preambleIndex"),
                    sessionId = json.getInt("sessionId"),
                    sessionKey = Base64.decode(json.getString("sessionKey"), Base64.NO_WRAP),
                )
                "uwb_peer" -> UwbPeerAddress(Base64.decode(json.getString("address"), Base64.NO_WRAP))
                else -> null
            }
        } catch (e: Exception) {
            // This also catches missing required keys and malformed Base64, so callers see a null
            // for every kind of failure.
            null
        }
    }
}
