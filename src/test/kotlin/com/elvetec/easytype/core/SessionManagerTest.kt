/*
 * Drives SessionManager end to end under Robolectric. Tests record audio from PcmMic, then stop,
 * quick-finish, pause, continue, retry or cancel. They check the session state, the stored
 * recording and slice rows, the clipboard and text set into an accessibility node. Construction
 * grants the microphone, installs a generated tone, selects the openai providers and keeps results
 * on the confirm panel. It also starts the server with speech and polish handlers. Tests that
 * expect recognised words call speak() to replace the tone. waitFor pumps the main looper, which
 * the session runs on, so every step after a session call must go through it.
 */
package com.elvetec.easytype.core

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.SimpleRulePolisher
import com.elvetec.easytype.platform.EasyTypeAccessibilityService
import com.elvetec.easytype.testing.PcmMic
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.PolishStandIn
import standins.RealtimeAsrStandIn
import standins.SpeechStandIn
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
class SessionManagerTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val session = app.sessionManager
    private val server = StandInServer()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A generated tone is the default input. Tests whose assertions need words replace it with
        // speak().
        PcmMic.install(PcmMic.tone(3.0))
        app.settings.asrProvider = "openai"
        app.settings.polishProvider = "openai"
        app.settings.openaiApiKey = KEY
        // No field to inject into here: the result stays on the confirm panel.
        app.settings.showConfirmOnPanel = true
        // Both handlers are registered before start; a realtime test adds a third handler before
        // recording.
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
    }

    /**
     * Clears the installed audio and closes the server after each test, so neither leaks into the
     * next.
     */
    @After
    fun tearDown() {
        PcmMic.clear()
        server.close()
    }

    /**
     * Replaces whatever audio is installed with the speech resource. It must run before recording
     * starts for the words to be heard.
     */
    private fun speak() = PcmMic.install(javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes())

    /**
     * Reads the current database row rather than the in-memory copy; !! fails if the row is
     * missing.
     */
    private fun stored(rec: Recording) = runBlocking { app.db.recordingDao().getById(rec.id)!! }

    @Test
    fun aBatchRecordingEndsConfirmingWithItsTranscriptCopied() {
        speak()
        // 2.3 s of wall-clock recording is what lets the duration check below allow at least 2.0
        // s.
        val rec = record(2_300)
        session.stopRecording()
        // Allows 60 s because transcription and polishing both go through server requests before
        // CONFIRMING.
        waitFor("confirming", 60_000) { session.state.value == SessionState.CONFIRMING }

        val done = stored(rec)
        assertEquals(RecordingStatus.COMPLETED, done.status)
        assertTrue(done.duration!! >= 2.0)
        // single() asserts that an uninterrupted recording produced exactly one slice.
        val heard = runBlocking { app.db.sliceDao().getByRecordingId(rec.id) }.single().rawText!!
        assertTrue("heard: $heard", heard.contains("test"))
        assertTrue(done.cleanedText!!, done.cleanedText!!.contains("test"))
        // The session's cleanedText flow must match what was saved.
        assertEquals(done.cleanedText, session.cleanedText.value)
        // The copy step must have put the same cleaned text on the clipboard.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(done.cleanedText, clip.getItemAt(0).text.toString())
    }

    @Test
    fun theResultIsInjectedIntoTheFieldThatHadFocus() {
        // onServiceConnected is not public, so it is called by reflection to connect the service
        // as the system would.
        val svc = Robolectric.setupService(EasyTypeAccessibilityService::class.java)
        EasyTypeAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        val root = AccessibilityNodeInfo.obtain()
        // A focused, editable child under the active root is the field the result should be set
        // into.
        val field = AccessibilityNodeInfo.obtain().apply { isEditable = true; isFocused = true }
        shadowOf(root).addChild(field)
        shadowOf(svc).setRootInActiveWindow(root)
        speak()
        val rec = record(2_300)
        session.stopRecording()
        // Waits on the node's recorded actions instead of session state, because text is set into
        // the field before IDLE.
        waitFor("injected") { shadowOf(field).performedActions.contains(AccessibilityNodeInfo.ACTION_SET_TEXT) }
        waitFor("idle") { session.state.value == SessionState.IDLE }
        // The service is destroyed before the assertions; the node keeps its record of performed
        // actions.
        svc.onDestroy()

        // Each entry pairs an action with its argument Bundle; the first ACTION_SET_TEXT carries
        // the text that was set.
        val set = shadowOf(field).performedActionsWithArgs.first { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }.second
        assertEquals(stored(rec).cleanedText, set.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
    }

    @Test
    fun aRealtimeRecordingIsFinishedByTheEngineAndPolished() {
        // Realtime mode with dashscope for both recognition and polishing, so the realtime handler
        // registered next serves the audio.
        app.settings.isRealtimeTranscribe = true
        app.settings.asrProvider = "dashscope"
        app.settings.polishProvider = "dashscope"
        app.settings.dashscopeApiKey = KEY
        RealtimeAsrStandIn(KEY).register(server)
        speak()
        val rec = record(2_500)
        session.stopRecording()
        waitFor("confirming", 60_000) { session.state.value == SessionState.CONFIRMING }

        val done = stored(rec)
        assertEquals(RecordingStatus.COMPLETED, done.status)
        assertEquals(PolishMode.LLM, done.polishMode)
        // The stored provider records that the text came from the realtime path.
        assertEquals("dashscope_realtime", done.provider)
        assertTrue(done.rawText!!, done.rawText!!.contains("test"))
        // The polished text must start with a capital, contain "test" and end with a period.
        // DOT_MATCHES_ALL lets it span lines.
        assertTrue(done.cleanedText!!, done.cleanedText!!.matches(Regex("[A-Z].*test.*\\.", RegexOption.DOT_MATCHES_ALL)))
        // Realtime slices are only kept: none waits for a batch transcription.
        assertTrue(runBlocking { app.db.sliceDao().getByRecordingId(rec.id) }.all { it.status == SliceStatus.COMPLETED })
    }

    @Test
    fun quickFinishInBatchModeGivesTheRulePolishedTextWithoutTheModel() {
        speak()
        val rec = record(2_300)
        // quickFinish instead of stopRecording takes the rule-based path.
        session.quickFinish()
        waitFor("confirming", 60_000) { session.state.value == SessionState.CONFIRMING }

        val done = stored(rec)
        assertEquals(RecordingStatus.COMPLETED, done.status)
        assertEquals(PolishMode.SIMPLE_RULE, done.polishMode)
        assertTrue(done.rawText!!, done.rawText!!.contains("test"))
        // The cleaned text must equal exactly what SimpleRulePolisher produces from the stored raw
        // text.
        assertEquals(SimpleRulePolisher.fromRawText(done.rawText!!), done.cleanedText)
        // Proves the model was never asked: no request to a chat completions path reached the
        // server.
        assertTrue(server.received.none { it.path.orEmpty().endsWith("/chat/completions") })
    }

    /** Runs the main looper (the session's dispatcher) until [done] holds. */
    private fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        // The default timeout is 20 s; tests pass longer ones where transcription or polishing
        // must finish.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // On timeout, the message includes the session state and the last 40 log messages.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (state=${session.state.value})\n" + app.logger.entries.value.takeLast(40).joinToString("\n") { it.message } }
            // The looper's clock moves only when told, so the session's delays run as time passes here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real sleep lets work on other threads advance between looper steps.
            Thread.sleep(10)
        }
    }

    /**
     * Starts recording, waits for RECORDING, and returns the recording after about ms of
     * wall-clock time.
     */
    private fun record(ms: Long): Recording {
        session.startRecording()
        waitFor("recording") { session.state.value == SessionState.RECORDING }
        val rec = session.currentRecording.value!!
        // The row is written asynchronously. Waiting for it means later stored() calls cannot fail
        // on a missing row.
        waitFor("first slice row", 5_000) { runBlocking { app.db.recordingDao().getById(rec.id) } != null }
        val until = System.currentTimeMillis() + ms
        // The wait pumps the looper, so capture and slicing keep running during it.
        waitFor("$ms ms of recording") { System.currentTimeMillis() >= until }
        return rec
    }

    @Test
    fun continuingARecordingAddsSlicesAfterItsOwnAndKeepsItsText() {
        // A finished recording with one completed slice at index 1 is inserted directly, to be
        // continued below.
        val old = Recording(status = RecordingStatus.COMPLETED, duration = 5.0, rawText = "[Segment 1] earlier words", cleanedText = "Earlier words.")
        runBlocking {
            app.db.recordingDao().insert(old)
            app.db.sliceDao().insert(Slice(recordingId = old.id, sliceIndex = 1, filename = "old.m4a", status = SliceStatus.COMPLETED, rawText = "earlier words"))
        }
        speak()
        // Continues the old recording instead of starting a new one, so the new slice must join
        // it.
        session.continueRecording(old)
        waitFor("recording") { session.state.value == SessionState.RECORDING }
        val until = System.currentTimeMillis() + 2_300
        waitFor("recording time") { System.currentTimeMillis() >= until }
        session.stopRecording()
        waitFor("confirming", 60_000) { session.state.value == SessionState.CONFIRMING }

        val done = stored(old)
        // The new slice must be numbered 2, after the existing slice 1.
        assertEquals(listOf(1, 2), runBlocking { app.db.sliceDao().getByRecordingId(old.id) }.map { it.sliceIndex }.sorted())
        // 5.0 s stored plus about 2.3 s recorded gives at least 7.0.
        assertTrue(done.duration!! >= 7.0)
        // The raw text must keep the old words and add the newly heard ones.
        assertTrue(done.rawText!!, done.rawText!!.contains("earlier words") && done.rawText!!.contains("test"))
    }

    @Test
    fun textEditedOnTheConfirmPanelIsSavedAndCopied() {
        // No speak() call, so the tone is recorded; only the edited text is checked, not what was
        // heard.
        val rec = record(1_000)
        session.stopRecording()
        waitFor("confirming", 60_000) { session.state.value == SessionState.CONFIRMING }

        // The edit is saved as humanCorrectedText, and copyAndDismiss then copies that edit
        // instead of the cleaned text.
        session.saveEditedText("typed by hand")
        waitFor("saved") { stored(rec).humanCorrectedText == "typed by hand" }
        session.copyAndDismiss()
        waitFor("idle") { session.state.value == SessionState.IDLE }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("typed by hand", clip.getItemAt(0).text.toString())
    }

    @Test
    fun aSliceTheServiceRefusedIsRetriedAndTheRecordingCanBeDeleted() {
        // The wrong key makes the server refuse the slice, so the session still reaches
        // CONFIRMING, with a failed slice.
        app.settings.openaiApiKey = "sk-wrong"
        speak()
        val rec = record(2_300)
        session.stopRecording()
        // The longest wait in this file, given to the refused request path.
        waitFor("confirming", 90_000) { session.state.value == SessionState.CONFIRMING }
        // first() reads the flow's current value.
        assertTrue(runBlocking { session.hasFailedSlice.first() })

        // The correct key is restored before retrying, so the retried request is accepted.
        app.settings.openaiApiKey = KEY
        session.retryFailedSlices()
        // single() also asserts that the retry reused the one slice instead of adding another.
        waitFor("retried", 60_000) { runBlocking { app.db.sliceDao().getByRecordingId(rec.id) }.single().status == SliceStatus.COMPLETED }
        assertFalse(runBlocking { session.hasFailedSlice.first() })

        // Deletion is soft: the row keeps existing with deletedAt set, and the session returns to
        // IDLE.
        session.deleteCurrentRecording()
        waitFor("deleted") { stored(rec).deletedAt != null }
        assertEquals(SessionState.IDLE, session.state.value)
    }

    @Test
    fun pauseAndResumeKeepOneRecordingAndStartANewSlice() {
        // 300 ms is enough here because this test checks only slice rows and ids, not text.
        val rec = record(300)
        session.pauseRecording()
        waitFor("paused") { session.state.value == SessionState.PAUSED }
        session.resumeRecording()
        waitFor("resumed") { session.state.value == SessionState.RECORDING }
        // Resuming must add a second slice row to the same recording.
        waitFor("second slice") { runBlocking { app.db.sliceDao().getByRecordingId(rec.id) }.size == 2 }
        assertEquals(rec.id, session.currentRecording.value!!.id)
        // Cancelling ends the session so it does not keep recording into the next test.
        session.cancelRecording()
        waitFor("idle") { session.state.value == SessionState.IDLE }
    }

    @Test
    fun cancelSoftDeletesTheRecordingAndItsSlices() {
        val rec = record(300)
        session.cancelRecording()
        waitFor("soft-deleted") {
            // all() is true on an empty list, so with no slice rows only the recording's deletedAt
            // decides the wait.
            runBlocking { app.db.sliceDao().getByRecordingId(rec.id) }.all { it.deletedAt != null } &&
                stored(rec).deletedAt != null
        }
        assertEquals(SessionState.IDLE, session.state.value)
    }

    @Test
    fun withoutTheMicrophonePermissionNothingStarts() {
        // Denying the permission after init's grant means startRecording sees it missing.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        session.startRecording()
        // The failure shows up as an error message. The state stays IDLE and no recording is
        // created.
        waitFor("error") { session.errorMessage.value != null }
        assertEquals(SessionState.IDLE, session.state.value)
        assertNull(session.currentRecording.value)
    }

    private companion object {
        /**
         * The same KEY is used in settings and by each handler.
         */
        const val KEY = "sk-standin"
    }
}
