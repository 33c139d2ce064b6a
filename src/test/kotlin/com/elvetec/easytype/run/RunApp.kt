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
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.MainActivity
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.testing.PcmMic
import com.elvetec.easytype.testing.grantAllPermissions
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowServiceManager
import standins.PcmSliceExtractor
import standins.StandIns
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app under Robolectric the way a user does (EasyTypeApp and the launcher MainActivity
 * from the manifest) with the stand-ins running and a key entered for each cloud service, keeps it alive for `easytype.run.seconds`
 * (default 5), prints the visible screen's text and writes a PNG screenshot to `easytype.run.png`
 * (default target/screen.png). See README "Run the app".
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = StandIns.startAll().use { JUnitCore.runClasses(AppLauncher::class.java) }
        result.failures.forEach { println("FAILED: ${it.message}\n${it.trace}") }
        // The app's own threads (looper, coroutine pools) would keep the JVM waiting; the run is over.
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [PcmSliceExtractor::class])
class AppLauncher {
    /**
     * The host as a phone would have it before the app starts: a network with internet access (sync
     * checks it) and no built-in credential service, so sign-in goes to the sign-in stand-in.
     */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        override fun before() {
            // A user who has entered a key for each cloud service (the stand-ins accept this one).
            val settings = ApplicationProvider.getApplicationContext<EasyTypeApp>().settings
            settings.openaiApiKey = StandIns.API_KEY
            settings.polishOpenaiApiKey = StandIns.API_KEY
            settings.dashscopeApiKey = StandIns.API_KEY
            settings.mistralApiKey = StandIns.API_KEY
            settings.deepseekApiKey = StandIns.API_KEY
            settings.zhipuApiKey = StandIns.API_KEY
            // Microphone, overlay and accessibility granted (past the permission guide); with `easytype.run.mic` (a 16 kHz mono WAV or raw s16le PCM
            // file) the microphone hears that file.
            grantAllPermissions(ApplicationProvider.getApplicationContext<EasyTypeApp>())
            System.getProperty("easytype.run.mic")?.let { path ->
                val file = File(path)
                PcmMic.install(if (file.name.endsWith(".wav")) PcmMic.wav(file) else file.readBytes())
            }
            ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
            val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setNetworkCapabilities(
                cm.activeNetwork,
                ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
            )
        }
    }

    @get:Rule(order = 1)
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
