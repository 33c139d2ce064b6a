package com.elvetec.easytype.core

import android.Manifest
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.testing.PcmMic
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.PolishStandIn
import standins.RealtimeAsrStandIn
import standins.SpeechStandIn
import standins.StandInServer
import java.time.Duration

/** A recording session in realtime mode: live sentences while recording, then the re-transcribed, polished text. */
@RunWith(RobolectricTestRunner::class)
class RealtimeSessionTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val session = app.sessionManager
    private val server = StandInServer()
    private val live = RealtimeAsrStandIn().register(server)

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.settings.isRealtimeTranscribe = true
        app.settings.dashscopeApiKey = KEY
        app.settings.asrProvider = "dashscope"
        app.settings.polishProvider = "dashscope"
        app.settings.showConfirmOnPanel = true
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
    }

    @After
    fun tearDown() {
        PcmMic.clear()
        server.close()
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (state=${session.state.value})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    @Test
    fun liveSentencesWhileRecordingThenThePolishedTextOnStop() {
        PcmMic.install(ByteArray(0))
        session.startRecording()
        val engine = session.realtimeEngine
        // The microphone speaks once the live link is up (under Robolectric it delivers its audio at once).
        waitFor("live link") { engine.statusNote == "聆听中…" }
        val speech = javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes()
        PcmMic.install(speech + ByteArray(32_000) + speech + ByteArray(32_000))
        waitFor("live sentences") { engine.whitePoolText.size >= 2 }
        val rec = session.currentRecording.value!!

        session.stopRecording()
        waitFor("confirming") { session.state.value == SessionState.CONFIRMING }
        val done = runBlocking { app.db.recordingDao().getById(rec.id)!! }
        assertEquals(RecordingStatus.COMPLETED, done.status)
        assertEquals("dashscope_realtime", done.provider)
        assertTrue(done.rawText!!, done.rawText!!.contains("test"))
        assertTrue(done.cleanedText!!, done.cleanedText!!.matches(Regex("[A-Z].*test.*\\.", RegexOption.DOT_MATCHES_ALL)))
        assertEquals(done.cleanedText, session.cleanedText.value)
        // Realtime slices are not transcribed one by one: each is marked done as it is sealed.
        val slices = runBlocking { app.db.sliceDao().getByRecordingId(rec.id) }
        assertTrue(slices.isNotEmpty() && slices.all { it.status == SliceStatus.COMPLETED })
        waitFor("live link closed") { live.openTasks.get() == 0 }
    }

    private companion object {
        const val KEY = "sk-standin"
    }
}
