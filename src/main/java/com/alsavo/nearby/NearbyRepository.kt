/*
 * Runs a peer-to-peer mesh over Google Nearby Connections, where each device advertises and
 * discovers under one shared service id and keeps one table of known peers keyed by endpoint id.
 * The discovery callback adds a peer and requests a connection, and the lifecycle callback accepts
 * incoming requests and records the results. A reconciliation coroutine started by start()
 * retries, expires or unsticks entries every few seconds. All state changes go through
 * updateEndpoint and removeEndpoint, so the one-entry-per-name rule holds everywhere. Connections,
 * disconnections and received bytes are published on events, and stop() tears everything down and
 * makes pending retries no-ops.
 */
package com.alsavo.nearby

import android.content.Context
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Conexões P2P sem internet usando o Nearby Connections API.
 * Cada aparelho é Advertiser + Discoverer ao mesmo tempo, com estratégia P2P_CLUSTER.
 *
 * Ao descobrir um endpoint, o aparelho pede a conexão; quem recebe o pedido aceita.
 * Um loop de reconciliação (a cada 5s) repete o pedido para quem está "Discovered",
 * expira quem passou do limite de tentativas (reiniciando o discovery, no máximo a
 * cada 30s) e devolve para "Discovered" quem travou em "Connecting".
 */
