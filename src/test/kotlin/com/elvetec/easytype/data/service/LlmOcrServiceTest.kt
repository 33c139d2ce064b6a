/*
 * Draws a word in black on a white 900×200 bitmap and checks that LlmOcrService.recognize returns
 * text containing it, with the dashscope key matching the OcrStandIn. NATIVE graphics mode makes
 * Robolectric render the Canvas calls into real pixels, so the image sent holds the drawn text.
 */
package com.elvetec.easytype.data.service

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standins.OcrStandIn
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LlmOcrServiceTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    @After
    fun tearDown() = app.appScope.cancel() // the app's connectivity probes stop with it

    @Test
    fun screenshotTextIsRecognised() = runBlocking {
        val screen = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888)
        Canvas(screen).apply {
            drawColor(Color.WHITE)
            // 64 px anti-aliased text on the baseline at y = 120 sits inside the 200 px height.
            drawText("FinalContextBuilder", 40f, 120f, Paint().apply { textSize = 64f; color = Color.BLACK; isAntiAlias = true })
        }
        // This key must match the one the OcrStandIn below accepts.
        app.settings.dashscopeApiKey = "sk-ocr"
        StandInServer().use { server ->
            OcrStandIn("sk-ocr").register(server)
            server.start()
            val text = LlmOcrService(app.settings, app.logger).recognize(screen)
            assertTrue(text, text.contains("FinalContextBuilder"))
        }
    }
}
