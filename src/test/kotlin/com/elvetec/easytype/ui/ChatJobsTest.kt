package com.elvetec.easytype.ui

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.ChatRole
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.ui.state.ChatStateHolder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standins.ChatStandIn
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
class ChatJobsTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val server = StandInServer()

    @Before
    fun setUp() {
        ChatStandIn().register(server)
        server.start()
    }

    @After
    fun tearDown() = server.close()

    private fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!cond() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    @Test
    fun questionIsAnsweredFromTheRecalledRecordingAndPersists() {
        app.settings.deepseekApiKey = "sk-test"
        runBlocking {
            app.db.recordingDao().insert(Recording(status = RecordingStatus.COMPLETED, rawText = "明天交报销单和发票"))
            app.db.recordingDao().insert(Recording(status = RecordingStatus.COMPLETED, rawText = "周末去爬山"))
        }
        val vm = ChatStateHolder(app)
        runBlocking { vm.load() }
        vm.send("我最近有没有提到 报销")
        waitFor { !vm.isLoading.value && vm.messages.value.any { it.role == ChatRole.ASSISTANT && "报销单" in it.content } }
        val msgs = vm.messages.value
        assertEquals(1, msgs.single { it.role == ChatRole.TOOL }.toolResultCount)
        assertTrue(msgs.last().content.contains("明天交报销单和发票"))
        assertTrue(msgs.none { "爬山" in it.content })
        vm.close()

        val again = ChatStateHolder(app)
        runBlocking { again.load() }
        assertEquals(msgs.map { it.content }, again.messages.value.map { it.content })
        again.close()
    }

    @Test
    fun sessionsListNewestFirstAndDeletingTheCurrentOpensTheNext() {
        app.settings.deepseekApiKey = "sk-test"
        val vm = ChatStateHolder(app)
        runBlocking { vm.load() }
        vm.send("第一个会话")
        waitFor { !vm.isLoading.value && vm.sessions.value.size == 1 }
        val first = vm.currentId.value
        vm.newSession()
        vm.send("第二个会话")
        waitFor { !vm.isLoading.value && vm.sessions.value.size == 2 }
        val second = vm.currentId.value
        assertEquals(listOf("第二个会话", "第一个会话"), vm.sessions.value.map { it.title })

        runBlocking { vm.deleteSession(second) }
        assertEquals(listOf(first), vm.sessions.value.map { it.id })
        assertEquals(first, vm.currentId.value)
        assertEquals("第一个会话", vm.messages.value.first().content)
        vm.close()
    }
}
