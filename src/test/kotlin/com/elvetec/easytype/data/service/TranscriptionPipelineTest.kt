/*
 * Runs recordings end to end through the app's orchestrator under Robolectric while a local
 * StandInServer answers the provider requests. Each test registers handlers and starts the server;
 * recordAndProcess then writes each PCM buffer as a slice file, inserts the rows, hands every
 * slice to the orchestrator and finalizes the recording. Provider and key live in the app's
 * settings: init selects openai with KEY for transcription and polishing, and tests swap them
 * between steps. Results that arrive after a call returns are read with await, and tearDown closes
 * the server and cancels appScope.
 */
package com.elvetec.easytype.data.service

import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.AsrRequestPolicy
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standins.PcmSliceExtractor
import standins.PolishStandIn
import standins.SpeechStandIn
import standins.StandInServer

/** Slices through the app's orchestrator, a cloud speech provider and the polish model, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class TranscriptionPipelineTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val server = StandInServer()
    /**
     * Raw 16 kHz signed 16-bit little-endian PCM; the !! fails construction if the resource is
     * missing.
     */
    private val speech = javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes()

    /**
     * JUnit makes a new instance for each test, so every test starts from openai with KEY before
     * changing anything.
     */
    init {
        app.settings.asrProvider = "openai"
        app.settings.polishProvider = "openai"
        app.settings.openaiApiKey = KEY
    }

    @After
    fun tearDown() {
        server.close()
        app.appScope.cancel() // the app's connectivity probes stop with it
    }

    /** A stopped recording whose slice files hold [pcm] (raw 16 kHz PCM, as under Robolectric), each handed to the orchestrator. */
    private fun recordAndProcess(vararg pcm: ByteArray): Pair<Recording, List<Slice>> = runBlocking {
        // Recording supplies its own id, which names the slice files and links the slice rows to
        // it.
        val recording = Recording(status = RecordingStatus.RECORDED)
        app.db.recordingDao().insert(recording)
        pcm.forEachIndexed { i, bytes ->
            val slice = Slice(recordingId = recording.id, sliceIndex = i, filename = "${recording.id}_$i.m4a")
            app.fileManager.fileForSlice(slice.filename).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            app.db.sliceDao().insert(slice)
            // The file is written and the row inserted before onSliceReady, so both exist when the
            // orchestrator is told of the slice.
            app.orchestrator.onSliceReady(slice)
        }
        // Slices are reread after finalizing and sorted by sliceIndex so tests can address them as
        // slices[0] and slices[1].
        app.orchestrator.finalizeRecording(recording) to app.db.sliceDao().getByRecordingId(recording.id).sortedBy { it.sliceIndex }
    }

    /**
     * Polls read every 50 ms for up to 30 seconds; a null result then makes the caller's !! throw.
     */
    private fun <T> await(read: suspend () -> T?): T? {
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            runBlocking { read() }?.let { return it }
            Thread.sleep(50)
        }
        return null
    }

    private fun requestsTo(path: String) = server.received.count { it.path == path }

    @Test
    fun slicesAreTranscribedAndPolishedIntoTheRecordingText() {
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
        val (done, slices) = recordAndProcess(speech, speech)

        // Slices store the engine name openai_whisper, not the settings value openai.
        assertTrue(slices.all { it.status == SliceStatus.COMPLETED && it.provider == "openai_whisper" })
        val heard = slices[0].rawText!!
        assertTrue("pocketsphinx heard: $heard", heard.contains("test"))
        assertEquals(RecordingStatus.COMPLETED, done.status)
        // Raw text joins the slices in index order, each line labelled [Segment n] with n counted
        // from 0.
        assertEquals("[Segment 0] $heard\n[Segment 1] ${slices[1].rawText}", done.rawText)
        // The polish stand-in cleans what the app sent it: segment labels gone, capital, full stop.
        assertTrue(done.cleanedText!!, done.cleanedText!!.matches(Regex("[A-Z][^\\[]*test[^\\[]*\\.")))
        assertEquals(done, runBlocking { app.db.recordingDao().getById(done.id) })
    }

    @Test
    @Config(shadows = [PcmSliceExtractor::class])
    fun mistralAndDashScopeTranscribeTheSlice() {
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
        app.settings.mistralApiKey = KEY
        app.settings.dashscopeApiKey = KEY
        for ((provider, name) in listOf("mistral" to "mistral_voxtral", "dashscope" to "dashscope_qwen3_asr")) {
            app.settings.asrProvider = provider
            val slice = recordAndProcess(speech).second[0]
            assertEquals(name, slice.provider)
            assertTrue("$name heard: ${slice.rawText}", slice.rawText!!.contains("test"))
        }
    }

    @Test
    fun transientFailuresAreRetriedAndRejectedKeysAreNot() {
        val failing = "/v1/audio/transcriptions"
        // Answers 503 only when path and key both match, and null otherwise; the wrong-key request
        // below passes it and gets its 401 from SpeechStandIn.
        server.route("api.openai.com") { req ->
            if (req.path == failing && req.getHeader("Authorization") == "Bearer $KEY") MockResponse().setResponseCode(503).setBody("overloaded") else null
        }
        SpeechStandIn(KEY).register(server)
        server.start()
        val (_, slices) = recordAndProcess(speech)
        assertEquals(SliceStatus.FAILED, slices[0].status)
        assertTrue(slices[0].error!!, slices[0].error!!.contains("503"))
        // A 503 is retried up to the per-engine attempt limit before the slice is marked failed.
        assertEquals(AsrRequestPolicy.MAX_ATTEMPTS_PER_ENGINE, requestsTo(failing))

        server.received.clear()
        app.settings.openaiApiKey = "sk-wrong"
        val (_, rejected) = recordAndProcess(speech)
        assertEquals(SliceStatus.FAILED, rejected[0].status)
        assertTrue(rejected[0].error!!, rejected[0].error!!.contains("401"))
        // A 401 is sent once, without retries.
        assertEquals(1, requestsTo(failing))
    }

    @Test
    fun historyActionsRetryRetranscribeAndRepolish() {
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
        app.settings.openaiApiKey = "sk-wrong"
        val (failed, _) = recordAndProcess(speech)
        val id = failed.id

        // Retry failed slices once the key is right: they are transcribed and the recording finished.
        app.settings.openaiApiKey = KEY
        app.orchestrator.retryFailed(id)
        // Polled because the retry ends after retryFailed returns; both the text and the COMPLETED
        // status must appear.
        val retried = await { app.db.recordingDao().getById(id)?.takeIf { it.rawText?.contains("test") == true && it.status == RecordingStatus.COMPLETED } }!!

        // Re-transcribe with another model: nothing is overwritten while it fails, all of it once it succeeds.
        val mistral = ModelRef("mistral", "voxtral-mini-latest")
        app.settings.mistralApiKey = "sk-wrong"
        app.orchestrator.retranscribe(id, mistral)
        await { server.received.firstOrNull { it.getHeader("X-Forwarded-Host") == "api.mistral.ai" } }!!
        // The pause lets the rejected attempt finish before checking that text and provider still
        // come from the whisper run.
        Thread.sleep(500)
        assertEquals(retried.rawText, runBlocking { app.db.recordingDao().getById(id) }!!.rawText)
        assertEquals("openai_whisper", runBlocking { app.db.sliceDao().getByRecordingId(id) }[0].provider)
        app.settings.mistralApiKey = KEY
        app.orchestrator.retranscribe(id, mistral)
        // singleOrNull needs exactly one slice with the new provider, so the old slice was
        // replaced rather than joined.
        val again = await { app.db.sliceDao().getByRecordingId(id).singleOrNull { it.provider == "mistral_voxtral" } }!!
        assertTrue(again.rawText!!.contains("test"))
        // The recording is finished again from the new slices.
        await { app.db.recordingDao().getById(id)?.takeIf { it.status == RecordingStatus.COMPLETED && it.updatedAt > again.updatedAt } }!!

        // Re-polish without a model keeps the slices' words by the simple rules.
        app.orchestrator.repolish(id)
        val repolished = await { app.db.recordingDao().getById(id)?.takeIf { it.polishMode == com.elvetec.easytype.data.model.PolishMode.SIMPLE_RULE } }!!
        assertEquals(runBlocking { app.db.sliceDao().getByRecordingId(id) }[0].rawText, repolished.cleanedText)
        assertTrue(retried.cleanedText!!.endsWith("."))
    }

    @Test
    fun silenceCompletesWithoutPolishing() {
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
        // 32,000 zero bytes are one second of silence at 32 bytes per millisecond.
        val (done, slices) = recordAndProcess(ByteArray(32_000))
        assertEquals(SliceStatus.COMPLETED, slices[0].status)
        assertEquals("", slices[0].rawText)
        assertEquals(RecordingStatus.COMPLETED, done.status)
        assertEquals("（未检测到有效语音内容）", done.cleanedText)
        // No chat completion request was made at all, so polishing was skipped.
        assertFalse(server.received.any { it.path!!.endsWith("/chat/completions") })
    }

    @Test
    fun enhancedPolishReadsTheFencedJsonAndTheCutOffAnswer() = runBlocking {
        app.settings.enhancedPostProcessEnabled = true
        app.settings.cleanUpEnabled = true
        PolishStandIn(KEY).register(server)
        server.start()
        val fenced = app.postProcessor.processWithModel("[Segment 0] um so so we ship it today")
        // rawOutput keeps the model's answer as sent, wrapped in a json code fence, while
        // cleanedText is read from inside it.
        assertTrue(fenced.rawOutput, fenced.rawOutput.startsWith("```json"))
        assertEquals("So we ship it today.", fenced.cleanedText)

        // An answer cut off mid-object is not JSON; the field is read out of it.
        server.close()
        val cut = StandInServer()
        // The content stops inside the text string, so the object never closes; text_cleaned holds
        // an escaped newline and escaped quotes.
        cut.route("api.openai.com") { standins.chatCompletion("m", "{\"intent\": \"x\", \"text_cleaned\": \"Line one\\nsaid \\\"two\\\"\", \"text\": \"li") }
        cut.start()
        // The escapes come back decoded, and use closes the second server after the assertion.
        cut.use { assertEquals("Line one\nsaid \"two\"", app.postProcessor.processWithModel("line one said two").cleanedText) }
    }

    private companion object {
        const val KEY = "sk-standin"
    }
}
