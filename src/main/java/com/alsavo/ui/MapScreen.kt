/*
 * Builds the map screen around a single remembered MapView and a MapScene that draws the user's
 * own position, true heading and nearby peers. Location, peer positions, profiles, wave states,
 * UWB sessions and motion come from the tracker and controller flows, and each change recomposes
 * the screen. Peers without a matched wave (outside dev mode) get a stable random offset before
 * they reach the scene. Three overlays are driven by state: a chip for the nearest unlocked peer
 * within 50 m, a popup opened by tapping a marker, and a finding screen opened from either one.
 * Opening the finding screen captures an anchor fix and the outlines of nearby rendered buildings.
 */
package com.alsavo.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.hardware.GeomagneticField
import android.location.Location
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.alsavo.ProximityController
import com.alsavo.location.LocationTracker
import com.alsavo.profile.AlbumArtFetcher
import com.alsavo.profile.EncounterLog
import com.alsavo.profile.ProfileRepository
import com.alsavo.ui.theme.heatColor
import java.security.SecureRandom
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import org.maplibre.android.MapLibre
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.geojson.MultiPolygon
import org.maplibre.geojson.Polygon

/**
 * The dark basemap style is used when the theme background is dark, the light one otherwise; the
 * choice is made in the LaunchedEffect keyed on darkMap.
 */
private const val STYLE_DARK  = "https://basemaps.cartocdn.com/gl/dark-matter-gl-style/style.json"
private const val STYLE_LIGHT = "https://basemaps.cartocdn.com/gl/voyager-gl-style/style.json"

internal const val RECENTER_THRESHOLD_METERS = 30f

// Emoji per POI class.
internal val POI_EMOJI = mapOf(
    // Transport
    "railway" to "🚇",
    "bus" to "🚌",
    "museum" to "🏛️",
    "stadium" to "🏟️",
    "hospital" to "🏥",
    "pharmacy" to "💊",
    "school" to "🎓",
    "college" to "🎓",
    "university" to "🎓",
    // Food & Drink
    "cafe" to "☕",
    "restaurant" to "🍴",
    "fast_food" to "🍔",
    "bar" to "🍺",
    "beer" to "🍺",
    // Leisure
    "theatre" to "🎭",
    "cinema" to "🎬",
    "park" to "🌳",
    "lodging" to "🏨",
    "bank" to "🏦",
    // Religion
    "place_of_worship" to "⛪",
    // Shopping
    "grocery" to "🛒",
    "shop" to "🛍️",
    "attraction" to "📸",
    // Animal
    "zoo" to "🦁",
)

/**
 * MapLibre basemap with the own location and heading and nearby peers, plus a
 * POI toggle, a nearby-peer suggestion chip, a peer popup and the finding screen.
 */
