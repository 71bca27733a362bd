/*
 * Tests the direction label and heat colour rules. directionLabel is a private top-level function,
 * so it is reached through reflection on its file class. The tests pin band edges at ±30° and
 * ±120°, the wrapping of angles beyond ±180° and the null case. heatColor must give the near
 * colour at 0 m or less and the far colour from 50 m on or when distance is null.
 */
package com.alsavo

import com.alsavo.ui.theme.HeatFar
import com.alsavo.ui.theme.HeatNear
import com.alsavo.ui.theme.heatColor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The parameter type is the boxed Float because the label accepts a null angle.
     */
    private val directionLabel = Class.forName("com.alsavo.ui.FindingScreenKt")
        .getDeclaredMethod("directionLabel", java.lang.Float::class.java).apply { isAccessible = true }

    /**
     * Static invocation, so the receiver is null.
     */
    private fun direction(angle: Float?) = directionLabel.invoke(null, angle) as String

    private fun assertDirections(expected: String, vararg angles: Float) =
        angles.forEach { assertEquals("$it°", expected, direction(it)) }

    @Test
    fun directionBandsMeetAtThirtyAndOneHundredTwentyDegrees() {
        // Below 30° is ahead; 30° up to 120° is right, and the mirror is left; ±120° or more is
        // behind.
        assertDirections("em frente ↑", 0f, 29.9f, -29.9f)
        assertDirections("à direita →", 30f, 119.9f)
        assertDirections("← à esquerda", -30f, -119.9f)
        assertDirections("atrás de você ↓", 120f, -120f, 180f, -180f)
        assertEquals("gire o corpo devagar", direction(null))
    }

    @Test
    fun directionWrapsAnglesBeyondHalfATurn() {
        // Angles wrap into ±180°. For example, 350 becomes -10, 720 becomes 0, 400 becomes 40,
        // -270 becomes 90 and 270 becomes -90.
        assertDirections("em frente ↑", 350f, -350f, 720f)
        assertDirections("à direita →", 400f, -270f)
        assertDirections("← à esquerda", 270f, -400f)
    }

    @Test
    fun heatIsNearColourAtZeroAndFarColourFromFiftyMetres() {
        // Negative distances clamp to the near colour, anything at 50 m or beyond gives the far
        // colour, and an unknown distance counts as far.
        assertEquals(HeatNear, heatColor(0f))
        assertEquals(HeatNear, heatColor(-2f))
        assertEquals(HeatFar, heatColor(50f))
        assertEquals(HeatFar, heatColor(400f))
        assertEquals(HeatFar, heatColor(null))
    }
}
