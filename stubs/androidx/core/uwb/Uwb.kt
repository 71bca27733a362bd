// Stand-in for androidx.core.uwb (Jetpack Core-UWB): the library is not served and UWB is a chip on the
// device. Only the members UwbRangingManager calls. The stand-in chip supports distance, azimuth and
// elevation; each session scope gets a random 2-byte local address and the controller uses channel 9,
// preamble index 11. prepareSession's flow yields only what a test or a run feeds through UwbStandIn for
// the peer's address (a position or the peer lost); nothing is made up here.
package androidx.core.uwb

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.receiveAsFlow

class UwbAddress(val address: ByteArray)

class UwbDevice(val address: UwbAddress)

class UwbComplexChannel(val channel: Int, val preambleIndex: Int)

class RangingCapabilities(
    val isDistanceSupported: Boolean,
    val isAzimuthalAngleSupported: Boolean,
    val isElevationAngleSupported: Boolean,
)

class RangingParameters(
    val uwbConfigType: Int,
    val sessionId: Int,
    val subSessionId: Int,
    val sessionKeyInfo: ByteArray?,
    val subSessionKeyInfo: ByteArray?,
    val complexChannel: UwbComplexChannel?,
    val peerDevices: List<UwbDevice>,
    val updateRateType: Int,
) {
    companion object {
        const val CONFIG_UNICAST_DS_TWR = 1
        const val RANGING_UPDATE_RATE_FREQUENT = 2
    }
}

class RangingMeasurement(val value: Float)

class RangingPosition(
    val distance: RangingMeasurement?,
    val azimuth: RangingMeasurement?,
    val elevation: RangingMeasurement?,
)

sealed class RangingResult(val device: UwbDevice) {
    class RangingResultPosition(device: UwbDevice, val position: RangingPosition) : RangingResult(device)
    class RangingResultPeerDisconnected(device: UwbDevice) : RangingResult(device)
    class RangingResultInitialized(device: UwbDevice) : RangingResult(device)
    class RangingResultFailure(device: UwbDevice) : RangingResult(device)
}

open class UwbClientSessionScope {
    val localAddress = UwbAddress(Random.nextBytes(2))
    val rangingCapabilities = RangingCapabilities(true, true, true)

    fun prepareSession(parameters: RangingParameters): Flow<RangingResult> =
        parameters.peerDevices.map { UwbStandIn.queue(it.address.address).receiveAsFlow() }.merge()
}

class UwbControleeSessionScope : UwbClientSessionScope()

class UwbControllerSessionScope : UwbClientSessionScope() {
    val uwbComplexChannel = UwbComplexChannel(9, 11)
}

class UwbManager private constructor() {
    fun controllerSessionScope() = UwbControllerSessionScope()
    fun controleeSessionScope() = UwbControleeSessionScope()

    companion object {
        fun createInstance(context: Context) = UwbManager()
    }
}

/** Feeds the stand-in chip: what a test or a run measures for the peer with this UWB address. */
object UwbStandIn {
    private val queues = ConcurrentHashMap<List<Byte>, Channel<RangingResult>>()

    internal fun queue(peer: ByteArray) = queues.computeIfAbsent(peer.toList()) { Channel(Channel.UNLIMITED) }

    fun position(peer: ByteArray, distance: Float, azimuth: Float, elevation: Float) {
        val measured = RangingPosition(RangingMeasurement(distance), RangingMeasurement(azimuth), RangingMeasurement(elevation))
        queue(peer).trySend(RangingResult.RangingResultPosition(UwbDevice(UwbAddress(peer)), measured))
    }

    fun peerLost(peer: ByteArray) {
        queue(peer).trySend(RangingResult.RangingResultPeerDisconnected(UwbDevice(UwbAddress(peer))))
    }
}