@Composable
fun MapScreen(
    tracker: LocationTracker,
    controller: ProximityController,
    modifier: Modifier = Modifier,
) {
    // Each collectAsState subscription recomposes the screen when its flow emits, so the map
    // update lambda and the overlays always read current peers, waves and sessions.
    val gps by tracker.state.collectAsState()
    val peers by controller.peerLocations.collectAsState()
    val profiles by controller.peerProfiles.collectAsState()
    val waves by controller.waves.collectAsState()
    val sessions by controller.uwb.sessions.collectAsState()
    val movingWith by controller.motion.movingWith.collectAsState()
    val devMode by controller.devMode.collectAsState()
    val heading = rememberDeviceHeading()
    // A background luminance below 0.5 counts as dark: a near-black background of about 0.02 picks
    // the dark style, and white (1.0) picks the light one. A change reruns the style effect below.
    val darkMap = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val context = LocalContext.current
    val ownLocation = gps.location

    // Raw magnetometer heading is relative to magnetic north; add the
    // geomagnetic-field declination to get the heading relative to true north.
    val trueHeading: Float? = if (heading != null && ownLocation != null) {
        // Declination is positive east, and the sum is not wrapped into 0–360. For example, a
        // magnetic heading of 10° with a declination of −20° gives a true heading of −10°.
        heading + GeomagneticField(
            ownLocation.latitude.toFloat(),
            ownLocation.longitude.toFloat(),
            ownLocation.altitude.toFloat(),
            System.currentTimeMillis(),
        ).declination
    } else {
        // Without a sensor heading or a location fix there is no true heading, so the finding
        // screen's GPS bearing fallback is also null.
        null
    }
    // Id of the peer whose popup is open. Marker taps set it through scene.onPeerTap, and closing,
    // blocking or opening the finding screen clear it.
    var selectedPeer by remember { mutableStateOf<String?>(null) }

    // POI visibility toggle, persisted in shared preferences.
    val poiPrefs = remember {
        // The app's private preferences file, which holds the show_pois flag.
        context.getSharedPreferences("proximit", Context.MODE_PRIVATE)
    }
    var showPois by remember {
        // The flag is read only on first composition. The toggle card writes every change back, so
        // the choice survives restarts.
        mutableStateOf(poiPrefs.getBoolean("show_pois", true))
    }

    // Id of the peer being located. While it is non-null the finding overlay is shown and the
    // suggestion chip is hidden.
    var findingPeer by remember { mutableStateOf<String?>(null) }

    // Anchor location and building footprints captured when the finding screen opens.
    var findingAnchor by remember { mutableStateOf<Location?>(null) }
    // Each inner list is one building's outer ring, given as east/north offsets in metres from
    // findingAnchor.
    var findingBuildings by remember { mutableStateOf<List<List<Offset>>>(emptyList()) }

    // Remembered, so the scene's layers, its click-bound flag and its tap callback persist across
    // recompositions.
    val scene = remember { MapScene(context.resources.displayMetrics.density) }
    // Display offsets for peers not yet matched, drawn at random once per peer
    // and kept for the lifetime of this screen.
    val peerJitter = remember { mutableMapOf<String, Pair<Double, Int>>() }
    // Supplies both jitter draws. The angle is uniform in radians over a full turn, and the
    // distance is a whole number of metres from 25 to 49.
    val jitterRandom = remember { SecureRandom() }
    // Marker taps come back through the click listener bound to the map; the
    // callback is refreshed after every composition.
    SideEffect {
        // The callback is reassigned after every successful composition, so the map click
        // listener, which is bound only once, always writes to the current selectedPeer state.
        scene.onPeerTap = { id -> selectedPeer = id }
    }

    // The single MapView for this composable, created once so both the
    // lifecycle effect and openFinding can reach the same view.
    val mapView = remember {
        // MapLibre has to be initialised with a context before a MapView is built. Doing both
        // inside remember runs them once for this screen.
        MapLibre.getInstance(context)
        MapView(context)
    }
    // Keyed on Unit, so the view is started and resumed once when the screen enters composition
    // and is paused, stopped and destroyed when it leaves.
    DisposableEffect(Unit) {
        mapView.onStart()
        mapView.onResume()
        onDispose {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }

    // A local function that captures this composition's state. Both the suggestion chip and the
    // popup's find button call it.
    fun openFinding(id: String) {
        // Close the peer popup and open the finding screen for this peer.
        selectedPeer = null
        findingPeer = id
        // The anchor is the fix at the moment the screen opens. If it is null, the async query
        // below returns early and no buildings are shown.
        findingAnchor = ownLocation
        // The list is cleared first so that outlines from an earlier finding session do not show
        // while the async query runs.
        findingBuildings = emptyList()
        // The callback may run after openFinding returns. It reads findingAnchor rather than
        // ownLocation, so it uses the anchor set just above.
        mapView.getMapAsync { map ->
            val own = findingAnchor ?: return@getMapAsync
            // The rectangle covers the whole view, so only buildings currently rendered on screen
            // can be picked up.
            val r = RectF(
                0f, 0f,
                mapView.width.toFloat(),
                mapView.height.toFloat(),
            )
            // If the query fails, for example because the style has no such layer, the result is
            // an empty outline list instead of an exception.
            val features = runCatching { map.queryRenderedFeatures(r, "building") }
                .getOrDefault(emptyList())
            // A degree of longitude shrinks with latitude, and this cosine scales it to metres.
            val cosLat = cos(Math.toRadians(own.latitude))
            // Outer rings of the visible buildings, in metres relative to the
            // anchor, keeping those with a vertex within 90 m.
            findingBuildings = features.mapNotNull {
                // Only the outer ring of the first polygon is used. Holes and further polygons of
                // a MultiPolygon are dropped, and other geometry types are skipped.
                when (val g = it.geometry()) {
                    is Polygon -> g.coordinates().firstOrNull()
                    is MultiPolygon -> g.coordinates().firstOrNull()?.firstOrNull()
                    else -> null
                }
            }.mapNotNull { ring ->
                val offs = ring.map { p ->
                    val x = ((p.longitude() - own.longitude) * 111_320.0 * cosLat).toFloat()
                    // Worked example: at latitude 60° (cos = 0.5), a vertex 0.001° east and
                    // 0.0005° north of the anchor becomes an offset of about (55.7, 55.3) metres.
                    val y = ((p.latitude() - own.latitude) * 110_540.0).toFloat()
                    Offset(x, y)
                }
                // A ring is kept when any of its vertices lies within 90 m of the anchor on this
                // flat approximation. Rings that share a first vertex then count as one, and at
                // most 30 are kept.
                if (offs.any { hypot(it.x.toDouble(), it.y.toDouble()).toFloat() < 90f })
                    offs else null
            }.distinctBy { it.firstOrNull() }
                .take(30)
        }
    }

    // Keyed on darkMap, so a theme change loads the other basemap style and re-attaches the scene
    // to it.
    LaunchedEffect(darkMap) {
        mapView.getMapAsync { map ->
            if (!scene.clickBound) {
                // This flag on the remembered scene makes sure the click listener is added only
                // once, even though this effect reruns on every theme change.
                scene.clickBound = true
                // Resolve a tapped peer marker to its id; blank or missing ids
                // clear the selection.
                map.addOnMapClickListener { latLng ->
                    val point = map.projection.toScreenLocation(latLng)
                    // Only features from the two named peer layers count. A tap anywhere else
                    // finds nothing and passes null, which closes the popup.
                    val features = map.queryRenderedFeatures(point, "people-avatars", "people-dots")
                    val id = features.firstOrNull()?.let {
                        // A feature without a readable string id property yields null instead of
                        // throwing.
                        runCatching { it.getStringProperty("id") }.getOrNull()
                    }
                    scene.onPeerTap?.invoke(id?.takeIf { it.isNotBlank() })
                    // Returning true marks the click as consumed.
                    true
                }
            }
            // setStyle replaces the previous style and its layers. The callback therefore
            // re-attaches the scene and reapplies the saved POI visibility.
            map.setStyle(
                Style.Builder().fromUri(if (darkMap) STYLE_DARK else STYLE_LIGHT)
            ) { style ->
                scene.attach(style, darkMap)
                scene.setPoisVisible(showPois)
            }
        }
    }

    // Auto-suggest: the nearest unlocked peer (matched wave, or anyone in dev
    // mode), by UWB distance or else GPS distance.
    val candidateIds = (peers.keys + sessions.keys).filter {
        // The keys from GPS peers and from UWB sessions are merged as a set, so a peer known only
        // through UWB still counts and no id appears twice.
        devMode || waves[it] == ProximityController.WaveState.MATCHED
    }
    // UWB distance takes precedence. A peer at 12 m by UWB and 40 m by GPS counts as 12 m, and a
    // peer with neither is dropped. The smallest distance wins.
    val nearbyPeer: Pair<String, Float>? = candidateIds.mapNotNull { id ->
        val meters = sessions[id]?.distanceMeters ?: gpsDistanceTo(ownLocation, peers, id)
        meters?.let { id to it }
    }.minByOrNull { it.second }
    // Cache the last in-range peer so the popup keeps its content through its
    // exit animation.
    var lastNear by remember { mutableStateOf<Pair<String, Float>?>(null) }
    // Updated only while a peer is within 50 m. When the peer leaves that range, the chip fades
    // out still showing its last distance.
    if (nearbyPeer != null && nearbyPeer.second < 50f) lastNear = nearbyPeer

    // ---- Animation state machine -------------------------------------------
    // Three possible screens: nothing, peer popup, finding. Animating into or
    // out of any of these is driven by AnimatedVisibility so we get the
    // intro/outro transitions for free.
    val nearVisible = findingPeer == null && nearbyPeer != null && nearbyPeer.second < 50f
    // Cached content so each AnimatedVisibility can keep drawing its content
    // through its outro animation even after the source flag goes false.
    var lastPeer     by remember { mutableStateOf<String?>(null) }
    // Cached in the same way, so the popup keeps rendering the last peer while selectedPeer is
    // null during its exit animation.
    selectedPeer?.let { lastPeer = it }
    val peerVisible  = selectedPeer != null
    var lastFinding  by remember { mutableStateOf<String?>(null) }
    findingPeer?.let  { lastFinding = it }
    // The finding overlay follows findingPeer, and its content comes from lastFinding.
    val findingVisible = findingPeer != null

    // The Box stacks the map, the toggle and the overlays in declaration order, so the finding
    // screen, drawn last, covers everything else.
    Box(modifier.fillMaxSize()) {
        // The factory returns the remembered view instead of building a new one, so the lifecycle
        // effect and openFinding act on the view that is shown.
        AndroidView(
            factory = { mapView },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.getMapAsync { map ->
                    // Peers not yet matched are shown at an approximate location.
                    val visiblePeers = peers.mapValues { (peerId, peer) ->
                        if (devMode || waves[peerId] == ProximityController.WaveState.MATCHED) {
                            // Peers with a matched wave, or all peers in dev mode, keep their
                            // reported position.
                            peer
                        } else {
                            // Random offset chosen once per peer, so the
                            // jitter is stable across updates.
                            val (angle, dist) = peerJitter.getOrPut(peerId) {
                                (jitterRandom.nextDouble() * 2.0 * Math.PI) to
                                    (25 + jitterRandom.nextInt(25))
                            }
                            // Worked example: an angle of 0 and a distance of 30 m shifts the
                            // marker about 0.000271° north and not east. An angle of π/2 shifts it
                            // 30 m east, scaled for latitude.
                            val dLat = (dist * cos(angle)) / 110_540.0
                            val dLon = (dist * sin(angle)) /
                                (111_320.0 * cos(Math.toRadians(peer.latitude)))
                            // The other fields are copied unchanged. The accuracy is raised to at
                            // least 40 m, so a reported 8 m becomes 40 m while 60 m stays 60 m.
                            peer.copy(
                                latitude = peer.latitude + dLat,
                                longitude = peer.longitude + dLon,
                                accuracyMeters = max(peer.accuracyMeters, 40f),
                            )
                        }
                    }
                    scene.update(map, ownLocation, trueHeading, visiblePeers, profiles, darkMap)
                }
            },
        )

        // ---- Toggles -----------------------------------------------------
        Card(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 10.dp, end = 10.dp)
                .clip(RoundedCornerShape(99.dp))
                .clickable {
                    // The preference is saved asynchronously with apply(). Visibility is also
                    // pushed to the scene directly, because the style effect applies it only when
                    // a style loads.
                    showPois = !showPois
                    poiPrefs.edit().putBoolean("show_pois", showPois).apply()
                    scene.setPoisVisible(showPois)
                },
            shape = RoundedCornerShape(99.dp),
        ) {
            // The label shows the tag alone when POIs are on, and the tag with a cross when they
            // are hidden.
            Text(
                if (showPois) "🏷️" else "🏷️ ✕",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelMedium,
            )
        }

        // ---- Animated suggestion chip --------------------------------------
        AnimatedVisibility(
            visible = nearVisible,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 10.dp),
            enter = fadeIn() + slideInVertically(),
            exit = fadeOut() + slideOutVertically(),
        ) {
            // Reads the cached pair rather than nearbyPeer, so the content survives the exit
            // animation. Nothing renders if no peer has been in range yet.
            val item = lastNear ?: return@AnimatedVisibility
            val pid = item.first
            val dist = item.second
            val profile = profiles[pid]
            // The name falls back from the profile's display name to the peer's advertised name,
            // and then to a fixed placeholder.
            val who = profile?.displayName
                ?: peers[pid]?.name ?: "alguém"
            // A tap opens the finding screen. That also hides this chip, because nearVisible
            // requires findingPeer to be null.
            Card(
                modifier = Modifier
                    .clip(RoundedCornerShape(99.dp))
                    .clickable { openFinding(pid) },
                shape = RoundedCornerShape(99.dp),
            ) {
                // The distance is rounded to whole metres using the device's default locale.
                Text(
                    "🚶 $who · ${"%.0f".format(dist)} m",
                    modifier = Modifier.padding(
                        horizontal = 14.dp,
                    ),
                )
            }
        }

        // ---- Animated peer popup -------------------------------------------
        AnimatedVisibility(
            visible = peerVisible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(12.dp),
            enter = scaleIn(
                animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
            ) + fadeIn(),
            exit = scaleOut() + fadeOut(),
        ) {
            // Reads the cached id, so the sheet stays filled while it scales out after
            // selectedPeer is cleared.
            val peerId = lastPeer ?: return@AnimatedVisibility
            // GPS distance is only shown once unlocked (matched wave or dev mode).
            val unlocked = devMode || waves[peerId] == ProximityController.WaveState.MATCHED
            // A locked peer gets no distance, and PeerSheet shows a generic nearby label instead.
            val distance: Float? = if (!unlocked) {
                null
            } else {
                val own = gps.location
                val peer = peers[peerId]
                if (own != null && peer != null) {
                    // distanceBetween writes the distance in metres into the first element of the
                    // array.
                    FloatArray(1).also {
                        Location.distanceBetween(
                            own.latitude, own.longitude, peer.latitude, peer.longitude, it,
                        )
                    }[0]
                } else null
            }
            PeerSheet(
                profile = profiles[peerId],
                fallbackName = peers[peerId]?.name ?: "aparelho",
                distanceMeters = distance,
                unlocked = unlocked,
                waveState = waves[peerId],
                movingTogether = peerId in movingWith,
                history = remember(peerId, waves) {
                    // Keyed on the peer and the waves map, so the encounter history is read again
                    // when any wave state changes, not on every recomposition.
                    controller.encounterInfo(peerId)
                },
                onWave = { controller.wave(peerId) },
                onFind = { openFinding(peerId) },
                onLike = { controller.likeTrack(peerId) },
                onBlock = {
                    controller.blockPeer(peerId)
                    selectedPeer = null
                },
                onClose = { selectedPeer = null },
            )
        }

        // ---- Animated in-house finding screen -----------------------------
        AnimatedVisibility(
            visible = findingVisible,
            enter = fadeIn(animationSpec = tween(200)) +
                scaleIn(
                    animationSpec = tween(280),
                    initialScale = 1.06f,
                ),
            exit = fadeOut(animationSpec = tween(160)),
        ) {
            val fid = lastFinding ?: return@AnimatedVisibility
            val profile = profiles[fid]
            // File -> ImageBitmap only when the avatar changes, so we don't
            // re-decode the bitmap on every recomposition.
            val avatar = remember(profile?.avatar) {
                profile?.avatar?.let {
                    // decodeFile returns null for a missing or unreadable file, and the finding
                    // screen then gets no avatar.
                    BitmapFactory.decodeFile(it.path)?.asImageBitmap()
                }
            }
            val session = sessions[fid]
            // Uses the UWB range when a session exists, then GPS distance, and is null when
            // neither is known.
            val distance = session?.distanceMeters
                ?: gpsDistanceTo(ownLocation, peers, fid)
            // UWB azimuth when available, otherwise the GPS bearing to the peer
            // relative to true north.
            val compassAngle = session?.azimuthDegrees ?: run {
                val peerLoc = peers[fid]
                if (trueHeading != null && ownLocation != null && peerLoc != null) {
                    val targetLocation = Location("peer").apply {
                        latitude = peerLoc.latitude
                        longitude = peerLoc.longitude
                    }
                    // bearingTo gives degrees east of true north, and subtracting the true heading
                    // makes the angle relative to where the phone points. A bearing of 90° with a
                    // heading of 30° gives 60°. The result is not normalised.
                    ownLocation.bearingTo(targetLocation) - trueHeading
                } else {
                    null
                }
            }
            // How far we have moved from the anchor, in metres (east, north).
            val anchor = findingAnchor
            // Worked example: moving 0.0001° north of the anchor gives an offset of about (0,
            // 11.05) metres. The building rings are relative to the anchor, so this delta places
            // the user among them.
            val anchorOffset = if (anchor != null && ownLocation != null) {
                val cosLat = cos(Math.toRadians(ownLocation.latitude))
                Offset(
                    ((ownLocation.longitude - anchor.longitude) * 111_320.0 * cosLat).toFloat(),
                    ((ownLocation.latitude - anchor.latitude) * 110_540.0).toFloat(),
                )
            } else {
                // With no anchor or no fix, the user is drawn as if still at the anchor.
                Offset.Zero
            }
            FindingScreen(
                name = profile?.displayName ?: peers[fid]?.name ?: "aparelho",
                avatar = avatar,
                distanceMeters = distance,
                angleDegrees = compassAngle,
                headingTrue = trueHeading,
                buildings = findingBuildings,
                anchorDelta = anchorOffset,
                onClose = { findingPeer = null },
            )
        }
    }
}

