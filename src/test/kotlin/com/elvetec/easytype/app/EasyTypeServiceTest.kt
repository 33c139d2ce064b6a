/*
 * Runs EasyTypeService under Robolectric and checks its overlay windows against the shared
 * session's state. Construction grants the microphone and overlay permissions, feeds a speech
 * recording to PcmMic, selects the openai providers and starts the server with speech and polish
 * handlers. The test starts the service and taps the bubble window to begin recording. It then
 * checks the panel's button row, taps again to finish, and confirms the recording is stored as
 * completed. Finally it checks that the panel and then the bubble leave the screen.
 */
package com.elvetec.easytype.app

import android.Manifest
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.core.SessionState
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.testing.PcmMic
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import standins.PolishStandIn
import standins.SpeechStandIn
import standins.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EasyTypeServiceTest {
    /**
     * The app instance supplies the session manager, settings, database and logger that the
     * assertions read.
     */
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val session = app.sessionManager
    /**
     * Handlers are registered on this server in init before it is started.
     */
    private val server = StandInServer()
    /** The overlay windows on screen (WindowManagerGlobal holds every added window's view). */
    private val windowViews: List<View>
        get() = Class.forName("android.view.WindowManagerGlobal").let { g ->
            @Suppress("UNCHECKED_CAST")
            g.getMethod("getWindowViews").invoke(g.getMethod("getInstance").invoke(null)) as List<View>
        }.toList()

    /**
     * Runs before each test, so every test starts with the permissions, audio, provider settings
     * and server already in place.
     */
    init {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
        // Called after the grants above, so its check sees the microphone and overlay permissions
        // as granted.
        app.permissionManager.checkAll()
        // The !! fails construction at once if the audio resource is missing from the test
        // classpath.
        PcmMic.install(javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes())
        app.settings.asrProvider = "openai"
        app.settings.polishProvider = "openai"
        app.settings.openaiApiKey = KEY
        // The same KEY is set in settings and given to both handlers.
        SpeechStandIn(KEY).register(server)
        PolishStandIn(KEY).register(server)
        server.start()
    }

    /**
     * Clears the installed audio and closes the server after each test, so neither carries into
     * the next.
     */
    @After
    fun tearDown() {
        PcmMic.clear()
        server.close()
    }

    /**
     * Polls for up to 20 s. Each pass advances the main looper 10 ms and also sleeps 10 ms of real
     * time, so both looper-posted work and other threads make progress.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            // On timeout, the message includes the session state and the last 20 log messages, to
            // show where the flow stopped.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (state=${session.state.value})\n" + app.logger.entries.value.takeLast(20).joinToString("\n") { it.message } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Sends a DOWN and then an UP 50 ms later at (10, 10) in the view's own coordinates, with both
     * events sharing one down time.
     */
    private fun tap(v: View) {
        val t = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    /**
     * Treats each LinearLayout window as a panel whose second child is the button row. Returns
     * null until a Button with exactly this label exists.
     */
    private fun panelButton(label: String): Button? = windowViews.filterIsInstance<LinearLayout>()
        .flatMap { panel -> (panel.getChildAt(1) as LinearLayout).let { row -> (0 until row.childCount).map(row::getChildAt) } }
        .filterIsInstance<Button>().firstOrNull { it.text == label }

    @Test
    fun theBubbleStartsAndStopsASessionAndThePanelFollowsIt() {
        // startCommand(0, 1) passes flags 0 and start id 1, and get() returns the created service
        // instance.
        val service = Robolectric.buildService(EasyTypeService::class.java).create().startCommand(0, 1).get()
        waitFor("bubble") { windowViews.isNotEmpty() }
        // single() fails if anything other than exactly one window is showing, so this also checks
        // that the bubble appears alone.
        val bubble = windowViews.single()

        // The first tap starts a session.
        tap(bubble)
        waitFor("recording") { session.state.value == SessionState.RECORDING }
        // Once the session asks for its panel, it shows the recording's buttons.
        waitFor("panel") { panelButton("完成") != null }
        // The four share the row, each as wide as the others.
        val widths = listOf("取消", "暂停", "完成", "速记").map { panelButton(it)!!.width }
        // Allows a 1 px spread for rounding when the row's width is split four ways. min() > 0
        // proves the buttons were laid out.
        assertTrue("$widths", widths.min() > 0 && widths.max() - widths.min() <= 1)

        // Captured while recording so its stored row can be checked after the session returns to
        // IDLE.
        val rec = session.currentRecording.value!!
        // The second tap on the same bubble ends the session.
        tap(bubble)
        waitFor("transcribed") { session.state.value == SessionState.IDLE }
        assertEquals(RecordingStatus.COMPLETED, runBlocking { app.db.recordingDao().getById(rec.id) }!!.status)
        // Back in IDLE only the bubble stays on screen.
        waitFor("panel closed") { windowViews == listOf(bubble) }

        // Destroying the service directly must also remove the bubble window.
        service.onDestroy()
        waitFor("bubble removed") { windowViews.isEmpty() }
    }

    private companion object {
        const val KEY = "sk-standin"
    }
}
