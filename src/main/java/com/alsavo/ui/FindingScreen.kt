/*
 * Builds a Compose "finding" screen with three parts: a header row with the target's name and a
 * close button, a square radar dial, and a readout of distance and direction below it.
 * FindingScreen passes its position inputs unchanged to FindingDial. The dial scales
 * FINDING_RANGE_METERS to its disc, rotates building footprints by the compass heading, and places
 * the target by its relative angle. The readout colours the distance with heatColor and maps the
 * angle to one of four direction phrases through directionLabel. A null distance hides the target
 * marker and shows a searching message in place of the numbers.
 */
package com.alsavo.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alsavo.ui.theme.heatColor
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.roundToInt
import kotlin.math.sin

/** Proximidade concreta pra coisa-alvo: ~60 m. */
private const val FINDING_RANGE_METERS = 60f
/**
 * Ring radii in metres. All of them are below the 60 m range, so each ring falls inside the dial,
 * and its label is drawn near the top of the ring.
 */
private val FINDING_RINGS = listOf(10f, 25f, 50f)

/**
 * Tela "encontrando": radar da coisa-alvo + leitura em metros + direção
 * relativa. Sem [avatar] cai num nó neutro.
 */
@Composable
fun FindingScreen(
    name: String,
    avatar: ImageBitmap?,
    /** Distância em metros até a coisa-alvo. */
    distanceMeters: Float?,
    /** Ângulo da coisa relativo à frente (0 frente · -90 esquerda · +90 direita). */
    angleDegrees: Float?,
    /** Rumo absoluto da bússola em graus (0 = norte, sentido horário). Null sem bússola. */
    headingTrue: Float?,
    /** Edifícios como polígonos em offset leste/norte, em metros. */
    buildings: List<List<Offset>>,
    /** Deslocamento leste/norte, em metros, descontado dos cantos dos edifícios. */
    anchorDelta: Offset,
    onClose: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "ENCONTRANDO",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.sp,
            )
            Spacer(Modifier.size(8.dp))
            Text(name, style = MaterialTheme.typography.titleMedium)
            // The weighted spacer takes up the leftover width, which pushes the close button to
            // the right edge of the header.
            Spacer(Modifier.weight(1f))
            TextButton(onClick = onClose) { Text("encerrar") }
        }

        // The dial gets the full width and aspectRatio(1f), so it is square and its circle uses
        // the whole width minus the vertical padding.
        FindingDial(
            avatar = avatar,
            distanceMeters = distanceMeters,
            angleDegrees = angleDegrees,
            headingTrue = headingTrue,
            buildings = buildings,
            anchorDelta = anchorDelta,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .padding(vertical = 8.dp),
        )

        // Bloco de leitura abaixo do dial.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // Without a distance the angle is not shown in the readout, even if it is known.
            if (distanceMeters != null) {
                // Below 1 m the value is shown in whole centimetres, so 0.42 becomes "42 cm" and
                // 3.456 becomes "3.5 m"; Locale.US keeps the decimal separator a dot whatever the
                // device locale is.
                val label = if (distanceMeters < 1f) {
                    String.format(Locale.US, "%.0f cm", distanceMeters * 100f)
                } else {
                    String.format(Locale.US, "%.1f m", distanceMeters)
                }
                Text(
                    text = label,
                    style = MaterialTheme.typography.displayLarge,
                    color = heatColor(distanceMeters),
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = directionLabel(angleDegrees),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                )
            } else {
                Text(
                    text = "procurando sinal…",
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

/** Rótulo de direção a partir do ângulo relativo. 0 = frente, sentido horário. */
private fun directionLabel(angleDegrees: Float?): String {
    // Without an angle the label asks the user to turn slowly rather than naming a direction.
    if (angleDegrees == null) return "gire o corpo devagar"
    // Kotlin's % keeps the sign of the dividend, so the result lies in (-360, 360); the two folds
    // below bring it into [-180, 180]. For example, 350 becomes -10 (ahead), 400 becomes 40
    // (right), and -200 becomes 160 (behind).
    var a = angleDegrees % 360f
    if (a > 180f) a -= 360f
    if (a < -180f) a += 360f
    // Sector bounds: ahead is the open range (-30, 30), right is [30, 120), left is (-120, -30],
    // and everything else, including exactly ±120 and ±180, counts as behind.
    return when {
        a > -30f && a < 30f -> "em frente ↑"
        a >= 30f && a < 120f -> "à direita →"
        a <= -30f && a > -120f -> "← à esquerda"
        else -> "atrás de você ↓"
    }
}

/**
 * Radar do encontrando: mapa de prédios orientado à bússola (cima = rumo real),
 * anéis de distância, o usuário pulsando no centro e a coisa-alvo com sua cor
 * de calor. Puro — só consome posição/rumo já calculados.
 */
@Composable
private fun FindingDial(
    avatar: ImageBitmap?,
    distanceMeters: Float?,
    angleDegrees: Float?,
    headingTrue: Float?,
    buildings: List<List<Offset>>,
    anchorDelta: Offset,
    modifier: Modifier = Modifier,
) {
    // pulse rises linearly from 0 to 1 over 1700 ms and then starts again, which drives the
    // growing, fading halo around the centre dot.
    val pulse by rememberInfiniteTransition(label = "finding")
        .animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(1700, easing = LinearEasing)),
            label = "pulse",
        )
    val textMeasurer = rememberTextMeasurer()
    // Theme colours and styles are read here, in composition, because MaterialTheme can only be
    // read from composable code and the Canvas draw lambda is not composable.
    val ringColor = MaterialTheme.colorScheme.outlineVariant
    val accent = MaterialTheme.colorScheme.primary
    val meColor = MaterialTheme.colorScheme.onBackground
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = MaterialTheme.typography.labelSmall
    val dialBg = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)

    Canvas(modifier = modifier) {
        // The radius is 95% of half the smaller side. A 400 px dial gives a 190 px radius and
        // metersToPx = 190 / 60 ≈ 3.17 px per metre.
        val radius = size.minDimension / 2f * 0.95f
        val center = Offset(size.width / 2f, size.height / 2f)
        val metersToPx = radius / FINDING_RANGE_METERS

        drawCircle(color = dialBg, radius = radius, center = center)

        // Prédios recortados no mesmo disco, projetados de acordo com a BÚSSOLA:
        // o rumo é subtraído (sem bússola, heading 0 = norte do mapa).
        val city = Path().apply {
            addOval(
                Rect(
                    left = center.x - radius, top = center.y - radius,
                    right = center.x + radius, bottom = center.y + radius,
                ),
            )
        }
        clipPath(city) {
            buildings.forEach { fp ->
                if (fp.size < 3) return@forEach
                val poly = Path()
                fp.forEachIndexed { i, corner ->
                    // Corner em leste/norte menos `anchorDelta`. Projeta pro
                    // plano do dial: bearing relativo ao norte da bússola.
                    val nx = corner.x - anchorDelta.x
                    val ny = corner.y - anchorDelta.y
                    // atan2(east, north) gives a bearing measured clockwise from north. A corner
                    // 10 m east and 0 m north gives 90°.
                    val bearingDeg = Math.toDegrees(
                        atan2(nx.toDouble(), ny.toDouble()),
                    )
                    // Subtracting the heading turns the map so that the direction being faced
                    // points up. With a null heading the value 0 is used, which leaves map north
                    // at the top.
                    val yaw = Math.toRadians(bearingDeg - (headingTrue ?: 0f))
                    val dist = hypot(nx.toDouble(), ny.toDouble()).toFloat() * metersToPx
                    // Screen y grows downward, so x uses +sin and y uses -cos, and yaw 0 lands
                    // straight above the centre. A corner at bearing 90° seen with heading 90°
                    // gets yaw 0 and is drawn directly above the centre.
                    val px = center.x + (dist * sin(yaw)).toFloat()
                    val py = center.y - (dist * cos(yaw)).toFloat()
                    if (i == 0) poly.moveTo(px, py) else poly.lineTo(px, py)
                }
                poly.close()
                // A faint fill is drawn first and a stronger 1.2 dp outline over it, so adjacent
                // footprints stay distinguishable.
                drawPath(poly, color = accent.copy(alpha = 0.07f))
                drawPath(poly, color = accent.copy(alpha = 0.22f), style = Stroke(width = 1.2.dp.toPx()))
            }
        }
        // Anéis de distância.
        FINDING_RINGS.forEach { meters ->
            val r = meters * metersToPx
            drawCircle(ringColor, radius = r, center = center, style = Stroke(width = 1.dp.toPx()))
            val label = "${meters.roundToInt()} m"
            val measured = textMeasurer.measure(AnnotatedString(label), style = labelStyle)
            // Each label sits just right of the vertical axis and slightly below the top of its
            // ring, so it stays inside the ring.
            drawText(measured, labelColor.copy(alpha = 0.7f), Offset(center.x + 4.dp.toPx(), center.y - r + 2.dp.toPx()))
        }

        // Eu no centro: ponto + pulso fraco.
        // Over each 1700 ms cycle the halo grows from 8 to 28 dp while its alpha fades from 0.3 to
        // 0.
        drawCircle(meColor.copy(alpha = (1f - pulse) * 0.3f), radius = (8f + pulse * 20f).dp.toPx(), center = center)
        // The solid 5 dp dot is drawn after the halo, so it stays opaque on top of it.
        drawCircle(meColor, radius = 5.dp.toPx(), center = center)

        if (distanceMeters != null) {
            val color = heatColor(distanceMeters)
            // Subtracting 90° turns "0 = ahead" into a canvas angle where 0 rad points right. With
            // y growing downward, angle 0 becomes -90° (up) and +90 becomes 0° (right). A null
            // angle places the target straight ahead.
            val yaw = Math.toRadians((angleDegrees ?: 0f) - 90.0)
            // Distance is clamped to 92% of the range (55.2 m), so a far target stays on the disc
            // edge. For example, 200 m is drawn at 55.2 m, about 175 px inside a 190 px radius.
            val coisaDist = distanceMeters.coerceAtMost(FINDING_RANGE_METERS * 0.92f) * metersToPx
            val coisaPos = Offset(center.x + (coisaDist * cos(yaw)).toFloat(), center.y + (coisaDist * sin(yaw)).toFloat())
            // A translucent 22 dp disc in the heat colour sits behind the marker as a glow.
            drawCircle(color.copy(alpha = 0.25f), radius = 22.dp.toPx(), center = coisaPos)
            if (avatar != null) {
                val r = 16.dp.toPx()
                // Clipping to a 16 dp circle makes the avatar round. The destination rectangle is
                // rounded to whole pixels around the marker's centre.
                clipPath(Path().apply {
                    addOval(Rect(coisaPos.x - r, coisaPos.y - r, coisaPos.x + r, coisaPos.y + r))
                }) {
                    drawImage(
                        image = avatar,
                        dstOffset = IntOffset((coisaPos.x - r).roundToInt(), (coisaPos.y - r).roundToInt()),
                        dstSize = IntSize((r * 2).roundToInt(), (r * 2).roundToInt()),
                    )
                }
                // A 2.5 dp heat-coloured ring frames the round avatar.
                drawCircle(color, radius = r, center = coisaPos, style = Stroke(width = 2.5.dp.toPx()))
            } else {
                // Without an avatar, the target is drawn as a solid 9 dp dot in its heat colour.
                drawCircle(color, radius = 9.dp.toPx(), center = coisaPos)
            }
        }
    }
}
