package com.alsavo

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.alsavo.location.LocationTracker
import com.alsavo.nearby.NearbyAlertService
import com.alsavo.ui.ConfigScreen
import com.alsavo.ui.downloadOfflineArea
import com.alsavo.ui.theme.ProximitTheme
import com.alsavo.update.UpdateChecker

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
                    prefs = prefs,
                    themeMode = themePref.value,
                    onThemeChange = { themePref.value = it; prefs.edit().putString(PREF_THEME, it).apply() },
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
            NearbyAlertService.start(this, alertMode = true)
        } else {
            NearbyAlertService.start(this, alertMode = false)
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

/*
 * Builds the app's root screen and decides what the user sees at each stage. It first checks the
 * runtime permissions and asks for any that are missing; until all are granted it shows only a
 * permission gate. Once granted, it starts the controller and the location tracker. It then lays
 * out a top status bar, a bottom tab bar, an optional update banner, and either the config screen
 * or the animated content of the selected tab. All this state is held with remember, so it lasts
 * for the life of this composition, except bgAlert, which is also saved in SharedPreferences.
 */

/**
 * The position of each label is its tab index, and the when in ProximitAppTabContent uses the same index to
 * pick a screen, so reordering this list means reordering those branches too.
 */
private val TAB_LABELS = listOf("Radar", "Papos", "Mapa", "Órbitas", "Você")

/**
 * Root composable for the app. requiredPermissions is called again at each check and each request,
 * so it must return the same list every time it is called.
 */
@Composable
internal fun ProximitApp(
    controller: ProximityController,
    locationTracker: LocationTracker,
    prefs: SharedPreferences,
    requiredPermissions: () -> List<String>,
    themeMode: String,
    onThemeChange: (String) -> Unit,
) {
    val context = LocalContext.current
    // Computed only when first composed, from checkSelfPermission for every required permission.
    // After that, only the launcher result changes it.
    var granted by remember {
        mutableStateOf(requiredPermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        })
    }
    val launcher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // True only if every permission in the result map was granted, so a single denial
            // keeps the gate up. Note that all on an empty map yields true.
            granted = it.values.all { v -> v }
        }
    // Asks for the permissions once on entry, and only if they are missing.
    LaunchedEffect(Unit) { if (!granted) launcher.launch(requiredPermissions().toTypedArray()) }

    // Avisa quando chega um like.
    LaunchedEffect(Unit) {
        // Collects for as long as this composable is in the tree and shows one toast per emitted
        // name.
        controller.likeReceived.collect(LikeCollector(context))
    }

    // Keyed on granted, so when the launcher flips it to true the effect restarts and the
    // controller and tracker start. It is placed above the early return so it is registered on
    // both paths.
    LaunchedEffect(granted) {
        if (granted) {
            controller.start()
            locationTracker.start()
        }
    }
    // Early return: nothing below, including tab and config state, is composed until all
    // permissions are granted.
    if (!granted) {
        PermissionGate { launcher.launch(requiredPermissions().toTypedArray()) }
        return
    }

    var tab by remember { mutableIntStateOf(0) }
    var showConfig by remember { mutableStateOf(false) }
    // Starts from the saved "bg_alert" value, false if absent. The config callback writes each
    // change back.
    var bgAlert by remember { mutableStateOf(prefs.getBoolean(MainActivity.PREF_BG_ALERT, false)) }
    // Consulta se há atualização, uma vez por abertura.
    var update by remember { mutableStateOf<UpdateChecker.UpdateInfo?>(null) }
    // Runs once per entry into this composition. A null result means no banner is shown.
    LaunchedEffect(Unit) { update = UpdateChecker.check(context) }
    val status by controller.nearby.status.collectAsState()
    val eps by controller.nearby.endpoints.collectAsState()

    // Linha de status no HUD da Home; contagem de devices no Scanner.
    val chip = when {
        showConfig -> null
        tab == 0 -> status
        // With three endpoints on the map tab the chip reads "3 por perto"; with none it falls to
        // null and the chip is hidden. An open config also hides it.
        tab == 2 && eps.isNotEmpty() -> "${eps.size} por perto"
        else -> null
    }

    // The bottom bar is removed while config is open, so leaving config goes only through
    // ConfigScreen's close callback.
    Scaffold(
        topBar = { TopHud(chip) { showConfig = true } },
        bottomBar = { if (!showConfig) BottomNav(tab) { tab = it } },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // "Depois" sets update to null, and since the check effect does not run again, the
            // banner stays hidden for this composition.
            update?.let { info ->
                UpdateBanner(
                    info,
                    onDownload = {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW,
                                Uri.parse(info.url))
                        )
                    },
                    onDismiss = { update = null },
                )
            }
            // weight(1f) gives the body all the height left under the banner.
            val body = Modifier.weight(1f).fillMaxWidth()
            if (showConfig) {
                // The toggle callback updates state and saves it with apply. The offline-area
                // callback does nothing when cur is null. The last callback closes config.
                ConfigScreen(controller, locationTracker, bgAlert, {
                    bgAlert = it; prefs.edit().putBoolean(MainActivity.PREF_BG_ALERT, it).apply()
                }, { cur ->
                    cur?.let { downloadOfflineArea(context, it) }
                }, { showConfig = false }, body)
            } else {
                // The incoming tab fades in over 220 ms while sliding up from 1/24 of its height;
                // the outgoing one fades out in 120 ms.
                AnimatedContent(
                    tab,
                    body,
                    transitionSpec = {
                        (fadeIn(tween(220)) + slideInVertically(tween(220)) { it / 24 }) togetherWith
                            fadeOut(tween(120))
                    },
                    label = "tab",
                ) {
                    ProximitAppTabContent(it, controller, locationTracker, themeMode, onThemeChange)
                }
            }
        }
    }
}

