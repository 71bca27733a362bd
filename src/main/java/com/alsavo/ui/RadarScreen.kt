/*
 * Builds the radar screen by collecting the controller's and tracker's state flows and turning
 * every nearby endpoint into a RadarBlip for RadarView and an EndpointCard in the list below it.
 * Distance and direction come from the endpoint's UWB session first and otherwise from a GPS
 * arrow, which computeGpsArrow derives from both positions and the compass heading corrected by
 * magnetic declination. Both values stay hidden until controller.isUnlocked reports the endpoint
 * unlocked; until then the card offers a wave button instead. The blip list and the card each call
 * computeGpsArrow separately, so the two use the same inputs but compute them independently on
 * each recomposition.
 */
package com.alsavo.ui

import android.graphics.BitmapFactory
import android.hardware.GeomagneticField
import android.location.Location
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alsavo.ProximityController
import com.alsavo.location.LocationTracker
import com.alsavo.nearby.NearbyRepository
import com.alsavo.ui.theme.heatColor
import com.alsavo.uwb.UwbRangingManager
import java.util.Locale

/**
 * Conecta o controller ao [RadarView]:
 *  - cada endpoint vira um blip, cuja distância vem da
 *    [UwbRangingManager.PeerRanging] correspondente (ou do GPS, na falta dela);
 *  - a seta externa usa o azimute bruto do UWB quando disponível,
 *    caindo para o bearing GPS+bússola só se o par ainda não tem azimute UWB;
 *  - peers ainda travados entram sem distância nem seta.
 */

/** Computa a seta GPS a partir das duas posições + rumo magnético corrigido em graus. */
private fun computeGpsArrow(
    own: Location?,
    peer: ProximityController.PeerLocation?,
    headingMagnetic: Float?,
): GpsArrow? {
    // Any missing input disables the GPS fallback entirely, so there is no arrow until there is an
    // own fix, a known peer position and a compass heading.
    if (own == null || peer == null || headingMagnetic == null) return null
    // Only latitude and longitude are set on the target, so bearingTo and distanceTo work from
    // those two coordinates alone.
    val target = Location("peer").apply {
        latitude = peer.latitude
        longitude = peer.longitude
    }
    // bearingTo gives a bearing from true north, while the heading is magnetic, so the declination
    // at the device's own position and the current time is needed to bring both to the same
    // reference.
    val declination = GeomagneticField(
        own.latitude.toFloat(),
        own.longitude.toFloat(),
        own.altitude.toFloat(),
        System.currentTimeMillis(),
    ).declination
    // Declination is positive east, so it is added. Example: a magnetic heading of 30 with
    // declination -20 gives a true heading of 10, and a bearing of 90 then yields a rotation of 80
    // degrees to the right.
    val headingTrue = headingMagnetic + declination
    // The rotation is not normalised. A bearing of -170 with a true heading of 350 gives -520,
    // which the rotate modifier draws like 200; distanceMeters is the straight-line distance in
    // metres.
    return GpsArrow(
        rotationDegrees = own.bearingTo(target) - headingTrue,
        distanceMeters = own.distanceTo(target),
    )
}

/**
 * Stateless apart from collected flows and remembered values: every change in endpoints, sessions,
 * waves, movement, peer locations, profiles, GPS or heading recomposes and rebuilds the blips and
 * cards.
 */
