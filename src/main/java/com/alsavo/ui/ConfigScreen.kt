/*
 * Builds a full-screen, scrollable settings screen from a ProximityController and a
 * LocationTracker. Most values are read from flows with collectAsState, so the screen redraws
 * whenever the controller or tracker emits. Changes go back to the controller directly, or to the
 * caller through the onBack, onBgAlertChange and onDownloadOfflineMap callbacks. The
 * background-alert switch is controlled by the caller. The chat policy is copied into local state,
 * and dev mode and the block list follow their flows. GnssPanel turns the tracker's GpsState into
 * text lines for the position fix and the satellites.
 */
package com.alsavo.ui

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.alsavo.ProximityController
import com.alsavo.location.LocationTracker
import java.util.Locale

/**
 * Tela CONFIGURAÇÕES (drill-in) — separada do mapa, ocupando a tela inteira.
 */
@Composable
fun ConfigScreen(
    controller: ProximityController,
    tracker: LocationTracker,
    bgAlertEnabled: Boolean,
    onBgAlertChange: (Boolean) -> Unit,
    onDownloadOfflineMap: (Location?) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These subscriptions recompose the screen on every new value. caps only feeds
    // CapabilitiesCard, while gps drives both the offline-map button and GnssPanel.
    val caps by controller.uwb.capabilities.collectAsState()
    val radioStatus by controller.nearby.status.collectAsState()
    val gps by tracker.state.collectAsState()

    // Versão vinda do packageInfo ("?" se não der para ler). Lido uma vez e
    // memorizado.
    val context = LocalContext.current
    // With no keys, remember runs this lookup only on the first composition. runCatching turns a
    // lookup exception into null, and a null versionName falls back to "?" too, so the footer
    // always has a value.
    val appVersion = remember {
        runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "?"
    }

    // Because verticalScroll is applied before padding, the 16 dp padding sits inside the
    // scrolling content and scrolls with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Navigation is left to the caller; this screen only reports the tap.
            IconButton(onClick = onBack) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Voltar")
            }
            Text("Config", style = MaterialTheme.typography.headlineSmall)
        }
        Spacer(Modifier.size(12.dp))

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Identidade", style = MaterialTheme.typography.titleSmall)
                Text(controller.localName, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodyMedium)
                // radioStatus is shown through its string form, whatever type the status flow
                // carries.
                Text("rádios: $radioStatus", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }

        Spacer(Modifier.size(12.dp))
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Avisar em segundo plano", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Com o app fechado, notifica quando alguém com Proximit chegar perto",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The switch is fully controlled: it shows bgAlertEnabled and only reports taps. If
            // the caller does not pass back a new value, the switch stays where it was.
            Switch(checked = bgAlertEnabled, onCheckedChange = onBgAlertChange)
        }

        // Chat: quem pode te chamar.
        Spacer(Modifier.size(12.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Quem pode te chamar", style = MaterialTheme.typography.titleSmall)
                // The policy is read from the controller once, when this card enters composition,
                // and is then kept locally. A chip tap sets the local value first, so the
                // selection moves at once, and then sends the same key to setChatPolicy.
                var chatPolicy by remember { mutableStateOf(controller.chatPolicy()) }
                Row(Modifier.padding(top = 8.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The keys "open", "wave" and "off" are both what setChatPolicy receives and
                    // what chatPolicy is compared against. A stored policy that matches none of
                    // them leaves every chip unselected.
                    listOf("open" to "Todos por perto", "wave" to "Só com aceno", "off" to "Ninguém").forEach { (key, label) ->
                        FilterChip(
                            selected = chatPolicy == key,
                            onClick = { chatPolicy = key; controller.setChatPolicy(key) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        }

        // Dev mode — libera distância/radar/mapa exato sem exigir aceno mútuo.
        Spacer(Modifier.size(12.dp))
        // Unlike chatPolicy, dev mode comes from a flow. The switch sends the new value to
        // setDevMode and only moves once the flow emits that value back.
        val devMode by controller.devMode.collectAsState()
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Modo desenvolvedor", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "Libera distância, radar e mapa exato SEM exigir aceno mútuo. Deixe ligado para testar; desligue para ver o gate de privacidade real.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = devMode,
                onCheckedChange = { controller.setDevMode(it) },
            )
        }

        Spacer(Modifier.size(12.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("Mapa offline", style = MaterialTheme.typography.titleSmall)
                Text(
                    "Baixa os tiles da sua área atual para o mapa funcionar sem internet.",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.size(8.dp))
                // The location is read at click time. Because the button is disabled while there
                // is no fix, this button never passes null to the callback, even though its
                // parameter type allows it.
                OutlinedButton(
                    onClick = { onDownloadOfflineMap(gps.location) },
                    enabled = gps.location != null,
                ) {
                    Text(if (gps.location == null) "Aguardando GPS…" else "Baixar área atual")
                }
            }
        }

        // This card is only composed when the flow holds at least one name. Unblocking the last
        // name removes the card on the next emission.
        val blocked by controller.blockList.blocked.collectAsState()
        if (blocked.isNotEmpty()) {
            Spacer(Modifier.size(12.dp))
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text("Bloqueados", style = MaterialTheme.typography.titleSmall)
                    blocked.forEach { name ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(name, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                            // Unblocking is keyed by the displayed name string. The row disappears
                            // only when the blocked flow emits a list without that name.
                            TextButton(onClick = { controller.blockList.unblock(name) }) { Text("Desbloquear") }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.size(12.dp))
        CapabilitiesCard(caps)

        Spacer(Modifier.size(12.dp))
        GnssPanel(gps)

        Spacer(Modifier.size(16.dp))
        Text(
            "Proximit v$appVersion",
            style = MaterialTheme.typography.labelSmall,
            fontFamily = FontFamily.Monospace,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.align(Alignment.CenterHorizontally),
        )
        Spacer(Modifier.size(12.dp))
    }
}

/**
 * Shows the latest fix, or a waiting message when there is none. state.gnss is read in either
 * case, so satellite counts appear even before the first fix.
 */
@Composable
private fun GnssPanel(state: LocationTracker.GpsState, modifier: Modifier = Modifier) {
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text("GNSS", style = MaterialTheme.typography.titleSmall)
            val loc = state.location
            if (loc == null) {
                Text("Aguardando fix GPS…", style = MaterialTheme.typography.bodyMedium)
            } else {
                // Locale.US keeps a dot as the decimal separator on any device. For example,
                // latitude -23.5 prints as "-23.500000" and an accuracy of 4.25 prints as "4.3 m"
                // with one decimal.
                Text(
                    "%.6f, %.6f  ·  precisão %.1f m".format(Locale.US, loc.latitude, loc.longitude, loc.accuracy),
                    style = MaterialTheme.typography.bodyMedium, fontFamily = FontFamily.Monospace,
                )
            }
            val s = state.gnss
            // The dual-band L5 suffix is appended only when hasL5 is true; otherwise an empty
            // string is added.
            Text(
                "Satélites: ${s.satellitesUsed} em uso / ${s.satellitesVisible} visíveis"
                    + if (s.hasL5) "  ·  dual-band L5 ✓" else "",
                style = MaterialTheme.typography.bodySmall,
            )
            // When the constellation map is empty, this whole line is skipped, even if an average
            // C/N₀ exists.
            if (s.constellations.isNotEmpty()) {
                // Each entry becomes "key: value" and the entries are joined by " · " in the map's
                // iteration order. For example, a map with GPS=8 and GALILEO=5 gives "GPS: 8 ·
                // GALILEO: 5".
                val names = s.constellations.entries.joinToString(" · ") { (k, v) -> "$k: $v" }
                // The average is appended only when it is non-null, printed with no decimals. For
                // example, 37.6 shows as "C/N₀ médio 38 dB-Hz".
                val cn0 = s.averageCn0DbHz?.let { "  ·  C/N₀ médio %.0f dB-Hz".format(Locale.US, it) } ?: ""
                Text(names + cn0, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