class NearbyRepository(
    context: Context,
    /** Nome deste aparelho na descoberta (endpointName). */
    val localName: String,
    private val scope: CoroutineScope,
) {
    /**
     * Timing works together: a tick every 5 s, a 15 s stuck limit and 4 attempts mean a peer that
     * never answers is expired after roughly four ticks.
     */
    companion object {
        /** Mesmo SERVICE_ID para todos os aparelhos do enxame. */
        const val SERVICE_ID = "com.alsavo.v1"
        private const val TAG = "Proximit"
        /** Depois de tantas tentativas sem conectar, a parte é tida como inviável. */
        private const val MAX_CONNECT_ATTEMPTS = 4
        /** Quanto tempo uma tentativa pode ficar "Connecting" sem acontecer nada. */
        private const val CONNECTING_TIMEOUT_MILLIS = 15_000L
        /** Intervalo do loop de reconciliação. */
        private const val RECONCILE_INTERVAL_MILLIS = 5_000L
        /** Intervalo mínimo entre dois reinícios do discovery. */
        private const val DISCOVERY_RESTART_MIN_MILLIS = 30_000L
        /** Rádio ocupado (8001/8002): retentar até RADIO_RETRY_MAX vezes, com espera fixa. */
        private const val RADIO_RETRY_MAX = 3
        /**
         * With RADIO_RETRY_MAX = 3, a start call is made at most four times (attempt 0 to 3), with
         * 600 ms between calls, before the failure is shown in status.
         */
        private const val RADIO_RETRY_DELAY_MILLIS = 600L
    }

    enum class EndpointState { DISCOVERED, CONNECTING, CONNECTED }

    /**
     * sinceMillis is never passed by updateEndpoint, so every update resets it to the current
     * time; the reconciliation loop measures how long the entry has stayed in its state from this
     * value.
     */
    data class Endpoint(
        val id: String,
        val name: String,
        val state: EndpointState,
        val detail: String? = null,
        val sinceMillis: Long = System.currentTimeMillis(),
        val attempts: Int = 0,
    )

    /**
     * Only these three kinds of event are published, each carrying the endpoint id it concerns.
     */
    sealed class Event {
        data class Connected(val endpointId: String, val peerName: String) : Event()
        data class Disconnected(val endpointId: String) : Event()
        data class PayloadReceived(val endpointId: String, val bytes: ByteArray) : Event()
    }

    private val client = Nearby.getConnectionsClient(context.applicationContext)

    private val _endpoints = MutableStateFlow<Map<String, Endpoint>>(emptyMap())
    val endpoints: StateFlow<Map<String, Endpoint>> = _endpoints.asStateFlow()

    /**
     * With no replay and DROP_OLDEST, tryEmit never fails. Slow collectors lose the oldest of more
     * than 128 pending events, and events emitted while nobody collects are not kept.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 128,
        onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /**
     * Free-text status in Portuguese shown to the user; it moves through "parado", "iniciando",
     * "anunciando + buscando" or a failure message.
     */
    private val _status = MutableStateFlow("parado")
    val status: StateFlow<String> = _status.asStateFlow()

    /**
     * Guards start() against a second loop and tells delayed radio retries whether they may still
     * run.
     */
    private var started = false

    /**
     * Se definido, endpoints cujo nome faz esta função retornar true são ignorados
     * na descoberta e recusados ao pedir conexão.
     */
    var isBlockedName: ((String) -> Boolean)? = null

    private val payloadCallback = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            // Only BYTES payloads are forwarded; other payload types are silently ignored.
            if (payload.type == Payload.Type.BYTES) {
                payload.asBytes()?.let { _events.tryEmit(Event.PayloadReceived(endpointId, it)) }
            }
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    private val connectionCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            Log.i(TAG, "onConnectionInitiated $endpointId (${info.endpointName})")

            // Our own advertisement can reach us, so requests carrying our own name are rejected
            // before anything is recorded.
            if (info.endpointName == localName) {
                Log.w(TAG, "conexão de mim mesmo ($endpointId) — recusada")
                client.rejectConnection(endpointId)
                return
            }
            val blocked = isBlockedName?.invoke(info.endpointName) == true
            if (blocked) {
                client.rejectConnection(endpointId)
                return
            }

            // Marking CONNECTING before accepting lets the reconciliation loop reset the entry if
            // no result arrives within the timeout.
            updateEndpoint(endpointId, info.endpointName, EndpointState.CONNECTING)
            client.acceptConnection(endpointId, payloadCallback)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            // A result for an id missing from the table, such as one removed meanwhile, is
            // recorded under the id itself as its name.
            val name = _endpoints.value[endpointId]?.name ?: endpointId
            if (result.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
                Log.i(TAG, "conectado a $endpointId ($name)")
                updateEndpoint(endpointId, name, EndpointState.CONNECTED)
                _events.tryEmit(Event.Connected(endpointId, name))
            } else {
                Log.w(TAG, "conexão com $endpointId falhou: ${result.status}")
                // The failed peer returns to DISCOVERED with its attempt count kept, so the loop
                // retries it until MAX_CONNECT_ATTEMPTS is reached.
                updateEndpoint(endpointId, name, EndpointState.DISCOVERED, detail = "falhou (${result.status.statusCode}), tentando de novo…")
            }
        }

        // Fires for remote or link-level drops; the entry is removed outright, not returned to
        // DISCOVERED.
        override fun onDisconnected(endpointId: String) {
            Log.i(TAG, "desconectado de $endpointId")
            removeEndpoint(endpointId)
            _events.tryEmit(Event.Disconnected(endpointId))
        }
    }

    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            Log.i(TAG, "endpoint encontrado: $endpointId (${info.endpointName})")
            // Nomes com prefixo "!bg:" são ignorados.
            if (info.endpointName.startsWith(DeviceIdentity.BG_PREFIX)) return

            if (isBlockedName?.invoke(info.endpointName) == true) {
                return
            }
            if (info.endpointName == localName) {
                Log.w(TAG, "descobri meu próprio anúncio ($endpointId) — ignorado")
                return
            }
            // An entry that is already CONNECTED is never downgraded by a repeated discovery of
            // the same id.
            if (_endpoints.value[endpointId]?.state == EndpointState.CONNECTED) return
            // Attempts are reset to 0 here, so each fresh discovery restarts the expiry count from
            // zero.
            updateEndpoint(endpointId, info.endpointName, EndpointState.DISCOVERED, attempts = 0)
            tryConnect(endpointId)
        }

        override fun onEndpointLost(endpointId: String) {
            // Conservador: só some da UI quem não está conectado.
            if (_endpoints.value[endpointId]?.state != EndpointState.CONNECTED) {
                removeEndpoint(endpointId)
            }
        }
    }

    /** Marca o endpoint #id como "Connecting" e faz o requestConnection real. */
    private fun tryConnect(endpointId: String) {
        // Unknown ids are ignored; only table entries can be requested.
        val ep = _endpoints.value[endpointId] ?: return
        // Idempotência simples: se já estiver conectando ou conectado, ignora.
        if (ep.state != EndpointState.DISCOVERED) return

        // Each real request bumps attempts; for example, the fourth call leaves attempts = 4, and
        // once the entry is back in DISCOVERED the next tick expires it.
        updateEndpoint(endpointId, ep.name, EndpointState.CONNECTING, attempts = ep.attempts + 1)

        // Success is not handled here: the outcome arrives through
        // connectionCallback.onConnectionResult.
        client.requestConnection(localName, endpointId, connectionCallback)
            .addOnFailureListener { e ->
                val code = (e as? ApiException)?.statusCode
                Log.w(TAG, "requestConnection($endpointId): $code ${e.message}")
                // The table is read again inside the listener because the entry may have changed
                // or been removed while the request was pending.
                val ep = _endpoints.value[endpointId] ?: return@addOnFailureListener
                // The platform already holds a connection, so it is recorded as connected and
                // announced instead of being retried.
                if (code == ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT) {
                    updateEndpoint(endpointId, ep.name, EndpointState.CONNECTED)
                    _events.tryEmit(Event.Connected(endpointId, ep.name))
                } else {
                    updateEndpoint(endpointId, ep.name, EndpointState.DISCOVERED,
                        detail = "pedido falhou (${code ?: "?"}), tentando de novo…")
                }
            }
    }

    private var reconcileJob: Job? = null
    /**
     * Starting at 0 means the first expiry always restarts discovery, since now minus 0 exceeds 30
     * s.
     */
    private var lastDiscoveryRestartMillis = 0L

    fun start() {
        if (started) return
        started = true
        // The loop waits first, so the first reconciliation runs 5 s after start().
        reconcileJob = scope.launch {
            while (isActive) {
                delay(RECONCILE_INTERVAL_MILLIS)
                val now = System.currentTimeMillis()
                // A snapshot is iterated because updateEndpoint and removeEndpoint replace the map
                // while the loop runs.
                for (ep in _endpoints.value.values.toList()) {
                    when (ep.state) {
                        EndpointState.DISCOVERED -> when {
                            // Tentativas esgotadas: o endpoint é tido como fantasma.
                            ep.attempts >= MAX_CONNECT_ATTEMPTS -> {
                                Log.i(TAG, "expirando fantasma ${ep.id} (${ep.name})")
                                removeEndpoint(ep.id)
                                // Reinicia o discovery, no máximo a cada 30s.
                                if (now - lastDiscoveryRestartMillis > DISCOVERY_RESTART_MIN_MILLIS) {
                                    // Stored before restarting, so other ghosts expired in the
                                    // same pass or within 30 s do not restart discovery again.
                                    lastDiscoveryRestartMillis = now
                                    client.stopDiscovery()
                                    startDiscoveryInternal()
                                }
                            }
                            else -> tryConnect(ep.id)
                        }
                        // Tentativa travada: limpa a trava e a próxima volta tenta de novo.
                        EndpointState.CONNECTING -> if (now - ep.sinceMillis > CONNECTING_TIMEOUT_MILLIS) {
                            // The check is strict and runs only on ticks, so a stuck attempt is
                            // reset between 15 and 20 s after its last update; going back to
                            // DISCOVERED keeps the attempt count.
                            updateEndpoint(ep.id, ep.name, EndpointState.DISCOVERED,
                                detail = "travou conectando, tentando de novo…")
                        }
                        EndpointState.CONNECTED -> {}
                    }
                }
            }
        }
        // Only the advertising success listener sets the running status; discovery success leaves
        // status unchanged.
        _status.value = "iniciando"
        // Advertise e discovery sobem separados; os erros 8001 (advertise) e 8002
        // (discovery) são retentados com uma espera curta.
        startAdvertisingInternal()
        startDiscoveryInternal()
    }

    private fun startAdvertisingInternal(attempt: Int = 0) {
        client.startAdvertising(
            localName,
            SERVICE_ID,
            connectionCallback,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build(),
        ).addOnSuccessListener { _status.value = "anunciando + buscando" }
            .addOnFailureListener { e ->
                val code = (e as? ApiException)?.statusCode
                // Only the already-advertising code is retried: advertising is stopped, then
                // restarted after a pause unless stop() was called meanwhile.
                if (code == ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING && attempt < RADIO_RETRY_MAX) {
                    Log.i(TAG, "advertise preso (8001), retentando (${attempt + 1})")
                    client.stopAdvertising()
                    scope.launch { delay(RADIO_RETRY_DELAY_MILLIS); if (started) startAdvertisingInternal(attempt + 1) }
                } else {
                    _status.value = "falha no advertise: ${e.message}"
                    Log.e(TAG, "startAdvertising", e)
                }
            }
    }

    /**
     * Mirrors startAdvertisingInternal for discovery, including the retry limit and the started
     * check before each delayed retry.
     */
    private fun startDiscoveryInternal(attempt: Int = 0) {
        client.startDiscovery(
            SERVICE_ID,
            discoveryCallback,
            DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build(),
        ).addOnFailureListener { e ->
            val code = (e as? ApiException)?.statusCode
            if (code == ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING && attempt < RADIO_RETRY_MAX) {
                Log.i(TAG, "discovery preso (8002), retentando (${attempt + 1})")
                client.stopDiscovery()
                scope.launch { delay(RADIO_RETRY_DELAY_MILLIS); if (started) startDiscoveryInternal(attempt + 1) }
            } else {
                _status.value = "falha no discovery: ${e.message}"
                Log.e(TAG, "startDiscovery", e)
            }
        }
    }

    /**
     * Clearing started first turns any delayed advertise or discovery retry into a no-op; the
     * table is emptied directly, and no Disconnected events are emitted for the dropped peers.
     */
    fun stop() {
        started = false
        reconcileJob?.cancel()
        reconcileJob = null
        client.stopAdvertising()
        client.stopDiscovery()
        client.stopAllEndpoints()
        _endpoints.value = emptyMap()
        _status.value = "parado"
    }

    /** Derruba a conexão com UM aparelho. */
    fun disconnect(endpointId: String) {
        client.disconnectFromEndpoint(endpointId)
        removeEndpoint(endpointId)
        // The local side gets no onDisconnected, so the event is emitted here.
        _events.tryEmit(Event.Disconnected(endpointId))
    }

    /**
     * Força um novo pedido de conexão com este endpoint.
     */
    fun reconnect(endpointId: String) {
        // The name is read before anything changes, because only a known peer can be put back for
        // a new request.
        val name = _endpoints.value[endpointId]?.name
        client.disconnectFromEndpoint(endpointId)
        _events.tryEmit(Event.Disconnected(endpointId))
        if (name != null) {
            // Resetting to DISCOVERED with attempts 0 lets the next reconciliation tick send a
            // fresh request with a full attempt budget; an unknown id is only disconnected.
            updateEndpoint(endpointId, name, EndpointState.DISCOVERED, detail = "reconectando…", attempts = 0)
        }
    }

    /**
     * Failures are only logged; the caller is not told whether delivery worked.
     */
    fun sendBytes(endpointId: String, bytes: ByteArray) {
        client.sendPayload(endpointId, Payload.fromBytes(bytes))
            .addOnFailureListener { e -> Log.w(TAG, "sendPayload($endpointId): ${e.message}") }
    }

    /**
     * Sends only to entries whose state is CONNECTED in the current snapshot; peers still
     * connecting receive nothing.
     */
    fun sendToAllConnected(bytes: ByteArray) {
        _endpoints.value.values
            .filter { it.state == EndpointState.CONNECTED }
            .forEach { sendBytes(it.id, bytes) }
    }

    /**
     * The only place that writes an entry. A null attempts keeps the stored count (0 for a new
     * id), and a null detail clears any earlier message.
     */
    private fun updateEndpoint(
        id: String,
        name: String,
        state: EndpointState,
        detail: String? = null,
        attempts: Int? = null,
    ) {
        // Um nome, um endpoint: remove outros endpoints com o mesmo nome,
        // derrubando os que ainda estiverem conectados.
        val duplicates = _endpoints.value.values.filter { it.name == name && it.id != id }
        // For example, if a peer restarts and reappears as id B under the same name as connected
        // id A, A is disconnected, reported as Disconnected and removed before B is stored.
        for (dup in duplicates) {
            if (dup.state == EndpointState.CONNECTED) {
                Log.i(TAG, "derrubando zumbi conectado ${dup.id} ($name)")
                client.disconnectFromEndpoint(dup.id)
                _events.tryEmit(Event.Disconnected(dup.id))
            }
            removeEndpoint(dup.id)
        }
        // update retries the lambda if the map changed concurrently, so the attempt count is read
        // from the map it actually replaces.
        _endpoints.update { map ->
            val atts = attempts ?: map[id]?.attempts ?: 0
            map + (id to Endpoint(id, name, state, detail, attempts = atts))
        }
    }

    /**
     * Removing an absent id leaves the map unchanged.
     */
    private fun removeEndpoint(id: String) {
        _endpoints.update { map -> map - id }
    }
}
