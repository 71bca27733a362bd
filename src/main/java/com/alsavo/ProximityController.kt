/*
 * Sits between a Nearby Connections layer and the app's screens, turning each connected peer's
 * decoded OobMessage traffic into observable per-endpoint state: profiles, now-playing tracks,
 * locations, wave status and chat threads. Each connect makes us send a Hello. The peer's Hello
 * fills peerNames and peerTechNames, which later handlers use to label chats, log encounters and
 * apply blocks, and a disconnect clears that endpoint's maps and flows. Collectors started in init
 * push our own track, location and motion state out to every connected peer. Chat in either
 * direction is gated by a policy string ("open", "wave", or anything else meaning closed) together
 * with a mutual wave or dev mode.
 */
package com.alsavo

import android.content.Context
import android.content.SharedPreferences
import com.alsavo.location.LocationTracker
import com.alsavo.nearby.DeviceIdentity
import com.alsavo.nearby.MotionCorrelator
import com.alsavo.nearby.NearbyRepository
import com.alsavo.profile.BlockList
import com.alsavo.profile.EncounterLog
import com.alsavo.profile.NowPlayingTracker
import com.alsavo.profile.ProfileRepository
import com.alsavo.uwb.OobMessage
import com.alsavo.uwb.UwbRangingManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Orchestrates the discovery flow:
 *  1. NearbyRepository brings up Nearby Connections and reports peers.
 *  2. On connect, we exchange a OobMessage.Hello.
 *  3. A UwbRangingManager runs on top of the same connection, using the
 *     UWB support each side advertises in its Hello.
 */