// ---------------------------------------------------------------------------
// Helpers
// ---------------------------------------------------------------------------

private fun gpsDistanceTo(
    own: Location?,
    peers: Map<String, ProximityController.PeerLocation>,
    id: String,
): Float? {
    // Returns null without a fix or without a GPS position for the peer. Otherwise it returns the
    // distance in metres computed by Location.distanceBetween.
    val o = own ?: return null
    val p = peers[id] ?: return null
    return FloatArray(1).also {
        Location.distanceBetween(o.latitude, o.longitude, p.latitude, p.longitude, it)
    }[0]
}

/**
 * Popup card for a selected peer: name, distance, current track, encounter
 * history and the wave, find and block actions.
 */
@Composable
private fun PeerSheet(
    profile: ProximityController.PeerProfile?,
    fallbackName: String,
    distanceMeters: Float?,
    unlocked: Boolean,
    waveState: ProximityController.WaveState?,
    movingTogether: Boolean,
    history: EncounterLog.Entry?,
    onWave: () -> Unit,
    onFind: () -> Unit,
    onLike: () -> Unit,
    onBlock: () -> Unit,
    onClose: () -> Unit,
) {
    // The context is needed to open the track's music app.
    val context = LocalContext.current
    Card(
        shape = RoundedCornerShape(22.dp),
    ) {
        Column(
            Modifier
                .padding(14.dp)
                .widthIn(min = 260.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar file is decoded only when the profile's avatar reference changes.
                val avatar = remember(profile?.avatar) {
                    profile?.avatar?.let {
                        BitmapFactory.decodeFile(it.path)?.asImageBitmap()
                    }
                }
                if (avatar != null) {
                    Image(
                        bitmap = avatar,
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape),
                    )
                    // The gap is added only with an avatar, so the name sits flush left without
                    // one.
                    Spacer(Modifier.size(10.dp))
                }
                Column(Modifier.weight(1f)) {
                    Text(
                        profile?.displayName ?: fallbackName,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Locale.US keeps the number formatting independent of the device locale, and
                    // heatColor colours the text by distance.
                    if (unlocked) {
                        distanceMeters?.let { m ->
                            Text(
                                text = String.format(Locale.US, "≈ %.0f m daqui", m),
                                color = heatColor(m),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        Text(
                            "por perto",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                TextButton(onClick = onClose) { Text("✕") }
            }

            // Shown when the controller's motion tracker lists this peer as moving with the user.
            if (movingTogether) {
                Text(
                    "🚶 em movimento com você",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(bottom = 4.dp),
                )
            }

            // Current track with a tiny animated equaliser + album art when available.
            val track = profile?.track
            // The track row appears only when a profile exists and it carries a track.
            if (profile != null && track != null) {
                // The cover is null until it is decoded or fetched, and the animated equaliser
                // stands in for it meanwhile.
                val cover = rememberAlbumCover(profile)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.padding(bottom = 6.dp),
                ) {
                    if (cover != null) {
                        Image(
                            bitmap = cover,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier
                                .size(38.dp)
                                .clip(RoundedCornerShape(6.dp)),
                        )
                    } else {
                        EqualizerBars(MaterialTheme.colorScheme.secondary)
                    }
                    Text(
                        text = track,
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Keyed on the track, so a new track re-enables the like button. Each track
                    // can be liked once while the sheet stays composed.
                    val firedLike = remember(track) {
                        mutableStateOf(false)
                    }
                    TextButton(
                        enabled = !firedLike.value,
                        onClick = { firedLike.value = true; onLike() },
                    ) {
                        Text(if (firedLike.value) "❤️" else "🤍")
                    }
                }
                // If we know which app the track is from, offer a button that
                // opens that app (or its store page).
                val src = profile.trackSourcePackage
                if (src != null) {
                    val label = musicAppLabel(src)
                    // The lambda is remembered per context and package, so the button receives the
                    // same onClick instance across recompositions.
                    val openSource = remember(context, src) {
                        { openMusicApp(context, src) }
                    }
                    TextButton(
                        onClick = openSource,
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text("▶ $label")
                    }
                }
            }
            // Shown after more than one encounter or any matched wave. A first encounter without a
            // match shows no history line.
            if (history != null && (history.encounters > 1 || history.wavesMatched > 0)) {
                // History line, shown after repeated encounters or matched waves.
                EncounterLine(history)
            }
            Spacer(Modifier.size(10.dp))
            // Null means no wave yet, and RECEIVED calls the same onWave to answer. SENT shows a
            // disabled button, and MATCHED replaces the button with a text line.
            when (waveState) {
                null -> Button(
                    onClick = onWave,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("👋 acenar") }
                ProximityController.WaveState.SENT -> OutlinedButton(
                    onClick = {}, enabled = false,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("aceno enviado") }
                ProximityController.WaveState.RECEIVED -> Button(
                    onClick = onWave,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("👋 acenar de volta") }
                ProximityController.WaveState.MATCHED -> Text(
                    "🎉 aceno correspondido — vale enquanto estiverem por perto",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The find action is offered only to unlocked peers, matching the distance shown
            // above.
            if (unlocked) {
                Spacer(Modifier.size(6.dp))
                OutlinedButton(
                    onClick = onFind,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("encontrar") }
            }
            // Block this peer.
            TextButton(
                onClick = onBlock,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { Text("bloquear") }
        }
    }
}

/**
 * Album cover for the peer's track: decoded from the received file, or fetched
 * by title and artist when none was received.
 */
@Composable
private fun rememberAlbumCover(profile: ProximityController.PeerProfile): ImageBitmap? {
    val ctx = LocalContext.current
    // Start by trying to decode the album art they already shipped to us.
    val received = profile.albumArt
    val title = profile.trackTitle
    // Keyed on the received file and the title, so a change to either starts over by decoding the
    // shipped cover.
    val bitmap = remember(received, title) {
        mutableStateOf(
            received?.let { BitmapFactory.decodeFile(it.path)?.asImageBitmap() },
        )
    }
    // Fetches only when no shipped cover could be decoded and a title is known. If the fetch
    // yields nothing, the cover stays null.
    LaunchedEffect(received, title) {
        if (bitmap.value == null && title != null) {
            val repo = ProfileRepository(ctx)
            // Fetch the cover by title and artist.
            val fetched = AlbumArtFetcher.fetch(
                repo, title, profile.trackArtist,
            )
            if (fetched != null) {
                // Writing the state recomposes the sheet, which replaces the equaliser with the
                // fetched cover.
                bitmap.value = BitmapFactory.decodeFile(fetched.path)
                    ?.asImageBitmap()
            }
        }
    }
    return bitmap.value
}

/**
 * Checks run in order, so "youtube.music" has to come before "youtube"; otherwise a YouTube Music
 * package would be labelled YouTube. Unmatched packages get a generic label.
 */
private fun musicAppLabel(pkg: String): String = when {
    "spotify" in pkg -> "Spotify"
    "youtube.music" in pkg -> "YT Music"
    "youtube" in pkg -> "YouTube"
    "deezer" in pkg -> "Deezer"
    "soundcloud" in pkg -> "SoundCloud"
    else -> "app"
}

// Opens the app, or its store page when it isn't installed.
private fun openMusicApp(context: Context, pkg: String) {
    // getLaunchIntentForPackage returns null when the package has no launchable activity or is not
    // installed. In that case a market URI for the package is used.
    val launch = context.packageManager.getLaunchIntentForPackage(pkg)
        ?: Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$pkg"),
        )
    // runCatching swallows the failure when no activity can handle the intent, so the tap simply
    // does nothing.
    runCatching { context.startActivity(launch) }
}

/** Animated 3-bar equaliser shown when we have a track but no cover. */
@Composable
private fun EqualizerBars(color: Color) {
    val transition = rememberInfiniteTransition(label = "eq")
    // The three bars use different durations, so they drift out of phase. Each bar swings between
    // 0.3 and 1 of the row height and back.
    val durations = listOf(320, 470, 380)
    val heights = durations.mapIndexed { i, d ->
        transition.animateFloat(
            initialValue = 0.3f, targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(d),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "eq$i",
        )
    }
    Row(
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        modifier = Modifier.height(12.dp),
    ) {
        // fillMaxHeight takes a fraction of the 12 dp row, so a value of 0.3 gives a bar about 3.6
        // dp tall, anchored at the bottom.
        heights.forEach { h ->
            Box(
                Modifier
                    .width(3.dp)
                    .fillMaxHeight(h.value)
                    .background(
                        color,
                        RoundedCornerShape(1.dp),
                    ),
            )
        }
    }
}

/** Encounters, and matched waves when there are any; the sheet and ÓRBITAS share this line. */
@Composable
internal fun EncounterLine(history: EncounterLog.Entry) {
    Text(
        buildString {
            // The encounter count is always shown. Matched waves are appended only when positive,
            // so 3 encounters and 1 match reads "3× · 👋 1 acenos".
            append("✕ cruzou com você ${history.encounters}×")
            if (history.wavesMatched > 0) append(" · 👋 ${history.wavesMatched} acenos")
        },
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelSmall,
    )
}
