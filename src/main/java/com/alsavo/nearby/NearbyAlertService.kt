/*
 * Runs a foreground service that always shows a fixed notification and, in alert mode, advertises
 * and discovers other devices on the shared service ID without keeping any connection.
 * onStartCommand turns the radios on or off to match the requested mode, and the radiosStarted
 * flag, shared with stopRadios and onDestroy, keeps repeated start commands from starting them
 * twice and lets only a running session be stopped. Both discovered endpoints and incoming
 * connection requests go through notifyNearby, which throttles alerts per display name and posts a
 * notification that opens MainActivity. Callers use the companion start and stop methods.
 */
package com.alsavo.nearby

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Strategy
import com.alsavo.MainActivity
import com.alsavo.R

/**
 * Serviço em primeiro plano de proximidade.
 *
 * No modo aviso, anuncia e procura outros aparelhos Proximit via Nearby em
 * baixo consumo e mostra uma NOTIFICAÇÃO quando um aparece; tocá-la abre o
 * app. Fora do modo aviso, só mantém a notificação fixa.
 */
class NearbyAlertService : Service() {

    /**
     * Created on first use, which happens in startRadios or stopRadios, so the client is never
     * built while alert mode stays off.
     */
    private val client: ConnectionsClient by lazy { Nearby.getConnectionsClient(this) }
    // Anti-spam: um aviso por aparelho a cada 5 minutos.
    private val lastAlertMillis = mutableMapOf<String, Long>()
    private var radiosStarted = false

    override fun onCreate() {
        super.onCreate()
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as in a sticky restart by the system, or a missing extra both count as
        // alert mode on.
        val alertMode = intent?.getBooleanExtra(EXTRA_ALERT_MODE, true) ?: true
        // Notificação fixa exigida pelo Android para o serviço existir.
        startForeground(ONGOING_ID, ongoingNotification(alertMode))
        // Advertising and discovery start once in alert mode, and stop when a restart turns alert
        // mode off or the service ends.
        if (alertMode && !radiosStarted) {
            radiosStarted = true
            startRadios()
        } else if (!alertMode && radiosStarted) {
            // stopRadios clears radiosStarted, so a later start command in alert mode starts the
            // radios again.
            stopRadios()
        }
        // START_STICKY lets the system recreate the service after killing it; the null intent that
        // follows falls into alert mode through the default above.
        return START_STICKY
    }

    override fun onDestroy() {
        // Guarded so a service that never entered alert mode does not touch the client.
        if (radiosStarted) stopRadios()
        super.onDestroy()
    }

    private fun stopRadios() {
        radiosStarted = false
        client.stopAdvertising()
        client.stopDiscovery()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Pedidos de conexão recebidos: avisa e recusa, o serviço não mantém conexões. */
    private val connectionCallback = object : ConnectionLifecycleCallback() {
        override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
            notifyNearby(info.endpointName)
            // The request has already served as a proximity signal, so it is refused right after
            // notifying.
            client.rejectConnection(endpointId)
        }

        override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {}
        override fun onDisconnected(endpointId: String) {}
    }

    /** Avisa a cada aparelho encontrado, sem conectar. */
    private val discoveryCallback = object : EndpointDiscoveryCallback() {
        override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
            notifyNearby(info.endpointName)
        }

        override fun onEndpointLost(endpointId: String) {}
    }

    private fun startRadios() {
        // Anuncia com o prefixo BG_PREFIX e procura outros aparelhos, ambos em baixo consumo.
        client.startAdvertising(
            "${DeviceIdentity.BG_PREFIX}${DeviceIdentity.localName(this)}",
            NearbyRepository.SERVICE_ID,
            connectionCallback,
            AdvertisingOptions.Builder()
                .setStrategy(Strategy.P2P_CLUSTER)
                .setLowPower(true)
                .build()
        ).addOnFailureListener { Log.w(TAG, "alerta: advertise falhou: ${it.message}") }

        client.startDiscovery(
            NearbyRepository.SERVICE_ID,
            discoveryCallback,
            DiscoveryOptions.Builder()
                .setStrategy(Strategy.P2P_CLUSTER)
                .setLowPower(true)
                .build()
        ).addOnFailureListener { Log.w(TAG, "alerta: discovery falhou: ${it.message}") }
    }

    /**
     * The cooldown is keyed by the display name with BG_PREFIX removed, so one device seen both by
     * discovery and by a connection request shares a single cooldown; a first sighting compares
     * against 0 and always passes.
     */
    private fun notifyNearby(rawName: String) {
        val name = DeviceIdentity.displayName(rawName)
        val now = System.currentTimeMillis()
        // With a 300000 ms cooldown, an alert at t=0 suppresses one at t=200000 but allows one at
        // t=300000.
        if (now - (lastAlertMillis[name] ?: 0L) < ALERT_COOLDOWN_MILLIS) return
        lastAlertMillis[name] = now

        // Request code 0 plus FLAG_UPDATE_CURRENT makes every alert reuse the same PendingIntent,
        // which just opens MainActivity.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, ALERT_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("Aparelho por perto")
            .setContentText("\"$name\" está ao alcance. Toque para conectar.")
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // Using the name's hash as the ID makes a new alert for the same device replace its
        // earlier one instead of stacking.
        getSystemService(NotificationManager::class.java)
            .notify(name.hashCode(), notification)
    }

    /**
     * Its title and text change with the mode, so a restart in the other mode updates the fixed
     * notification.
     */
    private fun ongoingNotification(alertMode: Boolean): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, ONGOING_CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(if (alertMode) "Proximit atento" else "Proximit ativo")
            .setContentText(
                if (alertMode) "Procurando aparelhos com Proximit por perto (baixo consumo)"
                else "Mantendo as conexões de proximidade com a tela apagada"
            )
            .setContentIntent(openApp)
            .setOngoing(true)
            .build()
    }

    /**
     * Runs in onCreate so both channels exist before onStartCommand posts the ongoing notification
     * and before any alert is sent.
     */
    private fun createChannels() {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                ONGOING_CHANNEL,
                "Busca em segundo plano",
                NotificationManager.IMPORTANCE_MIN
            )
        )
        manager.createNotificationChannel(
            NotificationChannel(
                ALERT_CHANNEL,
                "Aparelho por perto",
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }

    companion object {
        private const val TAG = "Proximit"
        private const val ONGOING_ID = 1
        private const val ONGOING_CHANNEL = "bg_scan"
        private const val ALERT_CHANNEL = "nearby_alert"
        private const val EXTRA_ALERT_MODE = "alert_mode"
        /**
         * Equals 300000 ms, five minutes.
         */
        private const val ALERT_COOLDOWN_MILLIS = 5 * 60 * 1000L

        /** @param alertMode true = modo AVISO DE PROXIMIDADE: anuncia e procura
         *  aparelhos e notifica quando um aparece; false = só mantém o serviço
         *  com a notificação fixa.
         */
        fun start(context: Context, alertMode: Boolean) {
            // startForegroundService obliges the service to call startForeground soon after
            // starting, which onStartCommand does before anything else.
            context.startForegroundService(
                Intent(context, NearbyAlertService::class.java)
                    .putExtra(EXTRA_ALERT_MODE, alertMode)
            )
        }

        fun stop(context: Context) {
            // Stopping the service triggers onDestroy, which stops advertising and discovery if
            // they were running.
            context.stopService(Intent(context, NearbyAlertService::class.java))
        }
    }
}
