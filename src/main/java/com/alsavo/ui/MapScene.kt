/*
 * Draws the user, nearby peers and a heading cone as a MapLibre overlay. attach registers images,
 * a filtered POI layer, two GeoJSON sources and four layers on a freshly loaded style. After that,
 * update only replaces the feature collections in those sources. Each feature carries properties
 * such as color, radius, stroke, label, text, halo and icon, and the layers read these through
 * data expressions, so each point is styled differently without touching the layers. Avatar
 * bitmaps are built once per icon id for each attached style, and update does nothing to the
 * sources until attach has run.
 */
package com.alsavo.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.location.Location

import androidx.compose.ui.graphics.toArgb

import com.alsavo.ProximityController
import com.alsavo.ui.theme.heatColor

import java.io.File
import java.util.Locale

import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.Point

/**
 * Overlay de peers em GeoJSON sobre o mapa. O conteúdo da fonte
 * "people-src" é trocado a cada update() — sem reconstruir o mapa.
 */
class MapScene(private val density: Float) {

    /**
     * Holds the style set by attach so that setPoisVisible and update can reach its layers and
     * images; it is null until attach runs.
     */
    var style: Style? = null
    private var peopleSource: GeoJsonSource? = null
    private var coneSource: GeoJsonSource? = null
    /**
     * Holds icon ids already handled for the current style, so each bitmap is built only once. An
     * id stays here even when its bitmap failed to decode, and it is not tried again until the
     * next attach.
     */
    private val addedAvatars = mutableSetOf<String>()

    /** Chamado quando o usuário toca num ponto de peer no mapa. */
    var onPeerTap: ((String?) -> Unit)? = null
    var clickBound = false