@Composable
fun RadarScreen(
    controller: ProximityController,
    tracker: LocationTracker,
    modifier: Modifier = Modifier,
) {
    val endpoints by controller.nearby.endpoints.collectAsState()
    val sessions by controller.uwb.sessions.collectAsState()
    val waves by controller.waves.collectAsState()
    val movingWith by controller.motion.movingWith.collectAsState()
    controller.devMode.collectAsState()
    val peerLocations by controller.peerLocations.collectAsState()
    val profiles by controller.peerProfiles.collectAsState()
    val gps by tracker.state.collectAsState()
    // Passed to computeGpsArrow as the magnetic heading; while it is null, no GPS arrow or GPS
    // distance exists for any peer.
    val heading = rememberDeviceHeading()

    // Keyed on the whole profiles map, so every avatar is decoded again whenever any profile
    // changes. A file that fails to decode maps to null and the blip simply has no picture.
    val avatarBitmaps = remember(profiles) {
        profiles.mapValues { (_, profile) ->
            profile.avatar?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
        }
    }
    // Endpoints without a UWB session or peer location still become blips; they just lack distance
    // and angle.
    val blips = endpoints.values.map { endpoint ->
        val ranging = sessions[endpoint.id]
        val gpsArrow = computeGpsArrow(gps.location, peerLocations[endpoint.id], heading)
        val unlocked = controller.isUnlocked(endpoint.id)
        val peerProfile = profiles[endpoint.id]
        // For an unlocked peer, the UWB distance wins over the GPS distance (UWB 2.4 m and GPS 15
        // m show 2.4). precise is true only for a UWB distance. locked is set only for connected
        // peers, so a locked peer that is merely discovered still shows no distance or angle but
        // is not flagged.
        RadarBlip(
            label = peerProfile?.displayName ?: endpoint.name,
            distanceMeters = if (unlocked) ranging?.distanceMeters ?: gpsArrow?.distanceMeters else null,
            // Azimute bruto do UWB é a fonte principal (coerente com o número
            // de distância); o bearing GPS+bússola é só fallback para quando o
            // UWB ainda não dá azimute.
            angleDegrees = if (unlocked) ranging?.azimuthDegrees ?: gpsArrow?.rotationDegrees else null,
            connected = endpoint.state == NearbyRepository.EndpointState.CONNECTED,
            precise = unlocked && ranging?.distanceMeters != null,
            avatar = avatarBitmaps[endpoint.id],
            movingTogether = endpoint.id in movingWith,
            locked = !unlocked && endpoint.state == NearbyRepository.EndpointState.CONNECTED,
        )
    }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The radar takes 92% of the width and is centred, leaving the remaining height to the
        // list.
        RadarView(
            blips = blips,
            modifier = Modifier
                .fillMaxWidth(0.92f)
                .align(Alignment.CenterHorizontally)
                .padding(top = 8.dp),
        )
        Spacer(modifier = Modifier.size(12.dp))

        // weight(1f) gives the list all the space left under the radar, so only the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The empty-state text is an extra item; the dev-mode hint below is still appended
            // after it.
            if (endpoints.isEmpty()) {
                item {
                    Text(
                        "Ninguém por perto ainda. Abra o app no outro aparelho e aguarde a " +
                            "descoberta — os celulares se encontram por Bluetooth + WiFi Direct " +
                            "(GMS Nearby Connections), o mesmo mecanismo do Quick Share-like/Google. " +
                            "Se for a 1ª vez que o teste branco\u2192branco funciona, anote o relato " +
                            "no protocolo do TESTE_HARDWARE.md.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // Keying by endpoint id keeps each card's remembered state, such as its open action
            // row, with the same endpoint when the map's order changes.
            items(endpoints.values.toList(), key = { it.id }) { endpoint ->
                EndpointCard(
                    endpoint = endpoint,
                    ranging = sessions[endpoint.id],
                    gpsArrow = computeGpsArrow(gps.location, peerLocations[endpoint.id], heading),
                    peerProfile = profiles[endpoint.id],
                    unlocked = controller.isUnlocked(endpoint.id),
                    waveState = waves[endpoint.id],
                    movingTogether = endpoint.id in movingWith,
                    onReconnect = { controller.reconnect(endpoint.id) },
                    onRefreshProfile = { controller.requestProfile(endpoint.id) },
                    onWave = { controller.wave(endpoint.id) },
                )
            }
            // Always the last item, whether or not any endpoints exist.
            item {
                Text(
                    "Modo dev oculto — 5 toques no título do app revelam o painel de diagnóstico (logs + captura UWB crua).",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Draws one endpoint: its identity, a single direction arrow, either the wave prompt (locked) or
 * the UWB readout (unlocked), and a tap-to-toggle row of actions. All actions are forwarded
 * through the callbacks, and the card itself holds only the open or closed state of that row.
 */
@Composable
private fun EndpointCard(
    endpoint: NearbyRepository.Endpoint,
    ranging: UwbRangingManager.PeerRanging?,
    gpsArrow: GpsArrow?,
    peerProfile: ProximityController.PeerProfile?,
    unlocked: Boolean,
    waveState: ProximityController.WaveState?,
    movingTogether: Boolean,
    onReconnect: () -> Unit,
    onRefreshProfile: () -> Unit,
    onWave: () -> Unit,
) {
    // Per-card UI state. Tapping anywhere on the card toggles it, and animateContentSize animates
    // the height change when the action row appears or disappears.
    var showActions by remember { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize()
            .clickable { showActions = !showActions },
        shape = RoundedCornerShape(20.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decoded separately from the radar's avatar map and keyed on the avatar alone, so
                // it decodes again only when this peer's avatar changes.
                val avatarBitmap = remember(peerProfile?.avatar) {
                    peerProfile?.avatar?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }
                }
                if (avatarBitmap != null) {
                    Image(
                        bitmap = avatarBitmap,
                        contentDescription = null,
                        modifier = Modifier.size(44.dp).clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                    Spacer(modifier = Modifier.size(12.dp))
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text(peerProfile?.displayName ?: endpoint.name, style = MaterialTheme.typography.titleMedium)
                    // The endpoint's own name is shown as a second line only when the profile name
                    // hides a different one.
                    if (peerProfile != null && peerProfile.displayName != endpoint.name) {
                        Text(endpoint.name, style = MaterialTheme.typography.labelSmall)
                    }
                    peerProfile?.track?.let { track ->
                        Text(
                            "♪ $track",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.secondary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // As an expression over the enum without an else branch, this when must name
                    // every EndpointState, so adding a state requires a label here.
                    Text(
                        when (endpoint.state) {
                            NearbyRepository.EndpointState.DISCOVERED -> "descoberto (BLE/Nearby)"
                            NearbyRepository.EndpointState.CONNECTING -> "conectando…"
                            NearbyRepository.EndpointState.CONNECTED -> "conectado"
                        },
                        style = MaterialTheme.typography.bodySmall,
                    )
                    endpoint.detail?.let {
                        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                }
                // Seta única: UWB quando há azimute, senão GPS+bússola
                // (nunca as duas juntas).
                val uwbAngle = ranging?.azimuthDegrees.takeIf { unlocked }
                // Null while the peer is locked, so a locked card never shows an arrow.
                val unlockedGpsArrow = gpsArrow.takeIf { unlocked }
                when {
                    // The UWB arrow's colour follows the UWB distance through heatColor, which may
                    // receive null when only an angle is known.
                    uwbAngle != null -> Icon(
                        Icons.Default.KeyboardArrowUp,
                        contentDescription = "direção (UWB)",
                        modifier = Modifier.size(48.dp).rotate(uwbAngle),
                        tint = heatColor(ranging?.distanceMeters),
                    )
                    // Reached only when there is no unlocked UWB azimuth, so the two arrows are
                    // never drawn together.
                    unlockedGpsArrow != null -> Icon(
                        Icons.Default.KeyboardArrowUp,
                        contentDescription = "direção (GPS+bússola)",
                        modifier = Modifier.size(48.dp).rotate(unlockedGpsArrow.rotationDegrees),
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }

            // Locked: only the vague "nearby" label and the wave flow are shown, with no distance,
            // even when UWB or GPS has one.
            if (!unlocked) {
                Text("por perto", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
                // Metadados visíveis, distância e seta travadas até um aceno mútuo.
                Text(
                    when (waveState) {
                        // Any other value, including null, falls through to the default invitation
                        // to wave.
                        ProximityController.WaveState.SENT -> "aceno enviado — aguardando…"
                        ProximityController.WaveState.RECEIVED -> "👋 acenou pra você — acene de volta"
                        else -> "👋 acene para ver a distância exata"
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
                Spacer(modifier = Modifier.size(6.dp))
                // The button label follows the same waveState through WaveButtonLabel; the click
                // is forwarded to the controller's wave action.
                Button(onClick = onWave, modifier = Modifier.fillMaxWidth()) {
                    WaveButtonLabel(waveState)
                }
            } else {
                // An unlocked peer without a UWB session shows nothing here, and only the GPS line
                // below may appear.
                ranging?.let {
                    when (it.state) {
                        UwbRangingManager.SessionState.RANGING -> {
                            val distance = it.distanceMeters
                            if (distance != null) {
                                // Tweens over 550 ms from the previous reading to the new one.
                                // Under 1 m the value is shown in centimetres (0.734 becomes "73
                                // cm"); from 1 m up it is shown in metres with two decimals (1.234
                                // becomes "1.23 m").
                                val animated by animateFloatAsState(distance, tween(550), label = "distancia")
                                Text(
                                    if (animated < 1f) String.format(Locale.US, "%.0f cm", animated * 100)
                                    else String.format(Locale.US, "%.2f m", animated),
                                    style = MaterialTheme.typography.displaySmall,
                                    color = heatColor(animated),
                                    fontFamily = FontFamily.Monospace,
                                )
                            } else {
                                Text("medindo…", style = MaterialTheme.typography.displaySmall, color = MaterialTheme.colorScheme.primary)
                            }
                            // Azimuth and elevation are each optional; whichever exist are joined
                            // with " · ", and the line is skipped when neither does.
                            val angles = mutableListOf<String>()
                            it.azimuthDegrees?.let { a -> angles += String.format(Locale.US, "azimute %.0f°", a) }
                            it.elevationDegrees?.let { e -> angles += String.format(Locale.US, "elevação %.0f°", e) }
                            if (angles.isNotEmpty()) {
                                Text(angles.joinToString(" · "), style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        // The states other than RANGING show a single status line; ERROR and
                        // UNSUPPORTED include the session detail or a fallback text.
                        UwbRangingManager.SessionState.NEGOTIATING ->
                            Text("UWB: negociando sessão…", style = MaterialTheme.typography.bodyMedium)
                        UwbRangingManager.SessionState.PEER_LOST ->
                            Text("UWB: par fora de alcance", style = MaterialTheme.typography.bodyMedium)
                        UwbRangingManager.SessionState.ERROR ->
                            Text("UWB: erro (${it.detail ?: "?"})", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                        UwbRangingManager.SessionState.UNSUPPORTED ->
                            Text("Só presença (${it.detail ?: "sem UWB"})", style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }

            // Seta por GPS+bússola quando o UWB não dá azimute, com a
            // distância aproximada do GPS.
            if (unlocked && gpsArrow != null && ranging?.azimuthDegrees == null) {
                // Shown whenever UWB has no azimuth, even if a UWB distance is displayed above, so
                // the approximate GPS distance here can differ from that number.
                Text(
                    String.format(Locale.US, "seta por GPS+bússola · ≈ %.0f m", gpsArrow.distanceMeters),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }
            if (movingTogether) {
                Text(
                    "🚶 em movimento com você",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.secondary,
                )
            }
            // A profile that exists but is not complete gets a hint pointing at the refresh action
            // in the toggled row.
            if (peerProfile != null && !peerProfile.complete) {
                Text(
                    "perfil não chegou — toque em “Atualizar perfil”",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }

            // The two actions exist only while the row is open; otherwise a hint invites the tap
            // that opens it.
            if (showActions) {
                Spacer(modifier = Modifier.size(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onRefreshProfile, modifier = Modifier.weight(1f)) {
                        Text("Atualizar perfil")
                    }
                    // Forwards to controller.reconnect for this endpoint, independent of its lock
                    // state.
                    OutlinedButton(onClick = onReconnect, modifier = Modifier.weight(1f)) {
                        Text("Reconectar UWB")
                    }
                }
            } else {
                Text(
                    "toque para ações",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
        }
    }
}
