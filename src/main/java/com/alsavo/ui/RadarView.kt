/*
 * Draws a square radar scope on a Compose Canvas: a backdrop disc, labelled distance rings, a
 * crosshair, a rotating sweep wedge and a pulsing dot for the own position at the center, then one
 * marker and text tag per blip. Two infinite linear animations from one shared transition drive
 * the sweep angle and the pulse, so the Canvas redraws on every frame. Each blip's radius comes
 * from ringFraction applied to its distance, and its bearing comes from its angle or, when that is
 * absent, from hashAngle on its label. Later shapes paint over earlier ones, so blips and their
 * tags always sit above the sweep.
 */
package com.alsavo.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.alsavo.ui.theme.heatColor
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Distances are clamped to this value before mapping, so a blip farther than 50 m sits exactly on
 * the rim, where ringFraction returns 1.
 */
private const val MAX_DISTANCE_METERS = 50f

/**
 * Through ringFraction these rings land at about 0.18, 0.46, 0.77 and 1.0 of the radius; for
 * example, 1 m gives ln 2 / ln 51 ≈ 0.693 / 3.932 ≈ 0.18.
 */
private val RING_DISTANCES = listOf(1f, 5f, 20f, 50f)

@Composable
fun RadarView(
    blips: List<RadarBlip>,
    modifier: Modifier = Modifier,
) {
    val transition = rememberInfiniteTransition(label = "radar-sweep")

    // The sweep makes one full turn every 4.2 s at constant speed, restarting at 0 after reaching
    // 360.
    val sweepAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(4200, easing = LinearEasing),
        ),
        label = "sweep-angle",
    )
    // The pulse runs on its own 1.9 s cycle, independent of the sweep, and sets both the size and
    // the fading of the halo around the center.
    val pulse by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1900, easing = LinearEasing),
        ),
        label = "pulse",
    )

    val textMeasurer = rememberTextMeasurer()
    // Theme values are read here because MaterialTheme is composable and cannot be read inside the
    // Canvas draw lambda.
    val lineColor = MaterialTheme.colorScheme.outlineVariant
    val sweepColor = MaterialTheme.colorScheme.primary
    val meColor = MaterialTheme.colorScheme.primary
    val ghostColor = MaterialTheme.colorScheme.outline
    val movingColor = MaterialTheme.colorScheme.secondary
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val labelStyle = MaterialTheme.typography.labelSmall
    val backdrop = MaterialTheme.colorScheme.surfaceContainerLow

    Canvas(modifier = modifier.aspectRatio(1f)) {
        // Using 94% of half the shorter side leaves a margin, so the rim stroke is not cut off by
        // the canvas edge.
        val radius = size.minDimension / 2f * 0.94f
        val center = Offset(size.width / 2f, size.height / 2f)

        // Backdrop disc for the "scope glass".
        drawCircle(color = backdrop, radius = radius, center = center)

        // Concentric rings.
        RING_DISTANCES.forEach { meters ->
            val r = radius * ringFraction(meters)
            drawCircle(
                color = lineColor,
                radius = r,
                center = center,
                style = Stroke(width = 1.dp.toPx()),
            )
            val text = if (meters < 1.5f) "1 m" else "${meters.roundToInt()} m"
            val measured = textMeasurer.measure(AnnotatedString(text), labelStyle)
            // Each label sits just right of the vertical axis, slightly inside the top of its
            // ring.
            drawText(
                textLayoutResult = measured,
                color = labelColor.copy(alpha = 0.7f),
                topLeft = Offset(center.x + 4.dp.toPx(), center.y - r + 2.dp.toPx()),
            )
        }

        // Crosshair.
        drawLine(lineColor, Offset(center.x - radius, center.y), Offset(center.x + radius, center.y), strokeWidth = 1.dp.toPx())
        drawLine(lineColor, Offset(center.x, center.y - radius), Offset(center.x, center.y + radius), strokeWidth = 1.dp.toPx())

        // Sweep — a fading wedge rotating around the center.
        rotate(sweepAngle, pivot = center) {
            // The wedge is 28 overlapping slices: slice i starts 2.4° × i behind the leading edge
            // and spans 2.6°. Neighbouring slices therefore overlap by 0.2°, and the trail covers
            // about 27 × 2.4 + 2.6 ≈ 67°.
            val trailSteps = 28
            for (i in 0 until trailSteps) {
                // Opacity falls linearly from 0.3 at the leading slice (i = 0) to 0.3 / 28 ≈ 0.011
                // at the last slice, which produces the fade.
                val alpha = (trailSteps - i).toFloat() / trailSteps * 0.3f
                drawArc(
                    color = sweepColor.copy(alpha = alpha),
                    startAngle = -i * 2.4f,
                    sweepAngle = 2.6f,
                    useCenter = true,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(radius * 2f, radius * 2f),
                )
            }
        }

        // Own position pulse.
        drawCircle(
            color = meColor.copy(alpha = (1f - pulse) * 0.3f),
            radius = (8f + pulse * 18f).dp.toPx(),
            center = center,
        )
        // The halo drawn above grows from 8 dp to 26 dp while its alpha falls from 0.3 to 0; the
        // solid 5 dp dot and the faint 10 dp ring drawn here stay fixed.
        drawCircle(color = meColor, radius = 5.dp.toPx(), center = center)
        drawCircle(
            color = meColor.copy(alpha = 0.25f),
            radius = 10.dp.toPx(),
            center = center,
        )

        // Blips.
        blips.forEach { blip ->
            val distanceFraction = blip.distanceMeters
                ?.coerceIn(0.3f, MAX_DISTANCE_METERS)
                ?.let(::ringFraction)
                ?: 1f
            // Without a bearing, the angle is the label's hash code modulo 360, so the same label
            // keeps the same spot from frame to frame.
            val angle = blip.angleDegrees ?: hashAngle(blip.label)
            val rad = Math.toRadians(angle - 90.0)
            // Distance is clamped to 0.3–50 m and mapped through ringFraction, and a missing
            // distance puts the blip on the rim. Subtracting 90° makes 0° point straight up, with
            // angles growing clockwise because screen y grows downward. For example, 90° at 5 m
            // lands about 0.46 of the radius to the right of center.
            val pos = Offset(
                x = center.x + (radius * distanceFraction * cos(rad)).toFloat(),
                y = center.y + (radius * distanceFraction * sin(rad)).toFloat(),
            )

            // Only connected blips get a distance-based color and the soft 16 dp halo; all other
            // blips use the muted outline color.
            val blipColor = if (blip.connected) heatColor(blip.distanceMeters) else ghostColor

            if (blip.connected) {
                drawCircle(color = blipColor.copy(alpha = 0.22f), radius = 16.dp.toPx(), center = pos)
            }
            if (blip.movingTogether) {
                drawCircle(
                    color = movingColor,
                    radius = 18.dp.toPx(),
                    center = pos,
                    style = Stroke(width = 1.8.dp.toPx()),
                )
            }

            blip.avatar?.let { bitmap ->
                val avatarRadius = 12.dp.toPx()
                // The avatar is clipped to a 12 dp circle centred on the blip and drawn into the
                // square that bounds it, then ringed with the blip color. Without an avatar, a
                // plain 6 dp dot is drawn instead.
                val clip = Path().apply {
                    addOval(Rect(pos - Offset(avatarRadius, avatarRadius), pos + Offset(avatarRadius, avatarRadius)))
                }
                clipPath(clip, ClipOp.Intersect) {
                    drawImage(
                        image = bitmap,
                        dstOffset = IntOffset((pos.x - avatarRadius).roundToInt(), (pos.y - avatarRadius).roundToInt()),
                        dstSize = IntSize((avatarRadius * 2).roundToInt(), (avatarRadius * 2).roundToInt()),
                    )
                }
                drawCircle(
                    color = blipColor,
                    radius = avatarRadius,
                    center = pos,
                    style = Stroke(width = 2.dp.toPx()),
                )
            } ?: drawCircle(color = blipColor, radius = 6.dp.toPx(), center = pos)

            // The tag joins optional lock and walking markers, at most 12 characters of the label,
            // and the formatted distance when it is known.
            val tags = buildString {
                if (blip.locked) append("🔒 ")
                if (blip.movingTogether) append("🚶 ")
                append(blip.label.take(12))
                blip.distanceMeters?.let { append("  ").append(formatDistance(it)) }
            }
            val measuredTag = textMeasurer.measure(AnnotatedString(tags), labelStyle)
            // The tag is centred below the marker and pushed back so that it does not run past the
            // left, right or bottom edge of the canvas.
            val tagTop = Offset(
                x = (pos.x - measuredTag.size.width / 2f).coerceIn(0f, size.width - measuredTag.size.width),
                y = (pos.y + 14.dp.toPx()).coerceAtMost(size.height - measuredTag.size.height),
            )
            drawText(measuredTag, color = labelColor, topLeft = tagTop)
        }
    }
}

/**
 * Log-compressed radial position: short distances get more room,
 * long ranges bunch toward the rim.
 */
private fun ringFraction(meters: Float): Float =
    (ln(1f + meters) / ln(1f + MAX_DISTANCE_METERS)).coerceIn(0f, 1f)

/**
 * Under one metre, the value is shown in whole centimetres, e.g. 0.45 becomes "45 cm"; otherwise
 * it shows one decimal in metres, e.g. 12.34 becomes "12.3 m". Locale.US keeps the decimal
 * separator a dot whatever the device locale is.
 */
private fun formatDistance(meters: Float): String = when {
    meters < 1f -> String.format(Locale.US, "%.0f cm", meters * 100)
    else -> String.format(Locale.US, "%.1f m", meters)
}

/** Stable pseudo-random bearing so directionless peers keep their spot. */
private fun hashAngle(label: String): Float = (abs(label.hashCode()) % 360).toFloat()
