/*
 * Runs one Ultra Wideband ranging session per remote endpoint and publishes each endpoint's state
 * and smoothed measurements as a map in a StateFlow. The external transport calls the public
 * handlers (hello, config, peer address, disconnect), and those handlers answer through `sendOob`.
 * `_sessions` is the only published state. `pendingControllers` and `rangingJobs` hold the
 * controller half-sessions and the collection jobs, both keyed by the same endpointId. Only
 * `onPeerHello` creates a map entry, and every later update ignores endpoints without one, so the
 * hello has to arrive before any result can be shown.
 */
package com.alsavo.uwb

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.core.uwb.RangingParameters
import androidx.core.uwb.RangingResult
import androidx.core.uwb.UwbAddress
import androidx.core.uwb.UwbComplexChannel
import androidx.core.uwb.UwbControllerSessionScope
import androidx.core.uwb.UwbDevice
import androidx.core.uwb.UwbManager
import java.security.SecureRandom
import kotlin.math.abs
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Gerencia sessões de Ultra Wideband (Jetpack Core-UWB) com cada peer.
 *
 * Fluxo (papéis assimétricos):
 * 1. Os dois lados trocam um Hello declarando suporte a UWB. Só aparelhos com chip
 *    UWB entram em sessão; o resto fica marcado como UNSUPPORTED.
 * 2. O endpoint de nome menor age como CONTROLLER: cria a sessão, manda o [OobMessage.UwbConfig]
 *    com o endereço/canal/chave gerados localmente.
 * 3. O CONTROLEE recebe o config, cria sua sessão e devolve seu endereço ([OobMessage.UwbPeerAddress]).
 * 4. O controller recebe o endereço do peer, monta os RangingParameters e a medição começa.
 * 5. Cada [RangingResult.RangingResultPosition] atualiza a distância (suavizada) do peer.
 *
 * As mensagens fora de banda saem pelo `sendOob` recebido no construtor.
 */
