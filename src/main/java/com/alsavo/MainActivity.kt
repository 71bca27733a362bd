package com.alsavo

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alsavo.location.LocationTracker
import com.alsavo.nearby.NearbyAlertService
import com.alsavo.ui.theme.ProximitTheme

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        locationTracker = LocationTracker(this)
        controller = ProximityController(this, lifecycleScope, locationTracker)

        setContent {
            // A missing stored value counts as "light"; any stored value other than "light" or
            // "dark" follows the system theme.
            val themePref = remember { mutableStateOf(prefs.getString(PREF_THEME, "light") ?: "light") }
            val dark = when (themePref.value) {
                "light" -> false
                "dark" -> true
                else -> isSystemInDarkTheme()
            }
            ProximitTheme(darkTheme = dark) {
                ProximitApp(
                    controller = controller,
                    locationTracker = locationTracker,
                    themeMode = themePref.value,
                    onThemeChange = { themePref.value = it },
                    requiredPermissions = ::requiredPermissions
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // App visível: cancela o service de alerta, app assume
        NearbyAlertService.stop(this)
        // Without every permission nothing is started here, and onStop then skips the service
        // hand-off.
        if (hasAllPermissions()) {
            val bgAlert = prefs.getBoolean(PREF_BG_ALERT, false)
            if (bgAlert) {
                // Volta ao primeiro plano: reinicia o próprio controller
                controller.stop()
            }
            controller.start()
            locationTracker.start()
        }
    }

    override fun onStop() {
        // Nothing was started in onStart, so there is nothing to hand over to the service.
        if (!hasAllPermissions()) { super.onStop(); return }

        val bgAlert = prefs.getBoolean(PREF_BG_ALERT, false)
        // With background alerts on, the activity's tracker and controller stop and the service
        // takes over; otherwise they keep running beside it.
        if (bgAlert) {
            locationTracker.stop()
            controller.stop()
            NearbyAlertService.start(this, backgroundMode = true)
        } else {
            NearbyAlertService.start(this, backgroundMode = false)
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Skipped on configuration changes, and when background alerts are on, so the service
        // outlives the closed activity.
        if (isFinishing && !prefs.getBoolean(PREF_BG_ALERT, false)) {
            NearbyAlertService.stop(this)
        }
        super.onDestroy()
    }

    private fun hasAllPermissions() = requiredPermissions().all {
        ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Lazy so the preferences are first read in onCreate, after the activity's context is
     * attached, not during construction.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("proximit", MODE_PRIVATE) }

    fun requiredPermissions(): List<String> =
        buildList {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
            add(Manifest.permission.BLUETOOTH_CONNECT)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.NEARBY_WIFI_DEVICES)
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            // Asked only where UWB hardware exists, so hasAllPermissions can still pass on devices
            // without it.
            if (packageManager.hasSystemFeature("android.hardware.uwb")) {
                add(Manifest.permission.UWB_RANGING)
            }
        }

    companion object {
        const val PREF_THEME = "theme_mode"
        const val PREF_BG_ALERT = "bg_alert"
    }

    private lateinit var controller: ProximityController
    private lateinit var locationTracker: LocationTracker
}
