/*
 * Exercises the history list, recording detail, drawer recents and record tab through Compose
 * under Robolectric. Data is written straight into the app database, and network calls are
 * answered by a local StandInServer. Each test starts from an emptied history for the current
 * user, inserts rows built by rec, shows a screen, then waits on either the semantics tree or the
 * database. Record-tab tests feed the microphone from a PCM resource through PcmMic. They move the
 * main looper with advanceUntil, because the session's delays only run when that clock advances,
 * and they clear PcmMic in finally so no later test hears the clip.
 */
package com.elvetec.easytype.ui

import android.content.ClipboardManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.MainScreen
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.buildRangeMarkdown
import com.elvetec.easytype.testing.PcmMic
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import com.elvetec.easytype.testing.grantAllPermissions
import com.elvetec.easytype.testing.composeHost
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Before
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standins.PolishStandIn
import standins.SpeechStandIn
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
class RecordingScreensTest {
    private val rule = createComposeRule()

    @get:Rule val chain: RuleChain = composeHost(rule, ::grantAllPermissions)

    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    // The database is one instance for the whole test run.
    @Before
    fun emptyHistory() = runBlocking { app.db.recordingDao().deleteAllForUser(app.settings.currentUserId) }

    /**
     * Builds a COMPLETED row for the current user with equal created and updated times. The device
     * defaults to this device's id; the other-device test passes a different one to get a
     * read-only detail.
     */
    private fun rec(text: String, at: Long, device: String? = app.settings.deviceId) = Recording(
        userId = app.settings.currentUserId, createdAt = at, updatedAt = at,
        status = RecordingStatus.COMPLETED, cleanedText = text, deviceId = device,
    )

    /**
     * Inserts in argument order, blocking the test thread until each insert returns.
     */
    private fun insert(vararg r: Recording) = runBlocking { r.forEach { app.db.recordingDao().insert(it) } }

    /**
     * Returns the text of the first clip item, or null when the clipboard holds nothing. The
     * range-copy test waits for this to become non-null.
     */
    private fun clipboard(): String? =
        app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Passes as soon as any node shows exactly this text, and fails after 10 s.
     */
    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Shows the history list alone, without MainScreen's drawer or tabs.
     */
    private fun history() = rule.setContent { EasyTypeTheme { RecordingListScreen(app) } }

    @Test
    fun historyListsRecordingsAndSearchFindsAWordInside() {
        insert(rec("今天讨论了预算", 1_000), rec("明天去北京开会", 2_000))
        history()
        waitForText("今天讨论了预算")
        rule.onNodeWithText("明天去北京开会").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("北京")
        // Filtering is not immediate, so the test waits for the non-matching row to disappear
        // instead of asserting at once.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("今天讨论了预算").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("明天去北京开会").assertExists()
        // performTextInput appends, so the query becomes 北京上海. That query matches neither row,
        // which leaves the empty-result message.
        rule.onNode(hasSetTextAction()).performTextInput("上海")
        waitForText("没有找到匹配的记录")
    }

    @Test
    fun detailSavesTheEditAsHumanCorrectedTextAndShowsIt() {
        val r = rec("原来的文字", 1_000)
        insert(r)
        history()
        waitForText("原来的文字")
        rule.onNodeWithText("原来的文字").performClick()
        // 复制 appearing marks that the detail screen has opened.
        waitForText("复制")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("改过的文字")
        rule.onNodeWithText("保存").performClick()
        // This checks the stored row rather than the screen, proving the edit was written as
        // humanCorrectedText.
        rule.waitUntil(10_000) { runBlocking { app.db.recordingDao().getById(r.id) }?.humanCorrectedText == "改过的文字" }
        // The detail follows the saved row: the text is no longer dirty, so 保存 goes away.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("保存").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("已人工校对").assertExists()
    }

