package com.elvetec.easytype.data.service.chat

import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MemoryRecallToolTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    @Test
    fun filtersByWindowKeywordsCountAndContext() = runBlocking {
        app.settings.currentUserId = "recall-user"
        val now = System.currentTimeMillis()
        val day = 86_400_000L
        fun rec(ago: Long, text: String, status: RecordingStatus = RecordingStatus.COMPLETED) =
            Recording(userId = "recall-user", createdAt = now - ago, status = status, rawText = text)
        listOf(
            rec(3_600_000, "[Segment 1] 报销 发票 提交"),
            rec(10 * day, "买牛奶"),
            rec(10 * day - 20 * 60_000, "出差报销(上海)"),
            rec(7_200_000, "报销 未完成", RecordingStatus.RECORDING),
            rec(day, "（转写失败：timeout）"),
        ).forEach { app.db.recordingDao().insert(it) }
        val tool = MemoryRecallTool(app.db, app.settings, app.logger)

        // No filter: the default 3-day window over completed recordings with text; segment prefixes go.
        val recent = tool.execute("""{"detail":"full"}""")
        assertEquals(1, recent.matchCount)
        assertTrue("默认最近 3 天" in recent.filterSummary)
        assertTrue("报销 发票 提交" in recent.payload && "[Segment" !in recent.payload)

        // Keywords alone search all history; an invalid regex falls back to a plain substring.
        assertEquals(2, tool.execute("""{"keywords":"报销|報銷"}""").matchCount)
        assertEquals(1, tool.execute("""{"keywords":"报销("}""").matchCount)

        // Context neighbours within the window are listed but not counted.
        val ctx = tool.execute("""{"keywords":"牛奶","context_window_minutes":30}""")
        assertEquals(1, ctx.matchCount)
        assertTrue("【命中】" in ctx.payload && "【上下文】" in ctx.payload && "出差报销" in ctx.payload)

        // recent_count keeps the newest N; count detail carries no text.
        val count = tool.execute("""{"recent_count":1,"detail":"count"}""")
        assertEquals(1, count.matchCount)
        assertFalse("报销" in count.payload)
    }
}
