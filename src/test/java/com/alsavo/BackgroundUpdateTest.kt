package com.alsavo

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import com.alsavo.nearby.NearbyAlertService
import com.alsavo.nearby.NearbyRepository
import com.alsavo.stubs.UpdateServer
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Strategy
import android.os.SystemClock
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// The service's cooldown reads System.currentTimeMillis: instrumented, it follows the looper's clock from the phone's wall time
@Config(instrumentedPackages = ["com.alsavo.nearby"])
class BackgroundUpdateTest {
    @Before
    fun wallClock() { SystemClock.setCurrentTimeMillis(System.currentTimeMillis()) }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private fun titles() = notifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    /** Leaves the app and runs the service it starts; returns the activity's controller. */
    private fun leaveApp(bgAlert: Boolean): ActivityController<MainActivity> {
        val c = launchApp()
        if (bgAlert) { c.get().tapLabel("⚙️"); c.get().toggleBeside("Avisar em segundo plano") }
        c.pause().stop()
        idle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(NearbyAlertService::class.java.name, intent.component!!.className)
        Robolectric.buildService(NearbyAlertService::class.java, intent).create().startCommand(0, 1)
        idle()
        return c
    }

    /** Asks the service's endpoint for a connection; returns the status code of the answer. */
    private fun requestService(peer: Peer, serviceEndpoint: String): Int {
        var code = -1
        peer.client.requestConnection(peer.name, serviceEndpoint, object : ConnectionLifecycleCallback() {
            override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {}
            override fun onConnectionResult(endpointId: String, result: ConnectionResolution) { code = result.status.statusCode }
            override fun onDisconnected(endpointId: String) {}
        })
        idle()
        return code
    }

    private fun Peer.discover(found: MutableMap<String, String>) = client.startDiscovery(NearbyRepository.SERVICE_ID,
        object : EndpointDiscoveryCallback() {
            override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) { found[info.endpointName] = endpointId }
            override fun onEndpointLost(endpointId: String) { found.values.remove(endpointId) }
        }, DiscoveryOptions.Builder().setStrategy(Strategy.P2P_CLUSTER).build())

    @Test
    fun job21_backgroundAlertServiceTakesOverAndNotifies() {
        val c = leaveApp(bgAlert = true)
        val a = c.get()
        assertEquals("parado", a.proximity.nearby.status.value)
        val peer = Peer().advertise()
        val found = mutableMapOf<String, String>()
        peer.discover(found)
        idle()
        assertEquals(1, titles().count { it == "Aparelho por perto" })
        assertTrue(notifications.any { it.extras.getString(Notification.EXTRA_TEXT)!!.contains("\"Pixel-7-beef\"") })
        val bgName = "!bg:" + a.proximity.localName
        assertNotEquals(ConnectionsStatusCodes.STATUS_OK, requestService(peer, found.getValue(bgName)))
        while (shadowOf(app).nextStoppedService != null) continue
        c.restart().resume()
        idle()
        assertEquals(NearbyAlertService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun alertServiceNotifiesOncePerNamePerFiveMinutes() {
        Robolectric.buildService(NearbyAlertService::class.java, Intent()).create().startCommand(0, 1)
        val peer = Peer().advertise()
        val found = mutableMapOf<String, String>()
        peer.discover(found)
        idle()
        val service = found.keys.single { it.startsWith("!bg:") }
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue("Aparelho por perto" in titles())
        nm.cancelAll()
        peer.client.stopAdvertising(); peer.advertise()
        requestService(peer, found.getValue(service))
        idle(4 * 60 * 1000)
        assertFalse("Aparelho por perto" in titles())
        requestService(Peer("Galaxy-S24-0002"), found.getValue(service))
        assertEquals(1, titles().count { it == "Aparelho por perto" })
        idle(60 * 1000 + 10)
        requestService(peer, found.getValue(service))
        assertEquals(2, titles().count { it == "Aparelho por perto" })
    }

    @Test
    fun alertServiceRadiosStopWithAlertOffAndWhenItEnds() {
        val service = Robolectric.buildService(NearbyAlertService::class.java, Intent()).create().startCommand(0, 1)
        val found = mutableMapOf<String, String>()
        Peer().discover(found)
        idle()
        assertTrue(found.keys.any { it.startsWith("!bg:") })
        service.withIntent(Intent().putExtra("alert_mode", false)).startCommand(0, 2)
        idle()
        assertTrue(found.isEmpty())
        service.withIntent(Intent()).startCommand(0, 3)
        idle()
        assertTrue(found.keys.any { it.startsWith("!bg:") })
        service.destroy()
        idle()
        assertTrue(found.isEmpty())
    }

    @Test
    fun withAlertOffTheServiceOnlyKeepsItsNotification() {
        leaveApp(bgAlert = false)
        Peer().advertise()
        idle(1000)
        assertEquals(listOf("Proximit ativo"), titles())
    }

    private fun launchWithUpdate(json: String): MainActivity {
        System.setProperty("proximit.updateUrl", UpdateServer(json).start())
        return launchApp().get()
    }

    private fun MainActivity.waitForBanner(): Boolean {
        repeat(40) {
            if (screenTexts(this).any { it.startsWith("Nova versão") }) return true
            Thread.sleep(50); idle(100)
        }
        return false
    }

    @After
    fun clearUpdateUrl() { System.clearProperty("proximit.updateUrl") }

    @Test
    fun job22_newerVersionShowsBanner() {
        val a = launchWithUpdate("""{"versionCode":2,"versionName":"1.1","url":"https://example.org/p.apk","notes":"Correções"}""")
        assertTrue(a.waitForBanner())
        assertTrue(listOf("Nova versão 1.1 disponível", "Correções").all { it in screenTexts(a) })
        a.tapLabel("Baixar")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.org/p.apk"), open.action to open.data)
        a.tapLabel("Depois")
        assertFalse(screenTexts(a).any { it.startsWith("Nova versão") })
    }

    @Test
    fun noBannerForSameVersionOrFailure() {
        assertFalse(launchWithUpdate("""{"versionCode":1,"versionName":"1.0","url":"u"}""").waitForBanner())
        assertFalse(launchWithUpdate("""{"versionName":"9.0","url":"u"}""").waitForBanner())
    }
}
