// Replacement for the option, callback and value types of Google Play services' Nearby Connections
// (play-services-nearby is not served); only what the app uses. See ConnectionsClient.kt.
package com.google.android.gms.nearby.connection

import com.google.android.gms.common.api.Status

class Strategy private constructor() {
    companion object {
        /**
         * Only P2P_CLUSTER exists here; Play services also offers P2P_STAR and P2P_POINT_TO_POINT.
         */
        @JvmField val P2P_CLUSTER = Strategy()
    }
}

// The one in-memory medium has a single strategy and no power modes, so the options carry nothing.
class AdvertisingOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy) = this
        fun setLowPower(lowPower: Boolean) = this
        fun build() = AdvertisingOptions()
    }
}

class DiscoveryOptions private constructor() {
    class Builder {
        fun setStrategy(strategy: Strategy) = this
        fun setLowPower(lowPower: Boolean) = this
        fun build() = DiscoveryOptions()
    }
}

object ConnectionsStatusCodes {
    const val STATUS_OK = 0
    const val STATUS_ALREADY_ADVERTISING = 8001
    const val STATUS_ALREADY_DISCOVERING = 8002
    const val STATUS_ALREADY_CONNECTED_TO_ENDPOINT = 8003
}

class ConnectionInfo internal constructor(val endpointName: String)

class DiscoveredEndpointInfo internal constructor(val endpointName: String)

class ConnectionResolution internal constructor(val status: Status)

/**
 * Carries no fields, unlike the real update, which reports a status and bytes transferred.
 */
class PayloadTransferUpdate private constructor()

class Payload private constructor(private val bytes: ByteArray) {
    /**
     * Always BYTES here; real payloads can also be of FILE or STREAM type.
     */
    val type: Int get() = Type.BYTES
    fun asBytes(): ByteArray? = bytes

    object Type {
        const val BYTES = 1
    }

    companion object {
        @JvmStatic fun fromBytes(bytes: ByteArray) = Payload(bytes)
    }
}

abstract class ConnectionLifecycleCallback {
    abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
    abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
    abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
    abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
    abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
    abstract fun onPayloadReceived(endpointId: String, payload: Payload)
    abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
