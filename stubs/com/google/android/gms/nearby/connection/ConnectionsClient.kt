// Replacement for ConnectionsClient of Google Play services' Nearby Connections (play-services-nearby is not
// served): a working medium inside one process. Clients advertise a name on a service id, discover, request,
// accept or reject connections, send bytes and disconnect; every callback is posted to the main looper, and
// the Tasks, ApiException and Status are the real ones. A client that is garbage-collected leaves the medium:
// its advertisement is lost and its peers are disconnected.
package com.google.android.gms.nearby.connection

import android.os.Handler
import android.os.Looper
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference
import kotlin.concurrent.thread

private const val REJECTED = 8004
private const val NOT_CONNECTED = 8005
private const val UNKNOWN_ENDPOINT = 8011

private fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }
private fun done(): Task<Void> = Tasks.forResult(null)
private fun fail(code: Int): Task<Void> = Tasks.forException(ApiException(Status(code)))

// Clients that were garbage-collected leave their medium (on the main looper, like everything else).
private val gone = ReferenceQueue<ConnectionsClient>().also { queue ->
    thread(isDaemon = true, name = "nearby-medium") {
        while (true) (queue.remove() as Node).let { node -> post { node.leave() } }
    }
}

internal class Medium {
    val nodes = mutableMapOf<String, Node>()
    private var count = 0
    fun join(client: ConnectionsClient) = Node(this, "ep${++count}", client).also { nodes[it.id] = it }
}

/** What the medium knows of one client, whose endpoint id is [id]; the client itself is held weakly. */
internal class Node(val medium: Medium, val id: String, client: ConnectionsClient) :
    WeakReference<ConnectionsClient>(client, gone) {
    var adName: String? = null
    var adService: String? = null
    var discService: String? = null
    /** Advertisers reported to this discoverer. */
    val found = mutableSetOf<Node>()
    /** Links by the other side's id. */
    val links = mutableMapOf<String, Link>()

    /** Tells this discoverer about an advertiser, once. */
    fun report(ad: Node) {
        val cb = get()?.discCallback ?: return
        val name = ad.adName ?: return
        if (ad !== this && ad.get() != null && found.add(ad)) post { cb.onEndpointFound(ad.id, DiscoveredEndpointInfo(name)) }
    }

    fun stopAdvertising() {
        adName = null
        adService = null
        for (d in medium.nodes.values) {
            if (d.found.remove(this)) d.get()?.discCallback?.let { cb -> post { cb.onEndpointLost(id) } }
        }
    }

    /** Ends a link: the other side gets onDisconnected if it was connected, else a result with [code]. */
    fun cut(link: Link, code: Int) {
        val other = link.other(this)
        links.remove(other.id)
        other.links.remove(id)
        get()?.forget(other.id)
        val cb = other.get()?.forget(id) ?: return
        if (link.connected) post { cb.onDisconnected(id) }
        else post { cb.onConnectionResult(id, ConnectionResolution(Status(code))) }
    }

    fun leave() {
        stopAdvertising()
        links.values.toList().forEach { cut(it, CommonStatusCodes.ERROR) }
        medium.nodes.remove(id)
    }
}

internal class Link(val a: Node, val b: Node) {
    val accepted = mutableSetOf<Node>()
    val connected get() = accepted.size == 2
    fun other(n: Node) = if (n === a) b else a
}

class ConnectionsClient internal constructor(medium: Medium) {
    private val node = medium.join(this)
    internal var discCallback: EndpointDiscoveryCallback? = null
    private var adCallback: ConnectionLifecycleCallback? = null
    private val lifecycle = mutableMapOf<String, ConnectionLifecycleCallback>()
    private val payloads = mutableMapOf<String, PayloadCallback>()

    /** Drops the callbacks kept for one endpoint and returns its lifecycle callback. */
    internal fun forget(endpointId: String): ConnectionLifecycleCallback? {
        payloads.remove(endpointId)
        return lifecycle.remove(endpointId)
    }

    fun startAdvertising(
        name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions,
    ): Task<Void> {
        if (node.adName != null) return fail(ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING)
        node.adName = name
        node.adService = serviceId
        adCallback = callback
        node.medium.nodes.values.filter { it.discService == serviceId }.forEach { it.report(node) }
        return done()
    }

    fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task<Void> {
        if (node.discService != null) return fail(ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING)
        node.discService = serviceId
        discCallback = callback
        node.medium.nodes.values.filter { it.adService == serviceId }.forEach { node.report(it) }
        return done()
    }

    fun stopAdvertising() {
        node.stopAdvertising()
        adCallback = null
    }

    fun stopDiscovery() {
        node.discService = null
        node.found.clear()
        discCallback = null
    }

    fun stopAllEndpoints() {
        stopAdvertising()
        stopDiscovery()
        node.links.values.toList().forEach { node.cut(it, CommonStatusCodes.ERROR) }
    }

    fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task<Void> {
        val peer = node.medium.nodes[endpointId]
        val peerClient = peer?.get()
        val peerName = peer?.adName
        val peerCallback = peerClient?.adCallback
        if (peer == null || peer === node || peerName == null || peerCallback == null) return fail(UNKNOWN_ENDPOINT)
        val old = node.links[endpointId]
        if (old != null) return fail(if (old.connected) ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT else CommonStatusCodes.ERROR)
        val link = Link(node, peer)
        node.links[endpointId] = link
        peer.links[node.id] = link
        lifecycle[endpointId] = callback
        peerClient.lifecycle[node.id] = peerCallback
        post { callback.onConnectionInitiated(endpointId, ConnectionInfo(peerName)) }
        post { peerCallback.onConnectionInitiated(node.id, ConnectionInfo(name)) }
        return done()
    }

    fun acceptConnection(endpointId: String, callback: PayloadCallback): Task<Void> {
        val link = node.links[endpointId] ?: return fail(UNKNOWN_ENDPOINT)
        if (link.connected) return fail(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
        payloads[endpointId] = callback
        link.accepted += node
        if (link.connected) for (n in listOf(link.a, link.b)) {
            val other = link.other(n).id
            val cb = n.get()?.lifecycle?.get(other) ?: continue
            post { cb.onConnectionResult(other, ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))) }
        }
        return done()
    }

    fun rejectConnection(endpointId: String): Task<Void> {
        val link = node.links[endpointId] ?: return fail(UNKNOWN_ENDPOINT)
        if (link.connected) return fail(ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT)
        lifecycle[endpointId]?.let { cb -> post { cb.onConnectionResult(endpointId, ConnectionResolution(Status(REJECTED))) } }
        node.cut(link, REJECTED)
        return done()
    }

    fun disconnectFromEndpoint(endpointId: String) {
        node.links[endpointId]?.let { node.cut(it, CommonStatusCodes.ERROR) }
    }

    fun sendPayload(endpointId: String, payload: Payload): Task<Void> {
        val link = node.links[endpointId]?.takeIf { it.connected }
        val cb = link?.other(node)?.get()?.payloads?.get(node.id) ?: return fail(NOT_CONNECTED)
        // The other side gets its own copy of the bytes, as after a transfer.
        val bytes = payload.asBytes()!!.copyOf()
        post { cb.onPayloadReceived(node.id, Payload.fromBytes(bytes)) }
        return done()
    }
}
