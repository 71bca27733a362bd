@file:OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)

package com.alsavo

import android.content.pm.PackageManager
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.alsavo.location.LocationTracker
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

private fun root(v: android.view.View): ViewRootForTest? = when (v) {
    is ViewRootForTest -> v
    is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
    else -> null
}

private fun nodes(activity: MainActivity): List<SemanticsNode> {
    fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap(::all)
    return all(root(activity.window.decorView)!!.apply { measureAndLayoutForTest() }.semanticsOwner.unmergedRootSemanticsNode)
}

/** The texts on screen once pending measure and layout ran (lazy lists compose their items there). */
val MainActivity.texts: List<String> get() = root(window.decorView)!!.run { measureAndLayoutForTest(); screenTexts(this@texts) }

/**
 * Taps the clickable node that holds the text [text] (the text's node or its nearest clickable ancestor); the last
 * one on screen, since the tab left behind stays in the tree after a tab switch.
 */
fun MainActivity.tap(text: String) {
    var node: SemanticsNode? = nodes(this).last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    idle(300)
}

/** Types [text] into the first text field on screen. */
fun MainActivity.type(text: String) {
    nodes(this).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    idle(300)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class AppStartTest {
    @Test
    fun gateUntilEveryPermissionThenTabsAndRadios() {
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        reviveUiDispatcher()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle(100)
        val request = shadowOf(activity).lastRequestedPermission!!
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle(100)
        assertTrue(activity.texts.contains("Conceder permissões"))
        assertFalse(activity.texts.contains("RADAR"))
        val tracker = MainActivity::class.java.getDeclaredField("locationTracker").apply { isAccessible = true }.get(activity) as LocationTracker
        assertEquals("parado", activity.proximity.nearby.status.value)
        assertFalse(tracker.state.value.tracking)

        activity.tap("Conceder permissões")
        assertTrue(shadowOf(activity).lastRequestedPermission !== request)
        allowRequestedPermissions(activity)
        idle(300)
        val texts = activity.texts
        assertTrue(texts.containsAll(listOf("RADAR", "PAPOS", "MAPA", "ÓRBITAS", "VOCÊ", "PROXIMIT", "⚙️", "ANUNCIANDO + BUSCANDO")))
        assertFalse(texts.contains("Conceder permissões"))
        assertTrue(tracker.state.value.tracking)
    }
}