    /**
     * Must be called for each new Style, because a new style starts without these sources, images
     * and layers. Clearing addedAvatars makes update register avatar images again on the new
     * style. Layers are added in draw order: POIs, cone, dots, avatars, then labels.
     */
    fun attach(style: Style, darkTheme: Boolean) {
        this.style = style
        addedAvatars.clear()
        val src = GeoJsonSource("people-src")
        peopleSource = src
        coneSource = GeoJsonSource("cone-src")
        // cone que rotaciona com o heading
        style.addImage(CONE_ICON, buildConeBitmap())
        addPoiLayer(style, darkTheme) // placemarks do mapa base (amigos por cima)
        style.addSource(coneSource!!)
        style.addSource(src)

        // Each feature's "heading" property turns the icon. Map rotation alignment keeps the icon
        // on its true bearing when the map rotates, and the bottom anchor puts the fan's apex on
        // the user's position.
        style.addLayer(
            SymbolLayer("cone-layer", "cone-src").withProperties(
                PropertyFactory.iconImage(CONE_ICON),
                PropertyFactory.iconRotate(Expression.get("heading")),
                PropertyFactory.iconRotationAlignment("map"),
                PropertyFactory.iconAnchor("bottom"),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
            )
        )
        // Color, radius and stroke come from the properties that update sets on each feature;
        // toColor turns the "#RRGGBB" strings into colors.
        style.addLayer(
            CircleLayer("people-dots", "people-src").withProperties(
                PropertyFactory.circleColor(Expression.toColor(Expression.get("color"))),
                PropertyFactory.circleRadius(Expression.get("radius")),
                PropertyFactory.circleStrokeWidth(2f),
                PropertyFactory.circleStrokeColor(Expression.toColor(Expression.get("stroke"))),
            )
        )
        // Only peer features get an "icon" property in update; the user's own feature does not set
        // one.
        style.addLayer(
            SymbolLayer("people-avatars", "people-src").withProperties(
                PropertyFactory.iconImage(Expression.get("icon")),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconIgnorePlacement(true),
            )
        )
        // Allow-overlap and ignore-placement keep every name drawn even when peers cluster, so
        // labels may stack on top of each other.
        style.addLayer(
            SymbolLayer("people-labels", "people-src").withProperties(
                PropertyFactory.textField(Expression.get("label")),
                PropertyFactory.textSize(11f),
                PropertyFactory.textOffset(arrayOf(0f, 1.5f)), // abaixo do avatar
                PropertyFactory.textColor(Expression.toColor(Expression.get("text"))),
                PropertyFactory.textHaloColor(Expression.toColor(Expression.get("halo"))),
                PropertyFactory.textHaloWidth(1.6f),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true),
            )
        )
    }

    /** Liga/desliga a camada de POIs. */
    fun setPoisVisible(visible: Boolean) {
        // Both lookups are null-safe, so nothing happens before attach or when the layer is
        // absent.
        style?.getLayer("proximit-pois")
            ?.setProperties(PropertyFactory.visibility(if (visible) "visible" else "none"))
    }

    /**
     * Rebuilds both feature collections from scratch on each call, so a peer missing from peers
     * disappears from the map. The user's feature goes first and peers follow in map iteration
     * order. With darkTheme, the text is light on a dark halo; without it, the reverse.
     */
    fun update(
        map: MapLibreMap,
        location: Location?,
        headingTrue: Float?,
        peers: Map<String, ProximityController.PeerLocation>,
        profiles: Map<String, ProximityController.PeerProfile>,
        darkTheme: Boolean,
    ) {
        val myColor = if (darkTheme) "#F2F4F8" else "#1B1D22"
        val peerLabel = if (darkTheme) "#F2F4F8" else "#1B1D22"
        val halo = if (darkTheme) "#0B0D12" else "#FFFFFF"
        val features = ArrayList<Feature>()

        // "Você" — ponto com anel roxo.
        if (location != null) {
            val f = Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude))
            f.addStringProperty("id", "")
            f.addStringProperty("color", myColor)
            f.addStringProperty("stroke", "#9D8CFF")
            f.addNumberProperty("radius", 7f)
            f.addStringProperty("label", "") // sem nome do próprio usuário
            f.addStringProperty("text", peerLabel)
            f.addStringProperty("halo", halo)
            features.add(f)
        }

        // Peers remotos coloridos pela heat-line + avatar/inicial por cima.
        for ((id, loc) in peers) {
            // This is null when the user's location is unknown. In that case the label shows only
            // the name, and heatColor receives null.
            val dist = location?.let { me ->
                FloatArray(1).also {
                    Location.distanceBetween(me.latitude, me.longitude, loc.latitude, loc.longitude, it)
                }[0]
            }
            // Masking off the alpha byte leaves six hex digits for the format, so 0xFF3366CC
            // becomes "#3366CC".
            val argb = heatColor(dist).toArgb() and 0xFFFFFF
            val hex = "#%06X".format(argb)
            // The name is cut to 14 characters before the distance is added.
            val name = loc.name.take(14)
            // Under 1000 m the distance shows as whole meters, for example "850 m". From 1000 m on
            // it shows as km with one decimal, so 2345 m reads "2.3 km". Locale.US keeps the dot
            // as the decimal separator.
            val label = if (dist != null) {
                val d = if (dist < 1000f) "%.0f m".format(Locale.US, dist)
                        else "%.1f km".format(Locale.US, dist / 1000f)
                "$name · $d"
            } else name

            // ícone: avatar circular (foto) ou inicial sobre fundo claro/escuro
            val profile = profiles[id]
            val avatarFile = profile?.avatar
            // The initial is taken from the full name, not the shortened one, and is '?' when the
            // name is empty.
            val initial = (loc.name.firstOrNull()?.uppercaseChar() ?: '?')
            // A photo icon's id comes from the file's base name. Without a photo, the id combines
            // the initial and the theme letter, for example "initial-A-d", so both themes' letters
            // can live in one style.
            val iconId = avatarFile?.let { "avatar-${it.nameWithoutExtension}" }
                ?: "initial-$initial-${if (darkTheme) "d" else "l"}"
            // add returns false for an id already seen, so each bitmap is built at most once per
            // attached style.
            if (addedAvatars.add(iconId)) {
                val bmp = if (avatarFile != null) circularAvatar(avatarFile) else initialAvatar(initial, darkTheme)
                // If decoding fails, no image is registered under iconId, and the feature still
                // points to that id.
                if (bmp != null) style?.addImage(iconId, bmp)
            }

            val f = Feature.fromGeometry(Point.fromLngLat(loc.longitude, loc.latitude))
            f.addStringProperty("id", id)
            f.addStringProperty("color", hex)
            f.addStringProperty("stroke", halo)
            // Peer dots have radius 8 and a halo-colored stroke, while the user's dot has radius 7
            // and a fixed ring color.
            f.addNumberProperty("radius", 8f)
            f.addStringProperty("label", label)
            f.addStringProperty("text", peerLabel)
            f.addStringProperty("halo", halo)
            f.addStringProperty("icon", iconId)
            features.add(f)
        }

        // Replacing the whole collection is what refreshes the map; the call is skipped while
        // peopleSource is null, that is, before attach.
        peopleSource?.setGeoJson(FeatureCollection.fromFeatures(features))

        // Cone que acompanha a direção do celular (heading true).
        val coneFeatures = if (location != null && headingTrue != null) {
            listOf(
                Feature.fromGeometry(Point.fromLngLat(location.longitude, location.latitude)).apply {
                    addNumberProperty("heading", headingTrue)
                }
            )
        } else emptyList()
        coneSource?.setGeoJson(FeatureCollection.fromFeatures(coneFeatures))

        // Recentraliza só quando "você" se move mais que 30 m (não fica
        // reanimando o mapa à toa).
        if (location != null) {
            val here = LatLng(location.latitude, location.longitude)
            // The first fix always counts as moved because lastCenter starts as null. After that,
            // distance is measured from the last recentered point, not from wherever the user
            // panned.
            val moved = lastCenter?.distanceTo(here)?.let { it > RECENTER_THRESHOLD_METERS } ?: true
            if (moved) {
                lastCenter = here
                // Eases the camera over 600 ms to zoom 16.5, which also replaces any zoom level
                // the user picked.
                map.easeCamera(CameraUpdateFactory.newLatLngZoom(here, 16.5), 600)
            }
        }
    }

    /** Bitmap do leque (setor de 48°) apontado para CIMA, com gradiente radial
     *  roxo que se desfaz na borda; rotacionado por `iconRotate(heading)`. */
    private fun buildConeBitmap(): Bitmap {
        // Size is given in dp and scaled by density; at density 2 the bitmap is 240×220 px.
        val w = (120 * density).toInt()
        val h = (110 * density).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        val cy = h.toFloat()          // origem = ponto da pessoa (borda inferior)
        // A radius of 0.98 of the height keeps the arc just inside the top edge. With h = 220, r ≈
        // 215.6, so the arc's peak sits about 4 px below the top and its ends at x ≈ 32 and 208
        // fit inside the width of 240.
        val r = h * 0.98f
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The gradient is centered on the apex. Its color holds steady up to 8% of the radius,
        // then fades toward the arc.
        paint.shader = RadialGradient(
            cx, cy, r,
            intArrayOf(0x709D8CFF, 0x009D8CFF),
            floatArrayOf(0.08f, 1f),
            Shader.TileMode.CLAMP,
        )
        val sector = Path()
        // setor de -114° a -66°, centrado no topo (-90°)
        sector.moveTo(cx, cy)
        // arcTo draws a straight line from the apex to the arc start and then sweeps 48°
        // clockwise. close returns to the apex, which forms the pie slice.
        sector.arcTo(RectF(cx - r, cy - r, cx + r, cy + r), -114f, 48f)
        sector.close()
        c.drawPath(sector, paint)
        return bmp
    }

    /**
     * Overlay de POIs a partir da camada "poi" da fonte "carto" do mapa base.
     * Pinos com EMOJI por classe; classes fora de POI_EMOJI ficam de fora.
     * Os placemarks dos amigos continuam por cima.
     */
    private fun addPoiLayer(style: Style, darkTheme: Boolean) {
        // Pré-render dos emoji em bitmap.
        POI_EMOJI.forEach { (cls, emoji) -> style.addImage("poi-$cls", emojiIcon(emoji)) }
        val classMatch = Expression.get("class")
        // Maps each POI_EMOJI class to its "poi-<class>" image, and to an empty name otherwise.
        val iconMatch = Expression.match(
            classMatch,
            Expression.literal(""),
            *POI_EMOJI.keys.map { Expression.stop(it, "poi-$it") }.toTypedArray(),
        )
        // Uses the same keys as iconMatch, so only classes that have an emoji are drawn at all.
        val filter = Expression.match(
            classMatch,
            Expression.literal(false),
            *POI_EMOJI.keys.map { Expression.stop(it, true) }.toTypedArray(),
        )
        // Reads the "poi" source layer of the style's "carto" source, so the base style must
        // define that source. The layer is shown from zoom 14 up.
        val poiLayer = SymbolLayer("proximit-pois", "carto").apply {
            sourceLayer = "poi"
            minZoom = 14f
            setFilter(filter)
        }
        // withProperties changes poiLayer in place, so the layer added below keeps these settings.
        poiLayer.withProperties(
            PropertyFactory.iconImage(iconMatch),
            PropertyFactory.iconSize(0.9f),
            // nome do próprio lugar, não a categoria
            PropertyFactory.textField(Expression.get("name")),
            PropertyFactory.textSize(9.5f),
            PropertyFactory.textOffset(arrayOf(0f, 1.3f)),
            PropertyFactory.textColor(if (darkTheme) "#96A0B5" else "#5A6472"),
            PropertyFactory.textHaloColor(if (darkTheme) "#0B0D12" else "#FFFFFF"),
            PropertyFactory.textHaloWidth(1.2f),
        )
        style.addLayer(poiLayer)
    }

    /** Desenha o emoji centralizado num bitmap (registrado como ícone). */
    private fun emojiIcon(emoji: String): Bitmap {
        // The icon is a 20 dp square, and the emoji is drawn at 80% of its side.
        val size = (20 * density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = size * 0.8f
            textAlign = Paint.Align.CENTER
        }
        // ascent is negative, so subtracting half of the ascent-plus-descent sum moves the
        // baseline down until the glyph's vertical middle sits at the bitmap's center.
        val y = size / 2f - (p.descent() + p.ascent()) / 2f
        canvas.drawText(emoji, size / 2f, y, p)
        return bmp
    }

    /** Inicial do nome sobre fundo branco (tema claro) / escuro (tema escuro),
     *  com aro — substitui o ponto de cor quando não há avatar. */
    private fun initialAvatar(letter: Char, darkTheme: Boolean): Bitmap {
        // A 38 dp square, the same size as circularAvatar, so letter icons and photos line up.
        val size = (38 * density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val c = size / 2f
        // The circle is inset 2 dp so that the 2.5 dp ring, which is centered on the radius, stays
        // inside the bitmap.
        val r = c - 2 * density
        // fundo: branco no tema claro; escuro no tema escuro
        canvas.drawCircle(c, c, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (darkTheme) 0xFF1B2130.toInt() else 0xFFFFFFFF.toInt()
        })
        // aro
        canvas.drawCircle(c, c, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.5f * density
            color = 0xFF9D8CFF.toInt()
        })
        // letra
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = if (darkTheme) 0xFFF2F4F8.toInt() else 0xFF1B1D22.toInt()
            textSize = size * 0.42f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        val y = c - (p.descent() + p.ascent()) / 2f
        canvas.drawText(letter.toString(), c, y, p)
        return bmp
    }

    /** Avatar real recortado em círculo, com aro roxo (38 dp). */
    private fun circularAvatar(file: File): Bitmap? {
        // Returns null when the file cannot be decoded, and update then registers no image for it.
        val src = BitmapFactory.decodeFile(file.path) ?: return null
        val size = (38 * density).toInt()
        // The photo is stretched to a square whatever its aspect ratio.
        val scaled = Bitmap.createScaledBitmap(src, size, size, true)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val c = size / 2f
        val r = c - 2 * density
        val clip = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Drawing a circle with this shader paints only the part of the photo inside that
            // circle, which crops it round.
            shader = BitmapShader(scaled, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        }
        canvas.drawCircle(c, c, r, clip)
        canvas.drawCircle(c, c, r, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2.5f * density
            color = 0xFF9D8CFF.toInt()
        })
        return out
    }

    /**
     * Holds the center of the last camera move, used only by update's recenter check.
     */
    private var lastCenter: LatLng? = null

    companion object {
        /**
         * This image id links the addImage call in attach to the cone layer's iconImage.
         */
        private const val CONE_ICON = "proximit-cone"
    }
}
