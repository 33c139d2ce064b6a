/*
 * Drives the debug console's realtime transcription page from microphone to cut segment, with
 * every network request answered by a local StandInServer. PcmMic feeds four copies of a recorded
 * phrase, each followed by silence, and RealtimeAsrStandIn returns live sentences. The cut segment
 * then goes to the batch model through the chat completions path, which the test checks on the
 * server's request log. tearDown clears the PcmMic audio and closes the server so the next test
 * starts without either.
 */
package com.elvetec.easytype.ui

import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.MainScreen
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.testing.PcmMic
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import com.elvetec.easytype.testing.grantAllPermissions
import com.elvetec.easytype.testing.composeHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.RealtimeAsrStandIn
import standins.SpeechStandIn
import standins.StandInServer
import java.time.Duration

/** The debug console's realtime test page (⋮ → 实时转录测试): microphone → live sentences → segment cut and re-transcribed. */
@RunWith(RobolectricTestRunner::class)
class RealtimeTranscribeTestScreenTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val server = StandInServer()
    private val rule = createComposeRule()

    @get:Rule val chain: RuleChain = composeHost(rule, ::grantAllPermissions)

    @After
    fun tearDown() {
        PcmMic.clear()
        server.close()
    }

    /**
     * This polls for up to 60 s of wall time, advancing the main looper 20 ms per turn and
     * sleeping 20 ms between checks. The session depends on both background threads and looper
     * delays. With substring set, partial matches count. On timeout it throws an AssertionError
     * that names the text.
     */
    private fun waitForText(text: String, substring: Boolean = false) {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()) return
            Thread.sleep(20)
        }
        throw AssertionError("\"$text\" not shown")
    }

    @Test
    fun spokenSentencesAreCutIntoASegmentThatIsReTranscribed() {
        val live = RealtimeAsrStandIn("sk-standin").register(server)
        SpeechStandIn("sk-standin").register(server)
        server.start()
        app.settings.dashscopeApiKey = "sk-standin"
        val speech = javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes()
        // Each turn appends the phrase and then 32 000 zero bytes. Read as 16 kHz signed 16-bit
        // single-channel PCM, as the resource name suggests, each gap is one second of silence.
        PcmMic.install((1..4).fold(ByteArray(0)) { pcm, _ -> pcm + speech + ByteArray(32_000) })
        app.settings.debugMode = true
        // debugMode is set first; the DEBUG tab depends on it.
        app.settings.lastSelectedTab = "DEBUG"
        rule.setContent { EasyTypeTheme { MainScreen(app) } }
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("实时转录测试").performClick()

        rule.onNodeWithText("开始").performClick()
        // 11 s of audio and a sentence of 20+ characters pass the default cut: one segment, sent to the batch model.
        waitForText("#0 BATCH")
        rule.onNodeWithText("停止").performClick()
        waitForText("已完成")
        assertTrue(rule.onAllNodesWithText("test", substring = true).fetchSemanticsNodes().isNotEmpty())
        // This proves the segment reached the batch model: a request hit the compatible-mode chat
        // completions path.
        assertTrue(server.received.any { it.path == "/compatible-mode/v1/chat/completions" })
        while (live.openTasks.get() > 0) Thread.sleep(20)
    }
}