/** Cabeçalho: marca na esquerda; status e ⚙️ na direita. */
@Composable
private fun TopHud(status: String?, onConfig: () -> Unit) {
    // statusBarsPadding keeps the row below the system status bar.
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(start = 20.dp, top = 6.dp, end = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("PROXIMIT", style = MaterialTheme.typography.labelLarge, letterSpacing = 4.sp,
            fontFamily = FontFamily.Monospace)
        Spacer(Modifier.weight(1f))
        if (status != null) {
            // A background luminance under 0.5 counts as dark, and the chip text then uses
            // tertiary instead of primary so it stays readable.
            val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
            Surface(
                shape = RoundedCornerShape(99.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Text(status.uppercase(),
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelSmall, letterSpacing = 1.sp,
                    fontFamily = FontFamily.Monospace, maxLines = 1,
                    color = if (dark) MaterialTheme.colorScheme.tertiary
                            else MaterialTheme.colorScheme.primary)
            }
        }
        IconButton(onClick = onConfig) { Text("⚙️") }
    }
}

/** Navegação inferior minimalista: label monoespaçado com sublinhado na aba ativa. */
@Composable
private fun BottomNav(selected: Int, onSelect: (Int) -> Unit) {
    Surface(color = MaterialTheme.colorScheme.background) {
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(top = 10.dp, bottom = 8.dp)) {
            // Each tab gets weight(1f), so all five share the width equally and the whole column
            // area is clickable.
            TAB_LABELS.forEachIndexed { i, label ->
                val on = i == selected
                Column(
                    Modifier.weight(1f).clickable { onSelect(i) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(label.uppercase(), fontSize = 10.sp, letterSpacing = 2.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                        fontFamily = FontFamily.Monospace,
                        color = if (on) MaterialTheme.colorScheme.onBackground
                                else MaterialTheme.colorScheme.onSurfaceVariant)
                    // The underline is always laid out and is only transparent when the tab is not
                    // selected, so selecting a tab does not shift the labels.
                    Box(
                        Modifier.padding(top = 4.dp).size(18.dp, 2.dp)
                            .background(
                                if (on) MaterialTheme.colorScheme.primary else Color.Transparent,
                                RoundedCornerShape(1.dp),
                            )
                    )
                }
            }
        }
    }
}

/** Aviso de nova versão, com opção de baixar ou dispensar. */
@Composable
private fun UpdateBanner(
    info: UpdateChecker.UpdateInfo,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    Card(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("Nova versão ${info.versionName} disponível",
                style = MaterialTheme.typography.titleSmall)
            // Release notes are optional; when they are null no text line is added.
            info.notes?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            Row(verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onDownload) { Text("Baixar") }
                TextButton(onClick = onDismiss) { Text("Depois") }
            }
        }
    }
}

/**
 * Shown in place of the whole app until permissions are granted; the button runs the same
 * permission request again.
 */
@Composable
private fun PermissionGate(onRequest: () -> Unit) {
    Scaffold { p ->
        Column(Modifier.fillMaxSize().padding(p).padding(24.dp)) {
            Text("Proximit", style = MaterialTheme.typography.headlineMedium)
            Text(
                "Para descobrir aparelhos por perto, medir distância por UWB e mostrar o GPS, o app precisa das permissões de dispositivos próximos (Bluetooth/Wi-Fi), UWB e localização.",
                Modifier.padding(vertical = 16.dp),
                style = MaterialTheme.typography.bodyMedium
            )
            Button(onClick = onRequest) { Text("Conceder permissões") }
        }
    }
}
