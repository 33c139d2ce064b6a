package com.elvetec.easytype.ui

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.MainActivity
import com.elvetec.easytype.testing.grantAllPermissions
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.ChatRole
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.util.ChatSessionStore
import com.elvetec.easytype.data.util.SharedHttpClient
import com.elvetec.easytype.ui.state.ChatStateHolder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.ChatStandIn
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    /**
     * A var, because some tests replace it with a server that has no chat route.
     */
    private var server = StandInServer()
    /**
     * Not a rule by itself; the chain wraps it so the server and settings are ready before the
     * activity launches.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    // The app starts as a user starts it (MainActivity on the chat tab), with the stand-ins already up.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                ChatStandIn().register(server)
                server.start()
                grantAllPermissions(app)
                app.settings.chatMemoryEnabled = true
                app.settings.lastSelectedTab = "CHAT"
                // The finally block closes whichever server is current when the test ends,
                // including a replacement.
                try { base.evaluate() } finally { server.close() }
            }
        }
    }.around(rule)

    /**
     * Runs the main looper and sleeps 20 ms between checks, for at most 30 s, then asserts the
     * condition so a timeout fails the test.
     */
    private fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!cond() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    private fun showChatAndSend(text: String) {
        // onNode requires exactly one node with a set-text action: the chat input.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("发送").performClick()
    }

    @Test
    fun questionIsAnsweredFromTheRecalledRecordingAndPersists() {
        app.settings.deepseekApiKey = "sk-test"
        runBlocking {
            // Two completed recordings; only the first contains the keyword of the question.
            app.db.recordingDao().insert(Recording(status = RecordingStatus.COMPLETED, rawText = "明天交报销单和发票"))
            app.db.recordingDao().insert(Recording(status = RecordingStatus.COMPLETED, rawText = "周末去爬山"))
        }
        showChatAndSend("我最近有没有提到 报销")
        // Waits until the recalled text appears and no node with the "停止" description is left,
        // which marks the reply as finished.
        rule.waitUntil(30_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasText("明天交报销单和发票", substring = true))
                .fetchSemanticsNodes().isNotEmpty() &&
                rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("停止")).fetchSemanticsNodes().isEmpty()
        }
        rule.onNodeWithText("命中 1 条 · 关键词", substring = true).assertExists()

        val store = ChatSessionStore(app.fileManager.baseDirectory, app.logger)
        // `single` fails unless exactly one session was saved.
        val saved = runBlocking { store.load(store.listMetas().single().id) }!!
        assertEquals("我最近有没有提到 报销", saved.title)
        assertEquals(1, saved.messages.single { it.role == ChatRole.TOOL }.toolResultCount)
        assertTrue("明天交报销单和发票" in saved.messages.last().content)
        // The recording that did not match never reaches any saved message.
        assertTrue(saved.messages.none { "爬山" in it.content })
    }

    @Test
    fun withoutAKeyTheBannerShowsAndNothingIsSent() {
        app.settings.deepseekApiKey = ""
        showChatAndSend("有人吗")
        rule.onNodeWithText("未配置 API Key", substring = true).assertExists()
        rule.onNodeWithText("DeepSeek API Key 未配置", substring = true).assertExists()
        rule.waitForIdle()
        assertTrue(server.received.none { it.getHeader(SharedHttpClient.FORWARDED_HOST_HEADER) == "api.deepseek.com" })
    }

    @Test
    fun theLastMessagesAreSavedWhenANewSessionOpensRightAfterTheReply() {
        server.close(); server = StandInServer().also { it.start() } // no chat service: the reply ends in an error
        app.settings.deepseekApiKey = "sk-test"
        val vm = ChatStateHolder(app)
        runBlocking { vm.load() }
        vm.send("你好")
        // The new session's id, read straight after send.
        val first = vm.currentId.value
        // Main-thread tasks run one at a time, so the session switches before the reply's last save runs.
        val looper = shadowOf(Looper.getMainLooper())
        val deadline = System.currentTimeMillis() + 30_000
        // Runs main-thread tasks one by one and stops as soon as isLoading turns false, leaving
        // later queued tasks unrun.
        while (vm.isLoading.value && System.currentTimeMillis() < deadline) {
            if (!looper.isIdle) looper.runOneTask() else Thread.sleep(10)
        }
        // Opens a new session while the reply's last save is still queued.
        vm.newSession()
        val store = ChatSessionStore(app.fileManager.baseDirectory, app.logger)
        // The first session, read from disk, must still end with the error reply.
        waitFor { runBlocking { store.load(first) }?.messages?.lastOrNull()?.content?.startsWith("⚠️ 出错") == true }
        vm.close()
    }

    @Test
    fun sessionsListNewestFirstAndDeletingTheCurrentOpensTheNext() {
        app.settings.deepseekApiKey = "sk-test"
        val vm = ChatStateHolder(app)
        runBlocking { vm.load() }
        vm.send("第一个会话")
        // Waits until the reply has ended and the session shows in the list.
        waitFor { !vm.isLoading.value && vm.sessions.value.size == 1 }
        val first = vm.currentId.value
        vm.newSession()
        vm.send("第二个会话")
        waitFor { !vm.isLoading.value && vm.sessions.value.size == 2 }
        val second = vm.currentId.value
        // The newest session comes first.
        assertEquals(listOf("第二个会话", "第一个会话"), vm.sessions.value.map { it.title })

        runBlocking { vm.deleteSession(second) }
        assertEquals(listOf(first), vm.sessions.value.map { it.id })
        // Deleting the current session makes the remaining one current and loads its messages.
        assertEquals(first, vm.currentId.value)
        assertEquals("第一个会话", vm.messages.value.first().content)
        vm.close()
    }

    @Test
    fun aFailedRequestShowsTheErrorAndKeepsTheQuestion() {
        server.close()
        server = StandInServer().also { it.start() } // no chat route: the server answers 404
        app.settings.deepseekApiKey = "sk-test"
        val vm = ChatStateHolder(app)
        runBlocking { vm.load() }
        vm.send("你好")
        waitFor { !vm.isLoading.value && vm.sessions.value.isNotEmpty() }
        assertTrue(vm.error.value!!.contains("HTTP 404"))
        // The question, then two assistant messages, the last of which holds the error.
        assertEquals(listOf(ChatRole.USER, ChatRole.ASSISTANT, ChatRole.ASSISTANT), vm.messages.value.map { it.role })
        assertTrue(vm.messages.value.last().content.startsWith("⚠️ 出错"))
        val store = ChatSessionStore(app.fileManager.baseDirectory, app.logger)
        // The question is saved even though the request failed.
        assertEquals("你好", runBlocking { store.load(vm.currentId.value) }!!.messages.first().content)
        vm.close()
    }
}
