package com.elvetec.easytype.run

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.elvetec.easytype.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standins.StandIns
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app under Robolectric the way a user does (EasyTypeApp and the launcher MainActivity
 * from the manifest) with the stand-ins running, keeps it alive for `easytype.run.seconds`
 * (default 5), prints the visible screen's text and writes a PNG screenshot to `easytype.run.png`
 * (default target/screen.png). See README "Run the app".
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = StandIns.startAll().use { JUnitCore.runClasses(AppLauncher::class.java) }
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        if (!result.wasSuccessful()) throw IllegalStateException("the app did not run")
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppLauncher {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        val seconds = System.getProperty("easytype.run.seconds", "5").toDouble()
        val until = System.currentTimeMillis() + (seconds * 1000).toLong()
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(16, TimeUnit.MILLISECONDS)
            rule.waitForIdle()
            Thread.sleep(16)
        }
        val root = rule.onRoot().fetchSemanticsNode()
        println("---- visible text ----")
        visibleTexts(root, root.boundsInRoot).forEach { println(it) }
        println("----------------------")
        val png = File(System.getProperty("easytype.run.png", "target/screen.png")).absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
    }

    /** Texts of the nodes that lie on screen (a closed drawer's items are off-screen). */
    private fun visibleTexts(node: SemanticsNode, screen: Rect): List<String> {
        val own = if (node.boundsInRoot.overlaps(screen)) {
            (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
                node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" })
        } else emptyList()
        return own + node.children.flatMap { visibleTexts(it, screen) }
    }
}
