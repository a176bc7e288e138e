package com.cms.inethotspot

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's host (README): starts the stand-ins, launches MainActivity under Robolectric,
 * saves target/screenshots/start.png and prints the texts on the screen, then stops the stand-ins.
 * Not a test: run it with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        Stubs.routerOs()
        Stubs.genieAcs()
        try {
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // The draw runs on the UI thread; the bitmap takes the decor view's size as measured
            // after idle.
            rule.runOnUiThread { view.draw(Canvas(bitmap)) }
            // The path has a directory part, so parentFile is non-null; mkdirs creates
            // target/screenshots when absent.
            val out = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
            println("Texts on the screen:")
            fun walk(node: SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  " + it.text) }
                // Editable text prints in brackets and only when non-empty, so blank fields add no
                // line.
                node.config.getOrNull(SemanticsProperties.EditableText)?.takeIf { it.isNotEmpty() }?.let { println("  [" + it.text + "]") }
                node.children.forEach(::walk)
            }
            // The unmerged tree keeps descendants as separate nodes, so texts a parent merges are
            // still visited.
            walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        } finally {
            Stubs.stopAll()
        }
    }
}