class ProximityController(
    context: Context,
    private val scope: CoroutineScope,
    private val locationTracker: LocationTracker,
) {

    /**
     * Sent as our technical name in every Hello; a peer Hello carrying this same name is treated
     * as ourselves and disconnected.
     */
    val localName: String = DeviceIdentity.localName(context)
    val profile = ProfileRepository(context)
    val encounterLog = EncounterLog(context)
    val nowPlayingTracker = NowPlayingTracker(context)
    val blockList = BlockList(context)
    /**
     * Holds the music-sharing, dev-mode and chat-policy settings under the keys declared in the
     * companion object.
     */
    private val appPrefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("proximit", Context.MODE_PRIVATE)

    val nearby = NearbyRepository(context, localName, scope)

    /**
     * The lambda lets the ranging manager send its own OobMessages over the same Nearby
     * connection, encoded like every other message.
     */
    val uwb = UwbRangingManager(context, scope) { endpointId, message ->
        nearby.sendBytes(endpointId, message.encode())
    }

    /** Conversas ativas, chaveadas pelo nome técnico do peer */
    private val _threads = MutableStateFlow<Map<String, ChatThread>>(emptyMap())
    /**
     * Threads are keyed by the tech name from Hello, not by endpointId, so Disconnected leaves
     * them alone, and a peer that reconnects under a new endpoint with the same name lands in its
     * old thread.
     */
    val threads: StateFlow<Map<String, ChatThread>> = _threads.asStateFlow()
    /**
     * Correlaciona assinaturas de movimento com os peers conectados; a nossa
     * assinatura é enviada a todos eles.
     */
    val motion = MotionCorrelator(context, scope) { values ->
        nearby.sendToAllConnected(OobMessage.MotionSig(values).encode())
    }

    /** Última localização conhecida de cada peer, chaveada por endpointId. */
    internal val _peerLocations = MutableStateFlow<Map<String, PeerLocation>>(emptyMap())
    val peerLocations: StateFlow<Map<String, PeerLocation>> = _peerLocations.asStateFlow()

    /** Perfil conhecido de cada peer, chaveado por identificador de endpoint. */
    internal val _peerProfiles = MutableStateFlow<Map<String, PeerProfile>>(emptyMap())
    /**
     * Entries are created only by a Hello; NowPlaying, AvatarData and AlbumArt for an endpoint
     * that has not sent one are ignored.
     */
    val peerProfiles: StateFlow<Map<String, PeerProfile>> = _peerProfiles.asStateFlow()
    /** Último estado de wave conhecido para cada peer, chaveado por identificador de endpoint. */
    internal val _waves = MutableStateFlow<Map<String, WaveState>>(emptyMap())
    /**
     * Removed per endpoint on Disconnected, so a reconnecting peer starts again from no wave
     * state.
     */
    val waves: StateFlow<Map<String, WaveState>> = _waves.asStateFlow()

    /**
     * Seeded from prefs so dev mode survives restarts; setDevMode keeps the pref and the flow in
     * step.
     */
    private val _devMode = MutableStateFlow(appPrefs.getBoolean(PREF_DEV_MODE, false))
    val devMode: StateFlow<Boolean> = _devMode.asStateFlow()
    /**
     * Filled from Hello as nick, falling back to tech name; before any Hello, labels fall back to
     * the raw endpointId.
     */
    internal val peerNames = mutableMapOf<String, String>()  // endpointId → nick or techName
    /** Maps nearby endpointId → stable peer tech name from Hello */
    private val peerTechNames = mutableMapOf<String, String>() // endpointId → techName

    /**
     * Emite o nome de exibição de cada peer que acabou de curtir nossa faixa atual.
     */
    private val _likeReceived = MutableSharedFlow<String>(extraBufferCapacity = 4)
    /**
     * The extra buffer lets up to four names queue for slow collectors before emit suspends; names
     * emitted while nothing collects are not kept.
     */
    val likeReceived: SharedFlow<String> = _likeReceived.asSharedFlow()

    fun canMessage(endpointId: String): Boolean {
        // Reads the peer's advertised policy, not ours; a peer with no profile yet counts as
        // "wave". Example: peer policy "wave", our wave SENT, dev mode off gives false, and true
        // once MATCHED. Any policy other than "open" or "wave" gives false.
        val peerPolicy = _peerProfiles.value[endpointId]?.chatPolicy ?: "wave"
        return when (peerPolicy) {
            "open" -> true
            "wave" -> _waves.value[endpointId] == WaveState.MATCHED || _devMode.value
            else -> false
        }
    }

    fun sendChatTo(endpointId: String, text: String) {
        if (text.isBlank()) return
        if (!canMessage(endpointId)) return
        nearby.sendBytes(endpointId, OobMessage.Chat(text).encode())
        val techName = peerTechNames[endpointId] ?: endpointId
        val displayName = peerNames[endpointId] ?: endpointId
        // The local copy is filed under the peer's tech name, or the endpointId before a Hello. It
        // is labelled with our nickname or localName and does not raise unread.
        appendMessage(techName, displayName, ChatMessage(profile.nickname.value ?: localName, text, isLocal = true), incrementUnread = false)
    }

    /**
     * Reverse lookup over the endpoint-to-name map; returns null when no connected endpoint has
     * sent that name.
     */
    fun endpointFor(techName: String): String? =
        peerTechNames.entries.firstOrNull { it.value == techName }?.key


    init {
        // Lets the Nearby layer consult the block list by name.
        nearby.isBlockedName = { name -> blockList.isBlocked(name) }
        scope.launch {
            nearby.events.collect { event ->
                when (event) {
                    is NearbyRepository.Event.Connected -> {
                        sendHello(event.endpointId)
                        scope.launch {
                            // Only the Hello handler creates profiles here, and it sets complete,
                            // so this check fires when no Hello has arrived within four seconds of
                            // a still-live connection.
                            delay(4000)
                            val state = nearby.endpoints.value[event.endpointId]?.state
                            if (state == NearbyRepository.EndpointState.CONNECTED) {
                                val profile = _peerProfiles.value[event.endpointId]
                                if (profile?.complete != true) {
                                    nearby.sendBytes(
                                        event.endpointId,
                                        OobMessage.ProfileRequest.encode(),
                                    )
                                }
                            }
                        }
                    }
                    is NearbyRepository.Event.Disconnected -> {
                        // Drops every per-endpoint map and flow, but chat threads and encounter
                        // log entries stay.
                        peerNames.remove(event.endpointId)
                        peerTechNames.remove(event.endpointId)
                        uwb.onPeerDisconnected(event.endpointId)
                        motion.onPeerGone(event.endpointId)
                        _peerLocations.update { it - event.endpointId }
                        _peerProfiles.update { it - event.endpointId }
                        _waves.update { it - event.endpointId }
                    }
                    is NearbyRepository.Event.PayloadReceived -> {
                        // Payloads that decode to null are ignored.
                        OobMessage.decode(event.bytes)?.let {
                            onOobMessage(event.endpointId, it)
                        }
                    }
                }
            }
        }

        // Reenviar "agora tocando" a todos os peers conectados sempre que a
        // faixa mudar, se o compartilhamento de música estiver ativo.
        scope.launch {
            // Every track change is broadcast, and a null track goes out as NowPlaying with null
            // fields, which receivers turn into a null track line. Art follows only when bytes
            // exist, keyed by trackKey so receivers can match it to the title and artist.
            nowPlayingTracker.track.collect { playing ->
                if (!musicSharingEnabled()) return@collect
                nearby.sendToAllConnected(
                    OobMessage.NowPlaying(playing?.title, playing?.artist, playing?.sourcePackage).encode()
                )
                if (playing?.artBytes != null) {
                    nearby.sendToAllConnected(
                        OobMessage.AlbumArt(trackKey(playing.title, playing.artist), playing.artBytes).encode()
                    )
                }
            }
        }

        // Gate the motion correlator on there actually being someone to correlate
        // with.
        scope.launch {
            // Each endpoints emission re-evaluates the gate: motion runs while at least one
            // endpoint is CONNECTED.
            nearby.endpoints.collect { eps ->
                if (eps.values.any { it.state == NearbyRepository.EndpointState.CONNECTED }) motion.start()
                else motion.stop()
            }
        }

        scope.launch {
            // Local to this coroutine. Starting at 0 means the first fix is always sent. Example:
            // fixes at 0 s, 1.5 s and 3.2 s send the first and the third; fixes with no location
            // neither send nor reset the timer.
            var lastSentMs = 0L
            locationTracker.state.collect { gps ->
                val loc = gps.location ?: return@collect
                val now = System.currentTimeMillis()
                if (now - lastSentMs < LOCATION_SHARE_INTERVAL_MS) return@collect
                lastSentMs = now
                nearby.sendToAllConnected(
                    OobMessage.LocationShare(loc.latitude, loc.longitude, loc.accuracy).encode(),
                )
            }
        }
    }


    /**
     * Sender and receiver both build the key this way, so album art can be matched to a track.
     * Example: ("Song", null) hashes "Song|".
     */
    private fun trackKey(title: String?, artist: String?) =
        ProfileRepository.hash(("$title|${artist ?: ""}").toByteArray(Charsets.UTF_8))

    /**
     * Besides identity, UWB flag, nickname, avatar hash and our chat policy, the current track and
     * its art follow when sharing is on, so a new peer need not wait for the next track change.
     */
    private fun sendHello(endpointId: String) {
        nearby.sendBytes(
            endpointId,
            OobMessage.Hello(
                localName,
                uwb.isUwbSupported,
                profile.nickname.value,
                profile.ownAvatarHash(),
                chatPolicy(),
            ).encode()
        )
        if (musicSharingEnabled()) {
            val t = nowPlayingTracker.track.value
            if (t != null) {
                nearby.sendBytes(endpointId, OobMessage.NowPlaying(t.title, t.artist, t.sourcePackage).encode())
                if (t.artBytes != null)
                    nearby.sendBytes(endpointId, OobMessage.AlbumArt(trackKey(t.title, t.artist), t.artBytes).encode())
            }
        }
    }


    private fun onOobMessage(endpointId: String, message: OobMessage) {
        when (message) {
            is OobMessage.Hello -> {
                // Self and blocked names are disconnected before any state is recorded.
                if (message.name == localName) { nearby.disconnect(endpointId); return }
                if (blockList.isBlocked(message.name)) { nearby.disconnect(endpointId); return }
                peerNames[endpointId] = message.nick ?: message.name
                // put returns the previous value, so an encounter is logged only on this
                // endpoint's first Hello; repeat Hellos (ProfileRequest replies, policy changes)
                // add no entries.
                if (peerTechNames.put(endpointId, message.name) == null) {
                    encounterLog.recordEncounter(message.name, message.nick)
                }
                val cached = message.avatarHash?.let { profile.cachedAvatar(it) }
                // Rebuilt on each Hello. Only the previous track line and source package are kept;
                // title, artist and album art become null, and the avatar is whatever the cache
                // holds for the new hash.
                _peerProfiles.update {
                    val prev = it[endpointId]
                    it + (endpointId to PeerProfile(
                        message.nick ?: message.name, cached,
                        prev?.track, null, null, prev?.trackSourcePackage,
                        null, message.chatPolicy, complete = true,
                    ))
                }
                // A hash the cache doesn't know triggers a request; the AvatarData reply fills the
                // profile in.
                if (message.avatarHash != null && cached == null) {
                    nearby.sendBytes(endpointId, OobMessage.AvatarRequest(message.avatarHash).encode())
                }
                // UWB setup begins only once the peer's name and UWB flag are known.
                uwb.onPeerHello(endpointId, localName, message.name, message.hasUwb)
            }
            is OobMessage.AvatarRequest -> {
                // Answers only for our current avatar hash; requests for any other hash get no
                // reply.
                if (message.hash == profile.ownAvatarHash()) {
                    profile.ownAvatarBytes()?.let {
                        nearby.sendBytes(endpointId, OobMessage.AvatarData(message.hash, it).encode())
                    }
                }
            }
            is OobMessage.AvatarData -> {
                // A null result from saving leaves the profile unchanged.
                val file = profile.saveCachedAvatar(message.hash, message.bytes)
                if (file != null) {
                    _peerProfiles.update { it[endpointId]?.let { p -> it + (endpointId to p.copy(avatar = file)) } ?: it }
                }
            }
            is OobMessage.NowPlaying -> {
                // Example: "Song" and "Band" give "Song — Band", a null artist gives "Song", and a
                // null title gives a null line with no art lookup.
                val line = if (message.title != null) message.title + (message.artist?.let { " — $it" } ?: "") else null
                val art = message.title?.let { profile.cachedAlbum(trackKey(it, message.artist)) }
                _peerProfiles.update {
                    it[endpointId]?.let { p -> it + (endpointId to p.copy(track = line, trackTitle = message.title, trackArtist = message.artist, trackSourcePackage = message.sourcePackage, albumArt = art)) } ?: it
                }
            }
            is OobMessage.AlbumArt -> {
                // Art is always saved, but attached only when its key matches the peer's current
                // title and artist, so art arriving for an earlier track is not shown against the
                // new one.
                val file = profile.saveAlbum(message.key, message.bytes)
                _peerProfiles.update { map ->
                    map[endpointId]?.let { p ->
                        if (p.trackTitle != null && trackKey(p.trackTitle, p.trackArtist) == message.key)
                            map + (endpointId to p.copy(albumArt = file))
                        else map
                    } ?: map
                }
            }
            is OobMessage.ProfileRequest -> sendHello(endpointId)
            is OobMessage.LikeTrack -> {
                // Emitted from a new coroutine so a full buffer cannot stall handling of later
                // messages; unnamed peers show as "alguém".
                scope.launch { _likeReceived.emit(peerNames[endpointId] ?: "alguém") }
            }
            is OobMessage.Wave -> {
                val current = _waves.value[endpointId]
                // Receive side of the wave machine: no state or RECEIVED becomes RECEIVED, SENT or
                // MATCHED becomes MATCHED. A match is logged only on the step into MATCHED and
                // only when the tech name is known.
                val next = when (current) {
                    WaveState.SENT, WaveState.MATCHED -> WaveState.MATCHED
                    else -> WaveState.RECEIVED
                }
                if (next == WaveState.MATCHED && current != WaveState.MATCHED) {
                    peerTechNames[endpointId]?.let { encounterLog.recordWaveMatched(it) }
                }
                _waves.update { it + (endpointId to next) }
            }
            is OobMessage.UwbConfig -> uwb.onUwbConfig(endpointId, message)
            is OobMessage.UwbPeerAddress -> uwb.onUwbPeerAddress(endpointId, message)
            is OobMessage.Chat -> {
                // Incoming chat is gated by our own policy, the mirror of canMessage, which checks
                // the peer's.
                val allowed = when (chatPolicy()) {
                    "open" -> true
                    "wave" -> _waves.value[endpointId] == WaveState.MATCHED || _devMode.value
                    else -> false
                }
                if (!allowed) return   // policy not met, silently drop
                val techName = peerTechNames[endpointId] ?: endpointId
                val displayName = peerNames[endpointId] ?: endpointId
                // Incoming messages raise unread until markThreadRead resets it.
                appendMessage(techName, displayName, ChatMessage(displayName, message.text, isLocal = false), incrementUnread = true)
            }
            is OobMessage.MotionSig -> motion.onPeerSignature(endpointId, message.values)
            is OobMessage.LocationShare -> {
                // The label is taken when the location arrives and is not updated if the name
                // changes later.
                val name = peerNames[endpointId] ?: endpointId
                _peerLocations.update { map ->
                    map + (endpointId to PeerLocation(name, message.latitude, message.longitude, message.accuracyMeters))
                }
            }
        }
    }

    /** Send the mutual "wave" signal to a nearby phone. */
    fun wave(endpointId: String) {
        nearby.sendBytes(endpointId, OobMessage.Wave.encode())
        // Mirror the state transition locally.
        val current = _waves.value[endpointId]
        // Mirrors the receive side: if the peer waved first, our wave completes the match.
        // Example: peer sends Wave (we hold RECEIVED), then we wave, giving MATCHED here, while
        // the peer goes SENT to MATCHED when our Wave arrives.
        val next = when (current) {
            WaveState.RECEIVED, WaveState.MATCHED -> WaveState.MATCHED
            else -> WaveState.SENT
        }
        if (next == WaveState.MATCHED && current != WaveState.MATCHED) {
            peerTechNames[endpointId]?.let { encounterLog.recordWaveMatched(it) }
        }
        _waves.update { it + (endpointId to next) }
    }

    /**
     * Null until the endpoint has sent a Hello.
     */
    fun encounterInfo(endpointId: String): EncounterLog.Entry? =
        peerTechNames[endpointId]?.let { encounterLog.get(it) }

    /**
     * Asks for the peer's Hello and re-sends ours, so both sides refresh their profile.
     */
    fun requestProfile(endpointId: String) {
        nearby.sendBytes(endpointId, OobMessage.ProfileRequest.encode())
        sendHello(endpointId)
    }

    fun reconnect(endpointId: String) {
        nearby.reconnect(endpointId)
    }

    /**
     * Same test as the "wave" policy branch, without looking at any policy.
     */
    fun isUnlocked(endpointId: String): Boolean =
        _devMode.value || _waves.value[endpointId] == WaveState.MATCHED

    fun likeTrack(endpointId: String) {
        nearby.sendBytes(endpointId, OobMessage.LikeTrack.encode())
    }

    // ---------- Chat policy ----------

    fun chatPolicy(): String = appPrefs.getString(PREF_CHAT_POLICY, "wave") ?: "wave"

    fun setChatPolicy(policy: String) {
        appPrefs.edit().putString(PREF_CHAT_POLICY, policy).apply()
        // Re-sending Hello to every connected endpoint lets peers' canMessage see the new policy.
        nearby.endpoints.value.values
            .filter { it.state == NearbyRepository.EndpointState.CONNECTED }
            .forEach { sendHello(it.id) }
    }

    fun techNameFor(endpointId: String): String? = peerTechNames[endpointId]

    fun blockPeer(endpointId: String) {
        // Without a Hello there is no tech name to block, so only the disconnect happens.
        peerTechNames[endpointId]?.let { blockList.block(it) }
        nearby.disconnect(endpointId)
    }

    /**
     * Distinct names of endpoints that have sent a Hello; entries go on disconnect.
     */
    fun connectedTechNames(): Set<String> = peerTechNames.values.toSet()

    /** Clear unread count for a thread when the user opens it */
    fun markThreadRead(techName: String) {
        // Does nothing for a tech name with no thread.
        _threads.update { threads ->
            threads[techName]?.let { threads + (techName to it.copy(unread = 0)) } ?: threads
        }
    }

    /**
     * Creates the thread on its first message, refreshes its display name each time and appends in
     * call order.
     */
    private fun appendMessage(techName: String, displayName: String, msg: ChatMessage, incrementUnread: Boolean) {
        _threads.update { threads ->
            val current = threads[techName] ?: ChatThread(techName, displayName)
            val updated = current.copy(
                displayName = displayName,
                messages = current.messages + msg,
                unread = if (incrementUnread) current.unread + 1 else current.unread,
            )
            threads + (techName to updated)
        }
    }

    fun start() {
        nearby.start()
        uwb.queryCapabilities()
        // When sharing is off, the tracker is left stopped until setMusicSharing turns it on.
        if (musicSharingEnabled()) nowPlayingTracker.start(scope)
    }

    fun stop() {
        uwb.stopAll()
        nearby.stop()
        nowPlayingTracker.stop()
        motion.stop()
        // Only locations are cleared here; profiles, waves and names stay until Disconnected
        // events remove them.
        _peerLocations.value = emptyMap()
    }

    fun musicSharingEnabled(): Boolean = appPrefs.getBoolean(PREF_SHARE_MUSIC, false)

    fun musicPermissionGranted() = nowPlayingTracker.hasPermission()

    fun setMusicSharing(enabled: Boolean) {
        appPrefs.edit().putBoolean(PREF_SHARE_MUSIC, enabled).apply()
        // Disabling stops tracking and broadcasts an empty NowPlaying so peers clear our track
        // line.
        if (enabled) nowPlayingTracker.start(scope) else { nowPlayingTracker.stop(); nearby.sendToAllConnected(OobMessage.NowPlaying(null, null).encode()) }
    }

    fun setDevMode(enabled: Boolean) {
        appPrefs.edit().putBoolean(PREF_DEV_MODE, enabled).apply()
        // canMessage, isUnlocked and incoming chat read this value at call time, so the change
        // applies at once.
        _devMode.value = enabled
    }

    enum class WaveState { SENT, RECEIVED, MATCHED }

    /**
     * The timestamp defaults to the moment the message object is built.
     */
    data class ChatMessage(
        val fromName: String,
        val text: String,
        val isLocal: Boolean,
        val timestampMillis: Long = System.currentTimeMillis(),
    )

    data class ChatThread(
        val peerTechName: String,
        val displayName: String,
        val messages: List<ChatMessage> = emptyList(),
        val unread: Int = 0,
    )

    data class PeerLocation(
        val name: String,
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Float,
    )

    /**
     * Defaults match what canMessage assumes for unknown peers; complete is set only by the Hello
     * handler.
     */
    data class PeerProfile(
        val displayName: String,
        val avatar: File? = null,
        val track: String? = null,
        val trackTitle: String? = null,
        val trackArtist: String? = null,
        val trackSourcePackage: String? = null,
        val albumArt: File? = null,
        val chatPolicy: String = "wave",
        val complete: Boolean = false,
    )


    companion object {
        private const val PREF_SHARE_MUSIC = "share_music"
        private const val PREF_DEV_MODE    = "dev_mode"
        private const val PREF_CHAT_POLICY = "chat_policy"
        /** Minimum interval between location shares sent to connected peers. */
        private const val LOCATION_SHARE_INTERVAL_MS = 3_000L
    }
}
