package com.alsavo.nearby

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.collections.ArrayDeque
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Compara a variância por segundo da magnitude do acelerômetro deste
 *  aparelho com a enviada pelos peers; os peers cujo movimento se
 *  correlaciona com o local ficam em [movingWith]. */
class MotionCorrelator(
    context: Context,
    private val scope: CoroutineScope,
    /** Envia as últimas janelas locais (variâncias por segundo) pro(s) peer(s). */
    private val sendSignature: (List<Float>) -> Unit,
) {
    private val _movingWith = MutableStateFlow<Set<String>>(emptySet())
    val movingWith: StateFlow<Set<String>> = _movingWith.asStateFlow()

    // ---- estado local -----------------------------------------------------
    private val ownWindows = ArrayDeque<Float>()

    private var job: Job? = null

    // ---- peers: últimas janelas recebidas de cada um ----------------------
    private val peerWindows = mutableMapOf<String, ArrayDeque<Float>>()

    // ---- janela de 1s atual ----------------------------------------------
    private var samplesCount = 0

    /** Acumuladores da janela atual: soma das amostras (pra média) e soma dos
     *  quadrados (pra variância = E[x²]-E[x]²). */
    private var samplesSum = 0f
    /**
     * Example: samples 9 and 11 give sum 20 and square sum 202, so mean 10 and variance 202/2 -
     * 100 = 1.
     */
    private var samplesSqSum = 0f

    private var listening = false

    private val appContext = context.applicationContext
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // Magnitude da aceleração, acumulada na janela atual.
            val mag = sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2])
            samplesSum += mag
            samplesSqSum += mag * mag
            samplesCount++
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    /** Liga o acelerômetro e, a cada segundo, fecha uma janela, envia a
     *  assinatura periodicamente e recompara com os peers. Sem acelerômetro,
     *  não faz nada. */
    fun start() {
        // Calling start while the loop is running does nothing, so the listener is never
        // registered twice.
        if (job?.isActive == true) return
        val sm = appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // With no accelerometer, listening stays false, so stop() skips unregistering.
        val accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
        sm.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI)
        listening = true
        job = scope.launch {
            var sinceBroadcast = 0
            while (isActive) {
                // Each pass closes one window of about one second. The window length follows the
                // delay, not the sensor timestamps.
                delay(1000L)

                // Variância da magnitude na janela que acabou.
                val localEnergy = if (samplesCount > 1) {
                    val mean = samplesSum / samplesCount
                    (samplesSqSum / samplesCount - mean * mean).coerceAtLeast(0f)
                } else 0f
                // Reset here so the next window holds only samples from after this point.
                samplesSum = 0f; samplesSqSum = 0f; samplesCount = 0

                ownWindows.addLast(localEnergy)
                // Keeps the most recent 24 windows, about 24 seconds.
                while (ownWindows.size > WINDOW_KEEP) ownWindows.removeFirst()

                // Sends on every 5th window, and only once five exist. Each send carries the five
                // windows since the previous send, so peers get each window once.
                if (++sinceBroadcast >= SEND_EVERY_SECONDS) {
                    sinceBroadcast = 0
                    if (ownWindows.size >= SEND_EVERY_SECONDS) {
                        sendSignature(ownWindows.toList().takeLast(SEND_EVERY_SECONDS))
                    }
                }
                // Runs on every window, even when nothing was sent, so the result updates once per
                // second.
                recomputeAll()
            }
        }
    }

    /** Para a leitura do sensor e descarta todo o histórico local e dos peers. */
    fun stop() {
        job?.cancel(); job = null
        if (listening) {
            (appContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(listener)
            listening = false
        }
        ownWindows.clear()
        peerWindows.clear()
        _movingWith.value = emptySet()
    }

    /** Chamada quando um peer manda a assinatura dele: os valores entram no
     *  histórico do peer, limitado a WINDOW_KEEP janelas. */
    fun onPeerSignature(endpointId: String, values: List<Float>) {
        val dq = peerWindows.getOrPut(endpointId) { ArrayDeque() }
        values.forEach { dq.addLast(it) }
        // Peer batches of five fill the same 24-window history as the local one.
        while (dq.size > WINDOW_KEEP) dq.removeFirst()
        recomputeAll()
    }

    /** Chamada quando um peer some — descarta o histórico dele. */
    fun onPeerGone(endpointId: String) {
        peerWindows.remove(endpointId)
        // Drops the peer from the result now instead of waiting for the next recompute.
        _movingWith.value = _movingWith.value - endpointId
    }

    /** Recompara o estado local com TODOS os peers — disparada tanto pela
     *  janela local nova (a cada 1s) quanto pela assinatura recém-chegada de
     *  um peer. */
    private fun recomputeAll() {
        val own = ownWindows.toList()
        // Until 10 local windows exist, movingWith keeps its previous value.
        if (own.size < MIN_OVERLAP) return
        _movingWith.value = peerWindows.mapNotNull { (id, dq) ->
            val peer = dq.toList()
            // Compares the most recent n windows of both sides, aligned at their ends. Example: 24
            // local and 15 peer windows compare the last 15 of each.
            val n = minOf(own.size, peer.size)
            if (n < MIN_OVERLAP) return@mapNotNull null
            val a = own.takeLast(n)
            val b = peer.takeLast(n)
            // Sem movimento suficiente em algum dos lados, não há sinal para comparar.
            if (a.average() < MIN_ACTIVITY || b.average() < MIN_ACTIVITY) return@mapNotNull null
            // The threshold is strictly greater than 0.65. Anti-correlated movement never
            // qualifies.
            if (pearson(a, b) > CORRELATION_THRESHOLD) id else null
        }.toSet()
    }

    /** Correlação de Pearson entre a e b; 0 se algum dos lados não varia. */
    private fun pearson(a: List<Float>, b: List<Float>): Float {
        val n = a.size
        val ma = a.average().toFloat(); val mb = b.average().toFloat()
        var num = 0f; var da = 0f; var db = 0f
        for (i in 0 until n) {
            val xa = a[i] - ma; val xb = b[i] - mb
            num += xa * xb; da += xa * xa; db += xb * xb
        }
        // A constant series would divide by zero, so it returns 0 and stays below the threshold.
        // Otherwise the result lies in [-1, 1].
        return if (da <= 0f || db <= 0f) 0f else num / sqrt(da * db)
    }

    companion object {
        private const val WINDOW_KEEP = 24
        private const val SEND_EVERY_SECONDS = 5
        private const val MIN_OVERLAP = 10
        private const val CORRELATION_THRESHOLD = 0.65f

        /** Média mínima da variância por janela que os dois lados precisam ter
         *  para que a correlação seja considerada. */
        private const val MIN_ACTIVITY = 0.15f
    }
}
