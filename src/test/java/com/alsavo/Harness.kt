package com.alsavo

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.test.core.app.ApplicationProvider
import com.alsavo.nearby.NearbyRepository
import com.alsavo.uwb.OobMessage
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

val app: Application get() = ApplicationProvider.getApplicationContext()

/** Runs the main looper (and the coroutines and callbacks posted to it) for [millis] of clock time. */
fun idle(millis: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    if (millis == 0L) looper.idle() else looper.idleFor(Duration.ofMillis(millis))
}

/** Opens MainActivity as a user would: created, started, resumed, every permission allowed. */
fun launchApp(): ActivityController<MainActivity> {
    // Frames at a phone's pace: otherwise each frame runs at once, and the radar's endless sweep never lets the looper go idle
    ShadowChoreographer.setPaused(true)
    ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
    reviveUiDispatcher()
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle(100)
    allowRequestedPermissions(controller.get())
    idle(100)
    return controller
}

/**
 * Compose's UI dispatcher lives once per JVM, but the looper's queue is emptied after each test: a dispatch it had
 * posted then is lost and its "scheduled" flag stays set, so no later test would run an effect. Posts it again, and
 * drops the last test's frame waiters (its endless radar sweep).
 */
fun reviveUiDispatcher() {
    val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    (field("toRunOnFrame").get(d) as MutableList<*>).clear()
    field("scheduledFrameDispatch").setBoolean(d, false)
    if (field("scheduledTrampolineDispatch").getBoolean(d)) (field("handler").get(d) as Handler).post(field("dispatchCallback").get(d) as Runnable)
}

/** The controller that MainActivity built. */
val MainActivity.proximity: ProximityController
    get() = MainActivity::class.java.getDeclaredField("controller").apply { isAccessible = true }.get(this) as ProximityController

/**
 * A second phone in the same process: a client of the Nearby replacement that advertises [name] on the
 * app's service, accepts the app's connection request and speaks OobMessage.
 */
class Peer(val name: String = "Pixel-7-beef", private val accept: Boolean = true) {
    val client = Nearby.getConnectionsClient(app)
    val received = mutableListOf<OobMessage>()
    var endpointId: String? = null
    var disconnected = false

    private val payloads = object : PayloadCallback() {
        override fun onPayloadReceived(endpointId: String, payload: Payload) {
            OobMessage.decode(payload.asBytes()!!)?.let { received += it }
        }
        override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

    private val lifecycle = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            if (accept) client.acceptConnection(endpointId, payloads) else client.rejectConnection(endpointId)
        }
        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
            if (result.status.statusCode == ConnectionsStatusCodes.STATUS_OK) this@Peer.endpointId = endpointId
        }
        override fun onDisconnected(endpointId: String) { disconnected = true; this@Peer.endpointId = null }
    }

    fun advertise(): Peer {
        client.startAdvertising(name, NearbyRepository.SERVICE_ID, lifecycle,
            AdvertisingOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())
        return this
    }

    fun send(message: OobMessage) {
        client.sendPayload(endpointId!!, Payload.fromBytes(message.encode()))
        idle(20) // past the next frame: a layout pass pending holds back the posted delivery until then
    }

    fun hello(nick: String? = null, policy: String = "open", hasUwb: Boolean = false, avatarHash: String? = null) =
        send(OobMessage.Hello(name, hasUwb, nick, avatarHash, policy))

    inline fun <reified T : OobMessage> all(): List<T> = received.filterIsInstance<T>()
}

/** Launches the app with an advertising peer and lets them connect; the peer then says Hello. */
fun launchWithPeer(peer: Peer = Peer(), nick: String? = null, policy: String = "open"): ActivityController<MainActivity> {
    peer.advertise()
    val app = launchApp()
    idle(500)
    peer.hello(nick, policy)
    idle(100)
    return app
}

/** The app's endpoint id for the peer's name. */
fun ProximityController.endpointOf(peer: Peer): String =
    nearby.endpoints.value.values.first { it.name == peer.name }.id