    @Test
    fun detailRepolishesWithTheRulesAndShowsTheNewText() {
        // rawText is what repolishing starts from. cleanedText is the old result whose change the
        // test waits for.
        val r = rec("旧的润色", 1_000).copy(rawText = "[Segment 0] hello world this is a test")
        insert(r)
        history()
        waitForText("旧的润色")
        rule.onNodeWithText("旧的润色").performClick()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("重新润色").performClick()
        // This test starts no server, so it uses the rule-based option, which needs no polish
        // request.
        rule.onNodeWithText("简单规则润色 / 不润色").performClick()
        rule.waitUntil(10_000) { runBlocking { app.db.recordingDao().getById(r.id) }?.cleanedText != "旧的润色" }
        val polished = runBlocking { app.db.recordingDao().getById(r.id) }!!.cleanedText!!
        // Passing polished as the message prints it if the assertion fails.
        assertTrue(polished, polished.contains("hello world"))
        waitForText(polished)
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp") // a phone's height, so the picker shows every model
    fun detailSliceButtonRetranscribesThatSliceWithThePickedModel() {
        // SpeechStandIn below is built with the same KEY, so the re-transcription request carries
        // a key it accepts.
        app.settings.mistralApiKey = KEY
        val r = rec("旧的文字", 1_000)
        // Slices are numbered from 1, as AudioRecorder numbers them.
        val slice = Slice(recordingId = r.id, sliceIndex = 1, filename = "${r.id}_1.m4a",
            status = SliceStatus.COMPLETED, rawText = "old words", provider = "openai_whisper")
        insert(r)
        // Writes the raw PCM resource where the slice's file is looked up, creating the parent
        // directory first.
        app.fileManager.fileForSlice(slice.filename).apply { parentFile!!.mkdirs() }
            .writeBytes(javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes())
        runBlocking { app.db.sliceDao().insert(slice) }
        // use closes the server when the block ends, even if an assertion inside fails.
        StandInServer().use { server ->
            SpeechStandIn(KEY).register(server)
            server.start()
            // Both values are set before MainScreen is composed, so the app opens on the history
            // tab at this recording's detail.
            app.requestedDetailId.value = r.id
            app.requestedTab.value = "HISTORY"
            rule.setContent { EasyTypeTheme { MainScreen(app) } }
            // The label carries the slice count, one here.
            waitForText("查看分段（1）")
            rule.onNodeWithText("查看分段（1）").performClick()
            rule.onNodeWithContentDescription("重新识别").performClick()
            rule.onNodeWithText("重新识别第 1 段").assertExists()
            rule.onNodeWithText("Mistral · voxtral-mini-latest").performClick()
            // The provider changes from openai_whisper to mistral_voxtral once the new result is
            // stored. single() also throws if more than one slice now exists for the recording.
            rule.waitUntil(30_000) { runBlocking { app.db.sliceDao().getByRecordingId(r.id) }.single().provider == "mistral_voxtral" }
            val heard = runBlocking { app.db.sliceDao().getByRecordingId(r.id) }.single().rawText!!
            assertTrue(heard, heard.contains("test"))
        }
    }

    @Test
    @Config(qualifiers = "w400dp-h900dp") // a phone's height, so the drawer has room for its recent list
    fun drawerRecentsOpenTheDetailInTheHistoryTabAndLongPressDeletes() {
        // keep is created at 1 000 and drop at 2 000.
        val keep = rec("抽屉里的记录", 1_000)
        val drop = rec("要删掉的记录", 2_000)
        insert(keep, drop)
        rule.setContent { EasyTypeTheme { MainScreen(app) } }
        waitForText("要删掉的记录")
        rule.onNodeWithContentDescription("菜单").performClick()
        // Advancing the compose clock by 1 s lets the drawer finish opening before the long press
        // targets its items.
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("要删掉的记录").performTouchInput { longClick() }
        // A long press soft-deletes: the row stays with deletedAt set, so getById still returns
        // it.
        rule.waitUntil(10_000) { runBlocking { app.db.recordingDao().getById(drop.id) }?.deletedAt != null }
        rule.onNodeWithText("抽屉里的记录").performClick()
        // Tapping a recent sets currentDetailId to that recording, and the history tab then shows
        // its detail.
        rule.waitUntil(10_000) { app.currentDetailId.value == keep.id }
        waitForText("复制")
    }

    @Test
    fun otherDevicesRecordingIsReadOnlyAndUnknownRequestedIdStaysOnTheList() {
        insert(rec("别的手机录的", 1_000, device = "other-device"))
        // An id with no matching row must be dropped: the screen clears requestedDetailId and
        // stays on the list.
        app.requestedDetailId.value = "no-such-id"
        history()
        waitForText("别的手机录的")
        rule.waitUntil(10_000) { app.requestedDetailId.value == null }
        rule.onNodeWithText("别的手机录的").performClick()
        waitForText("复制")
        // Zero editable fields means another device's recording cannot be edited here.
        assertEquals(0, rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size)
    }

    @Test
    fun rangeCopyGivesTheMarkdownOfTheLiveRecordings() {
        val a = rec("第一条", 1_000)
        val gone = rec("删掉的", 2_000)
        val b = rec("第二条", 3_000)
        insert(a, gone, b)
        // This is soft-deleted at 4 000, after all three rows were created, so only a and b should
        // be in the copied range.
        runBlocking { app.db.recordingDao().softDeleteRecording(gone.id, 4_000) }
        history()
        waitForText("第一条")
        rule.onNodeWithText("范围复制").performClick()
        waitForText("复制")
        rule.onNodeWithText("复制").performClick()
        rule.waitUntil(10_000) { clipboard() != null }
        // Comparing against buildRangeMarkdown over the live rows ties the test to that function's
        // format rather than a fixed string.
        assertEquals(buildRangeMarkdown(listOf(a, b)), clipboard())
    }

    /** Waits with the main looper's clock moving, which the session's delays run on. */
    private fun advanceUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out (state=${app.sessionManager.state.value})" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /**
     * Uses an exact text match, unlike a substring search.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the record tab with the microphone hearing "hello" and records a little over two seconds of it. */
    private fun recordHello() {
        // The clip is installed before recording starts, so the recorder reads it from the first
        // buffer.
        PcmMic.install(javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes())
        rule.setContent { EasyTypeTheme { RecordingScreen(app) } }
        rule.onNodeWithContentDescription("开始记录").performClick()
        advanceUntil { shown("记录中") }
        // This waits 2.3 s of wall time while advanceUntil keeps the looper moving, so the session
        // collects a little over two seconds of audio.
        val until = System.currentTimeMillis() + 2_300
        advanceUntil { System.currentTimeMillis() >= until }
    }

    @Test
    fun recordTabRecordsAndShowsTheTextToConfirm() {
        // OpenAI handles both speech and polish, with the key that both SpeechStandIn and
        // PolishStandIn are built with.
        app.settings.asrProvider = "openai"
        app.settings.polishProvider = "openai"
        app.settings.openaiApiKey = KEY
        // With this setting on, finishing stops at an editable step showing 保存 instead of saving
        // straight away.
        app.settings.showConfirmOnPanel = true
        StandInServer().use { server ->
            SpeechStandIn(KEY).register(server)
            PolishStandIn(KEY).register(server)
            server.start()
            try {
                recordHello()
                rule.onNodeWithText("完成").performClick()
                // The limit is up to 60 s because transcription and polishing both go through the
                // server.
                advanceUntil(60_000) { shown("保存") }
                val text = app.sessionManager.cleanedText.value.orEmpty()
                assertTrue(text, text.contains("test"))
                rule.onNodeWithText(text).assertExists()
                rule.onNode(hasSetTextAction()).performTextClearance()
                rule.onNode(hasSetTextAction()).performTextInput("改好的结果")
                rule.onNodeWithText("保存").performClick()
                // The test first waits for the idle record button. It then waits separately for
                // the row, so a save that lands after the screen resets still counts.
                advanceUntil { rule.onAllNodesWithContentDescription("开始记录").fetchSemanticsNodes().isNotEmpty() }
                advanceUntil {
                    runBlocking { app.db.recordingDao().getAllSync(app.settings.currentUserId) }
                        .any { it.humanCorrectedText == "改好的结果" }
                }
            } finally {
                // This runs even on failure, so the next test does not record this clip.
                PcmMic.clear()
            }
        }
    }

    @Test
    fun pausedAiCorrectionAppendsANoteAndKeepsTheTranscript() {
        app.settings.asrProvider = "openai"
        app.settings.openaiApiKey = KEY
        StandInServer().use { server ->
            SpeechStandIn(KEY).register(server)
            server.start()
            try {
                recordHello()
                // Pausing transcribes what has been recorded so far and shows it in an editable
                // field next to an AI 纠正 button.
                rule.onNodeWithText("暂停").performClick()
                advanceUntil(60_000) { shown("AI 纠正") }
                val heard = rule.onNode(hasSetTextAction()).fetchSemanticsNode()
                    .config[SemanticsProperties.EditableText].text
                assertTrue(heard, heard.contains("test"))
                rule.onNodeWithText("AI 纠正").performClick()
                // The correction dialog adds a second text field; index 1 below is the dialog's
                // field.
                advanceUntil { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().size == 2 }
                rule.onAllNodes(hasSetTextAction())[1].performTextInput("张三")
                rule.onNodeWithText("确认").performClick()
                // With 张三 confirmed, the field becomes the heard text, a newline, and a fixed note
                // quoting 张三. The transcript itself is left as it was.
                advanceUntil { shown(heard + "\n（请注意：需要将上下文的相关词纠正为\"张三\"）") }
                rule.onNodeWithText("取消").performClick()
                advanceUntil { rule.onAllNodesWithContentDescription("开始记录").fetchSemanticsNodes().isNotEmpty() }
            } finally {
                PcmMic.clear()
            }
        }
    }

    private companion object {
        const val KEY = "sk-standin"
    }
}
