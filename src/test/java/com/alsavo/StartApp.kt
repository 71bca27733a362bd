package com.alsavo

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (`mvn -B -Pstart test`; `mvn test` leaves it out): opens MainActivity as a
 * phone would, grants the permissions it asks for as a user tapping "Allow", runs the main looper
 * for a few seconds, prints the screen's texts and writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val activity = launchApp().get()
        idle(3000)
        screenTexts(activity).forEach(::println)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}

/** Answers the activity's last permission request as a user tapping "Allow" on every one. */
fun allowRequestedPermissions(activity: MainActivity) {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    activity.onRequestPermissionsResult(
        request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED },
    )
    idle()
}

/** Every text that the activity's Compose content shows, in layout order. */
fun screenTexts(activity: MainActivity): List<String> {
    val root = findComposeRoot(activity.window.decorView) ?: return emptyList()
    val out = mutableListOf<String>()
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        node.children.forEach(::walk)
    }
    walk(root.semanticsOwner.unmergedRootSemanticsNode)
    return out
}

private fun findComposeRoot(view: android.view.View): ViewRootForTest? = when (view) {
    is ViewRootForTest -> view
    is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findComposeRoot(view.getChildAt(it)) }
    else -> null
}