class UwbRangingManager(
    context: Context,
    private val scope: CoroutineScope,
    private val sendOob: (endpointId: String, message: OobMessage) -> Unit,
) {

    /**
     * Each state is set in one place: UNSUPPORTED and NEGOTIATING by `onPeerHello`, RANGING by the
     * first position result, PEER_LOST by a peer-disconnect result, and ERROR by `markError`.
     */
    enum class SessionState { NEGOTIATING, RANGING, PEER_LOST, ERROR, UNSUPPORTED }

    /**
     * Snapshot of one endpoint. The distance and angles are smoothed values and stay null until a
     * result carries them. `detail` holds the reason text for UNSUPPORTED or ERROR.
     */
    data class PeerRanging(
        val endpointId: String,
        val peerName: String,
        val state: SessionState,
        val distanceMeters: Float? = null,
        val azimuthDegrees: Float? = null,
        val elevationDegrees: Float? = null,
        val detail: String? = null,
    )

    /** Capacidades de medição do chip UWB local. */
    data class RangingCaps(
        val distance: Boolean,
        val azimuth: Boolean,
        val elevation: Boolean,
    )

    /** O dispositivo declara o recurso de sistema de UWB? */
    val isUwbSupported: Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_UWB)

    /**
     * Null when the feature is absent. Every path that opens a session returns early in that case,
     * so such devices never leave the UNSUPPORTED branch of `onPeerHello`.
     */
    private val uwbManager: UwbManager? =
        if (isUwbSupported) UwbManager.createInstance(context.applicationContext) else null

    private val _capabilities = MutableStateFlow<RangingCaps?>(null)
    /** Capacidades do chip local; null até a consulta assíncrona (queryCapabilities) responder. */
    val capabilities: StateFlow<RangingCaps?> = _capabilities.asStateFlow()

    /**
     * Does nothing without a manager or once capabilities are known. It opens a controlee session
     * scope only to read its capabilities. On failure the value stays null, so a later call tries
     * again.
     */
    fun queryCapabilities() {
        val manager = uwbManager ?: return
        if (_capabilities.value != null) return
        scope.launch {
            try {
                val caps = manager.controleeSessionScope().rangingCapabilities
                _capabilities.value = RangingCaps(
                    distance = caps.isDistanceSupported,
                    azimuth = caps.isAzimuthalAngleSupported,
                    elevation = caps.isElevationAngleSupported,
                )
            } catch (e: Exception) {
                Log.w(TAG, "rangingCapabilities: ${e.message}")
            }
        }
    }

    /**
     * Keyed by endpointId. `onPeerHello` overwrites an entry, `onPeerDisconnected` removes it, and
     * `stopAll` clears the whole map.
     */
    private val _sessions = MutableStateFlow<Map<String, PeerRanging>>(emptyMap())
    val sessions: StateFlow<Map<String, PeerRanging>> = _sessions.asStateFlow()

    /** Sessões de controller criadas, aguardando o endereço do peer pra iniciar. */
    private val pendingControllers = mutableMapOf<String, PendingController>()
    /**
     * At most one collection job per endpoint. `collectRanging` cancels the previous job before
     * storing a new one.
     */
    private val rangingJobs = mutableMapOf<String, Job>()

    /**
     * Kept by the controller between sending the config and receiving the peer's address. The id
     * and key stored here must be the ones that were sent, because the controller's parameters
     * reuse them.
     */
    private data class PendingController(
        val sessionScope: UwbControllerSessionScope,
        val sessionId: Int,
        val sessionKey: ByteArray,
    )

    /** Chamado ao receber o Hello de um peer. Decide UWB por desempate de nome. */
    fun onPeerHello(endpointId: String, localName: String, peerName: String, peerHasUwb: Boolean) {
        // If either side lacks UWB, the endpoint is recorded with a reason and no role is chosen,
        // so no session is ever opened for it.
        if (!isUwbSupported || !peerHasUwb) {
            _sessions.update {
                it + (endpointId to PeerRanging(
                    endpointId, peerName, SessionState.UNSUPPORTED,
                    detail = if (!isUwbSupported) "este aparelho não tem UWB" else "par sem UWB",
                ))
            }
            return
        }
        // Replaces any earlier entry for this endpoint, which also drops previously smoothed
        // values.
        _sessions.update {
            it + (endpointId to PeerRanging(endpointId, peerName, SessionState.NEGOTIATING))
        }
        // Each side compares the same two names in swapped order, so exactly one becomes
        // controller. For example, with names "Ana" and "Bruno", Ana's side sees true and Bruno's
        // sees false. If the names are equal, both sides become controlee and neither starts.
        val isController = localName < peerName // desempate determinístico
        Log.i(TAG, "UWB com $peerName: papel = ${if (isController) "controller" else "controlee"}")
        // The controlee does nothing here and waits for an `UwbConfig` message to reach
        // `onUwbConfig`.
        if (isController) scope.launch { startAsController(endpointId) }
    }

    private suspend fun startAsController(endpointId: String) {
        val manager = uwbManager ?: return
        try {
            val sessionScope = manager.controllerSessionScope()
            val sessionId = abs(Random.nextInt())
            // Both sides pass this 8-byte key as `sessionKeyInfo`, together with the same session
            // id.
            val sessionKey = ByteArray(8).also { SecureRandom().nextBytes(it) }
            // Stored before the config goes out, so a quick reply through `onUwbPeerAddress` finds
            // the pending entry.
            pendingControllers[endpointId] = PendingController(sessionScope, sessionId, sessionKey)
            sendOob(
                endpointId,
                OobMessage.UwbConfig(
                    controllerAddress = sessionScope.localAddress.address,
                    channel = sessionScope.uwbComplexChannel.channel,
                    preambleIndex = sessionScope.uwbComplexChannel.preambleIndex,
                    sessionId = sessionId,
                    sessionKey = sessionKey,
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "controllerSessionScope falhou", e)
            markError(endpointId, e.message)
        }
    }

    /**
     * Acts as controlee whenever a config arrives, without checking the role chosen in
     * `onPeerHello`. The local address is sent first so the controller can build its own
     * parameters. Channel, preamble, id and key all come from the config, and the only peer is the
     * controller's address.
     */
    fun onUwbConfig(endpointId: String, config: OobMessage.UwbConfig) {
        val manager = uwbManager ?: return
        scope.launch {
            try {
                val sessionScope = manager.controleeSessionScope()
                sendOob(endpointId, OobMessage.UwbPeerAddress(sessionScope.localAddress.address))
                val parameters = RangingParameters(
                    uwbConfigType = RangingParameters.CONFIG_UNICAST_DS_TWR,
                    sessionId = config.sessionId,
                    subSessionId = 0,
                    sessionKeyInfo = config.sessionKey,
                    subSessionKeyInfo = null,
                    complexChannel = UwbComplexChannel(config.channel, config.preambleIndex),
                    peerDevices = listOf(UwbDevice(UwbAddress(config.controllerAddress))),
                    updateRateType = RangingParameters.RANGING_UPDATE_RATE_FREQUENT,
                )
                // `prepareSession` returns a flow; collecting it in `collectRanging` is what
                // actually runs the ranging.
                collectRanging(endpointId, sessionScope.prepareSession(parameters))
            } catch (e: Exception) {
                Log.e(TAG, "controleeSessionScope falhou", e)
                markError(endpointId, e.message)
            }
        }
    }

    fun onUwbPeerAddress(endpointId: String, peer: OobMessage.UwbPeerAddress) {
        // Removing the entry means a duplicate address message finds nothing and is only logged.
        val pending = pendingControllers.remove(endpointId) ?: run {
            Log.w(TAG, "UwbPeerAddress sem sessão pendente para $endpointId")
            return
        }
        // Runs synchronously with no launch. The controller's own complex channel is used, which
        // matches the channel and preamble it sent in the config.
        val parameters = RangingParameters(
            uwbConfigType = RangingParameters.CONFIG_UNICAST_DS_TWR,
            sessionId = pending.sessionId,
            subSessionId = 0,
            sessionKeyInfo = pending.sessionKey,
            subSessionKeyInfo = null,
            complexChannel = pending.sessionScope.uwbComplexChannel,
            peerDevices = listOf(UwbDevice(UwbAddress(peer.address))),
            updateRateType = RangingParameters.RANGING_UPDATE_RATE_FREQUENT,
        )
        collectRanging(endpointId, pending.sessionScope.prepareSession(parameters))
    }

    private fun collectRanging(endpointId: String, results: Flow<RangingResult>) {
        // A second session for the same endpoint stops the first one, so results from the two
        // never interleave.
        rangingJobs.remove(endpointId)?.cancel()
        rangingJobs[endpointId] = scope.launch {
            results
                .catch { e ->
                    Log.e(TAG, "ranging com $endpointId falhou", e)
                    markError(endpointId, e.message)
                }
                .collect { result ->
                    when (result) {
                        is RangingResult.RangingResultPosition -> {
                            val position = result.position
                            _sessions.update {
                                // If the endpoint was removed in the meantime, the map is returned
                                // unchanged instead of the entry being recreated.
                                val current = it[endpointId] ?: return@update it
                                it + (endpointId to current.copy(
                                    state = SessionState.RANGING,
                                    distanceMeters = smooth(
                                        current.distanceMeters,
                                        position.distance?.value,
                                    ),
                                    azimuthDegrees = smooth(
                                        current.azimuthDegrees,
                                        position.azimuth?.value,
                                    ),
                                    elevationDegrees = smooth(
                                        current.elevationDegrees,
                                        position.elevation?.value,
                                    ),
                                ))
                            }
                        }
                        is RangingResult.RangingResultPeerDisconnected -> {
                            Log.i(TAG, "peer UWB desconectou: $endpointId")
                            _sessions.update {
                                val current = it[endpointId] ?: return@update it
                                // Only the state changes, so the last distances stay visible and
                                // collection continues.
                                it + (endpointId to current.copy(state = SessionState.PEER_LOST))
                            }
                        }
                        is RangingResult.RangingResultInitialized -> {
                            Log.i(TAG, "sessão UWB inicializada: $endpointId")
                        }
                        is RangingResult.RangingResultFailure -> {
                            Log.w(TAG, "falha na sessão UWB com $endpointId")
                            // Marks ERROR with fixed text but does not stop collection, so a later
                            // position result sets the state back to RANGING.
                            markError(endpointId, "falha na sessão UWB")
                        }
                        else -> Log.d(TAG, "resultado UWB ignorado: $result")
                    }
                }
        }
    }

    /**
     * Clears all three maps for this endpoint, so a late result or `markError` finds no entry and
     * changes nothing.
     */
    fun onPeerDisconnected(endpointId: String) {
        pendingControllers.remove(endpointId)
        rangingJobs.remove(endpointId)?.cancel()
        _sessions.update { it - endpointId }
    }

    /**
     * Cancels every job and empties the published map in a single assignment.
     */
    fun stopAll() {
        pendingControllers.clear()
        rangingJobs.values.forEach { it.cancel() }
        rangingJobs.clear()
        _sessions.value = emptyMap()
    }

    /**
     * Exponential moving average. A missing new sample keeps the previous value, and the first
     * sample is taken as-is. With previous 2.0 and incoming 3.0, the result is 2.0 + 0.22 × 1.0 =
     * 2.22.
     */
    private fun smooth(previous: Float?, incoming: Float?): Float? = when {
        incoming == null -> previous
        previous == null -> incoming
        else -> previous + SMOOTHING_ALPHA * (incoming - previous)
    }

    /**
     * Only changes existing entries and keeps their last measurements. A null `detail` replaces
     * any earlier text.
     */
    private fun markError(endpointId: String, detail: String?) {
        _sessions.update {
            val current = it[endpointId] ?: return@update it
            it + (endpointId to current.copy(state = SessionState.ERROR, detail = detail))
        }
    }

    companion object {
        private const val TAG = "Proximit"
        /**
         * Weight given to each new sample; the remaining 0.78 stays with the previous smoothed
         * value.
         */
        private const val SMOOTHING_ALPHA = 0.22f
    }
}
