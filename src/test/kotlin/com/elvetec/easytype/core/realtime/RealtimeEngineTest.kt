package com.elvetec.easytype.core.realtime

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.PolishStandIn
import standins.RealtimeAsrStandIn
import standins.SpeechStandIn
import standins.StandInServer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

/** A realtime session through the engine: live link, segment re-transcription and polish, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RealtimeEngineTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val server = StandInServer()
    /**
     * The bytes are decoded as little-endian 16-bit samples, so 32000 bytes of zeros are one
     * silent second at 16 kHz.
     */
    private val speech = javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes()

    init {
        // The settings are written before any test builds an engine, so every engine reads this
        // key and these providers.
        app.settings.dashscopeApiKey = KEY
        app.settings.asrProvider = "dashscope"
        app.settings.polishProvider = "dashscope"
    }

    @After
    fun tearDown() = server.close()

    /** Runs the main looper (the engine's scope) until [read] gives a value. */
    private fun <T> pump(read: () -> T?): T {
        val until = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            read()?.let { return it }
            Thread.sleep(20)
        }
        fail("timed out")
        // fail always throws. This throw only gives the function a value of type T on every path.
        throw IllegalStateException()
    }

    private fun RealtimeEngine.feedPcm(pcm: ByteArray) {
        // Reads the bytes as little-endian shorts. An odd trailing byte is dropped.
        val shorts = ShortArray(pcm.size / 2).also { ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(it) }
        // 1600 samples are 0.1 s at 16 kHz. The last chunk passes its shorter length.
        for (i in shorts.indices step 1600) feed(shorts.copyOfRange(i, minOf(i + 1600, shorts.size)), minOf(1600, shorts.size - i))
    }

    private fun RealtimeEngine.finish(): RealtimeFinishResult {
        // The deferred can only complete while pump idles the main looper, so it is polled rather
        // than awaited.
        val result = MainScope().async { finishUp(quick = false) }
        return pump { if (result.isCompleted) result.getCompleted() else null }
    }

    @Test
    fun liveSentencesThenReTranscribedAndPolishedText() {
        val live = RealtimeAsrStandIn(KEY).register(server)
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
        val engine = RealtimeEngine(app.settings, app.db, app.logger)
        engine.begin()
        pump { engine.statusNote?.takeIf { it == "聆听中…" } }
        // Two utterances, each followed by one second of silence.
        engine.feedPcm(speech + ByteArray(32_000) + speech + ByteArray(32_000))

        // The live link's sentences wait in the white pool (too short to cut a segment before the end).
        val heard = pump { engine.whitePoolText.toList().takeIf { it.size >= 2 } }
        assertTrue(heard.toString(), heard.all { it.isNotBlank() })
        // A correction note shows as a note segment and goes into the batch prompt and the polish input.
        engine.addCorrectionNote("yellow not hello")
        // The pooled sentences have no segment yet, so the note is the only one.
        assertTrue(engine.segments.single().isNote)

        val result = engine.finish()
        // The pooled sentences became one live-cut segment (the speech after them a batch one), each
        // re-transcribed by the batch model, then polished.
        assertEquals(RtSegState.REALTIME, engine.segments.first().state)
        assertTrue(engine.segments.last().isNote)
        assertTrue(engine.segments.none { it.state == RtSegState.PENDING || it.state == RtSegState.FAILED })
        assertTrue(result.rawCombined, result.rawCombined.contains("test") && result.rawCombined.matches(Regex("[a-z \n]+")))
        assertTrue(result.fullText, result.fullText.matches(Regex("[A-Z].*test.*\\.", RegexOption.DOT_MATCHES_ALL)))
        assertEquals(result.fullText, result.newAddedText)
        // Reading a clone leaves the recorded body buffer unread for any later reader.
        val bodies = server.received.filter { it.path == "/compatible-mode/v1/chat/completions" }.map { it.body.clone().readUtf8() }
        // The batch request carries audio together with the note and its label.
        assertTrue(bodies.any { "input_audio" in it && "纠正指令" in it && "yellow not hello" in it })
        // The polish request has no audio but still carries the note.
        assertTrue(bodies.any { "input_audio" !in it && "yellow not hello" in it })
        pump { live.openTasks.get().takeIf { it == 0 } }
    }

    @Test
    fun liveLinkFailingFallsBackToBatchAndStillFinishes() {
        RealtimeAsrStandIn("sk-other").register(server) // the live link refuses the app's key
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
        val engine = RealtimeEngine(app.settings, app.db, app.logger)
        engine.begin()
        // Half a second of silence (16000 bytes) follows the speech.
        engine.feedPcm(speech + ByteArray(16_000))
        pump { engine.statusNote?.takeIf { it.startsWith("已降级") } }

        val result = engine.finish()
        assertTrue(engine.segments.isNotEmpty())
        assertTrue(engine.segments.all { it.state == RtSegState.BATCH })
        assertTrue(result.rawCombined, result.rawCombined.contains("test"))
        assertTrue(result.fullText, result.fullText.endsWith("."))
    }

    private companion object {
        const val KEY = "sk-standin"
    }
}
