/*
 * Checks the data layer's pure text helpers with plain JUnit, without Robolectric: simple-rule
 * polishing, Markdown over a range of recordings, word counts, debug-log masking and sections,
 * latency parsing and the logger. Inputs are built in memory and results compared as exact strings
 * or numbers; only the logger test writes files, into a temporary directory it deletes at the end.
 */
package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The text jobs of the data layer that the transcription, history and detail screens call. */
class RecordingTextJobsTest {

    @Test
    fun simpleRulePolishKeepsCompletedSlicesInOrderWithoutPlaceholders() {
        // Slices arrive out of order; the FAILED one and the placeholder one drop out, third is
        // trimmed, and the rest join by index with a blank line.
        val slices = listOf(
            Slice(recordingId = "r", sliceIndex = 2, filename = "c", status = SliceStatus.COMPLETED, rawText = " third "),
            Slice(recordingId = "r", sliceIndex = 0, filename = "a", status = SliceStatus.COMPLETED, rawText = "first"),
            Slice(recordingId = "r", sliceIndex = 1, filename = "b", status = SliceStatus.FAILED, rawText = "lost"),
            Slice(recordingId = "r", sliceIndex = 3, filename = "d", status = SliceStatus.COMPLETED, rawText = "（无语音内容）"),
        )
        assertEquals("first\n\nthird", SimpleRulePolisher.fromSlices(slices))
        // Segment labels split the text even mid-line, and the failure placeholder is dropped.
        assertEquals("one\n\ntwo", SimpleRulePolisher.fromRawText("[Segment 1] one\n[Segment 2]  （转写失败：x）[Segment 3] two"))
    }

    @Test
    fun rangeMarkdownTakesTheBestTextOfEachRecordingInTimeOrder() {
        // UTC makes HH:mm independent of the machine's zone, so createdAt 60,000 prints as 00:01.
        val fmt = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val records = listOf(
            Recording(createdAt = 120_000, rawText = "[Segment 1] raw only"),
            Recording(createdAt = 60_000, rawText = "raw", cleanedText = "cleaned", humanCorrectedText = "null"),
            Recording(createdAt = 180_000, rawText = "later"),
            Recording(createdAt = 0, rawText = "   "),
        )
        // Indices 2 and 1 select the 00:01 and 00:02 recordings, listed in time order; 00:01 uses
        // cleanedText because its human text is the literal null, 00:02 its raw text without the
        // label.
        assertEquals("# 录音记录 00:01 ~ 00:02（共 2 条）\n- **00:01** cleaned\n- **00:02** raw only",
            buildRangeMarkdownByIndex(records, 2, 1, fmt))
        assertEquals("00:00 → 00:03 · 共 4 条", rangeSummary(records, fmt))
    }

    @Test
    fun wordCountCountsTheTopLayerWithoutMarkersPlaceholdersOrSpaces() {
        // Counts non-space characters of the first layer that is neither null nor the literal
        // null: ab, c and d make 4; in the next line the human text wins with 2.
        assertEquals(4, TextStats.wordCount(null, "null", "[Segment 1] ab\n（进行中...）\n[Segment 2] c d"))
        assertEquals(2, TextStats.wordCount("人工", "cleaned text", "raw"))
        // Totals add per recording: 2 + 4 = 6.
        assertEquals(6, TextStats.totalWordCount(listOf(RecordingTexts("人工", null, null), RecordingTexts(null, null, "abcd"))))
    }

    @Test
    fun debugLogMasksAudioPayloadsAndReplacesSections() {
        val audio = "A".repeat(4096)
        val json = RecordingDebugLog.sanitizeJsonString("""{"input":{"audio":"data:audio/wav;base64,$audio"},"model":"m"}""")
        assertFalse(json.contains(audio))
        // The 4,096-character payload is replaced by its length and SHA-256.
        assertTrue(json, json.contains("base64,[base64 payload omitted: 4096 chars, sha256="))
        // The output is re-serialized with a space after each colon.
        assertTrue(json.contains("\"model\": \"m\""))
        val log = RecordingDebugLog.appendSection(RecordingDebugLog.section("ASR", "old"), "Polish", "p")
        // The replaced ASR section ends up last in both cases.
        assertEquals("## Polish\np\n\n## ASR\nnew", RecordingDebugLog.replaceSection(log, "ASR", "new"))
        // A section whose title only starts with the replaced one stays.
        assertEquals("## ASR Retry\nr\n\n## ASR\nnew", RecordingDebugLog.replaceSection(
            RecordingDebugLog.appendSection(RecordingDebugLog.section("ASR", "old"), "ASR Retry", "r"), "ASR", "new"))
    }

    @Test
    fun latencyReportPicksTheSlowestSlice() {
        val fast = Slice(recordingId = "r", sliceIndex = 0, filename = "a", debugInfo = "sliceReadyToRawReadyMs: 800\nnetworkMs: 700")
        val slow = Slice(recordingId = "r", sliceIndex = 1, filename = "b",
            debugInfo = "sliceReadyToRawReadyMs: 2500\ndns_ms=12\ntcpMs: 30 ms\nserverWaitMs: 2000\nattempt: 2\nmodel: qwen3-asr-flash")
        // totalMs comes from finishToRawReadyMs; slice 1 is slowest at 2,500 against 800.
        val report = RawTextLatencyParser.parse("finishToRawReadyMs: 3000", listOf(fast, slow))!!
        assertEquals(3000L, report.totalMs)
        assertEquals(1, report.slowestSliceIndex)
        assertFalse(report.hasLegacyNetworkOnly)
        // dns_ms=12 is read although it uses = rather than a colon.
        assertEquals(12L, report.stages.single { it.label == "DNS 解析" }.durationMs)
        // attempt 2 means one retry.
        assertEquals(1, report.retryCount)
        assertEquals("qwen3-asr-flash", report.model)
        // With no total and only networkMs as a stage, the report is marked legacy.
        assertTrue(RawTextLatencyParser.parse(null, listOf(fast))!!.hasLegacyNetworkOnly)
    }

    @Test
    fun loggerKeepsEntriesInOrderAndAppendsDailyFiles() {
        val dir = Files.createTempDirectory("logs").toFile()
        val logger = Logger(dir)
        logger.info("Tag", "hello")
        logger.asrError("ASR", "boom")
        assertEquals(listOf("Tag: hello", "ASR: boom"), logger.entries.value.map { it.message })
        val deadline = System.currentTimeMillis() + 5_000
        fun files() = dir.listFiles().orEmpty().associate { it.name to it.readText() }
        // The files appear later than the calls, so the loop waits up to 5 seconds for both, then
        // 50 ms more for writes to finish.
        while (files().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(10)
        Thread.sleep(50)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(logger.entries.value.first().timestamp)
        assertEquals(2, files().getValue("$day.log").lines().count { it.isNotBlank() })
        // asrError also goes to the asr- file at ERROR level.
        assertTrue(files().getValue("asr-$day.log").contains("ERROR ASR: boom"))
        logger.clear()
        assertTrue(logger.entries.value.isEmpty())
        dir.deleteRecursively()
    }
}
