package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.service.context.ContextResult
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withTimeout

/**
 * Turns a recording's finished slices into final text. It saves the recording to the database at
 * each stage, first as TRANSCRIBED and then as COMPLETED or FAILED.
 */
class TranscriptionOrchestrator(
    private val scope: CoroutineScope,
    private val settings: AppSettings,
    private val db: AppDatabase,
    private val postProcessor: PostProcessor,
    private val logger: Logger
) {
    private val _progress = MutableStateFlow<Pair<Int, Int>>(0 to 0)

    @Volatile
    private var screenOcrContext: String? = null

    /**
     * confirmedText holds text already produced for slices up to confirmedMaxSliceIndex. The
     * default of -1 with blank text means every completed slice is used.
     */
    suspend fun finalizeRecording(
        recording: Recording,
        contextResult: ContextResult,
        confirmedText: String = "",
        confirmedMaxSliceIndex: Int = -1,
        overridePolishRef: ModelRef? = null
    ): Recording {
        val finalizeStartMs = System.currentTimeMillis()
        logger.info("Orchestrator", "finalizing recording ${recording.id}, confirmedText=${confirmedText.length} chars, confirmedMaxSliceIndex=$confirmedMaxSliceIndex")
        // Wait for all slices to finish transcribing (with a timeout)
        try {
            // Waits until every slice is COMPLETED, FAILED or EXPIRED. If there are no slices,
            // all() is true, so this returns at once.
            withTimeout(55_000L) {
                db.sliceDao().observeByRecordingId(recording.id)
                    .map { list ->
                        list.all { it.status == SliceStatus.COMPLETED || it.status == SliceStatus.FAILED || it.status == SliceStatus.EXPIRED }
                    }
                    .first { it }
            }
        } catch (_: TimeoutCancellationException) {
            logger.error("Orchestrator", "timeout waiting for slices after 55000ms")
            // Mark slices that are still outstanding as expired; only the
            // finished ones are used below.
            expireOutstandingSlices(recording.id)
        }

        // Collect transcription results, ordered by slice index
        val slices = db.sliceDao().getByRecordingId(recording.id)
        // FAILED and EXPIRED slices are dropped. Sorting restores speaking order whatever order
        // the rows come back in.
        val completedSorted = slices
            .filter { it.status == SliceStatus.COMPLETED }
            .sortedBy { it.sliceIndex }
        // Only slices after confirmedMaxSliceIndex are appended, so confirmed segments are not
        // repeated. If none of them has text, confirmedText is used alone.
        val resumedRawText = if (confirmedText.isNotBlank()) {
            completedSorted
                .filter { it.sliceIndex > confirmedMaxSliceIndex }
                .mapNotNull { slice ->
                    slice.rawText?.takeIf { it.isNotBlank() }?.let { "[Segment ${slice.sliceIndex}] $it" }
                }
                .joinToString("\n")
                .let { batchRaw ->
                    if (batchRaw.isBlank()) confirmedText else "$confirmedText\n$batchRaw"
                }
        } else {
            completedSorted
                .mapNotNull { slice ->
                    slice.rawText?.takeIf { it.isNotBlank() }?.let { "[Segment ${slice.sliceIndex}] $it" }
                }
                .joinToString("\n")
        }

        val rawReadyMs = System.currentTimeMillis()
        logger.info("Orchestrator", "raw text assembled: ${resumedRawText.length} chars from ${completedSorted.size} slices (confirmedMaxSliceIndex=$confirmedMaxSliceIndex)")

        val resumeDebugLocal = buildString {
            appendLine("time: ${RecordingDebugLog.now()}")
            appendLine("completedSlices: ${completedSorted.size}")
            appendLine("confirmedMaxSliceIndex: $confirmedMaxSliceIndex")
            appendLine("rawTextChars: ${resumedRawText.length}")
            appendLine("screenOcrContextChars: ${screenOcrContext?.length ?: 0}")
            appendLine("finalizeStartEpochMs: $finalizeStartMs")
            appendLine("rawReadyEpochMs: $rawReadyMs")
            // currentTimeMillis is wall-clock time and can step backwards, so a negative gap is
            // shown as 0.
            appendLine("finalizeToRawReadyMs: ${(rawReadyMs - finalizeStartMs).coerceAtLeast(0L)}")
            appendLine()
            appendLine("assembledRawText:")
            appendLine(resumedRawText)
        }
        val afterResume = recording.copy(
            status = RecordingStatus.TRANSCRIBED,
            sliceCount = completedSorted.size,
            rawText = resumedRawText,
            updatedAt = System.currentTimeMillis(),
            debugInfo = RecordingDebugLog.replaceSection(recording.debugInfo, "Batch Transcription", resumeDebugLocal)
        )
        // Saved before post-processing, so the raw text and slice count are stored while the model
        // runs. Both failure and success later copy from this state.
        db.recordingDao().update(afterResume)

        // Blank text skips the model call and finishes as COMPLETED with a fixed placeholder in
        // cleanedText.
        if (resumedRawText.isBlank()) {
            logger.info("Orchestrator", "no speech detected in any segment, marking as completed (silent)")
            val silentDebug = RecordingDebugLog.replaceSection(
                afterResume.debugInfo,
                "Polish",
                "time: ${RecordingDebugLog.now()}\nmode: silent\nresult: no valid speech"
            )
            val silentRecording = afterResume.copy(
                status = RecordingStatus.COMPLETED,
                cleanedText = "（未检测到有效语音内容）",
                updatedAt = System.currentTimeMillis(),
                debugInfo = silentDebug
            )
            db.recordingDao().update(silentRecording)
            return silentRecording
        }

        // LLM post-processing
        _progress.value = -1 to 0

        logger.info("Orchestrator", "starting post-processing with model=${settings.currentPolishModelId}")
        try {
            // A glossary failure is not fatal; polishing continues with no terms.
            val glossaryTerms = try {
                db.glossaryDao().getAllSync(settings.currentUserId).map { it.content }
            } catch (e: Exception) {
                logger.warn("Orchestrator", "failed to load glossary for post-process: ${e.message}")
                emptyList()
            }

            // Fetch recent cleaned text from completed recordings for continuity
            val recentText = if (!settings.recentTextInjectionEnabled) {
                logger.info("Orchestrator", "recentTextInjection disabled, skipping")
                null
            } else try {
                logger.info("Orchestrator", "recentTextInjection enabled, querying for userId=${settings.currentUserId}")
                val recent = db.recordingDao().getRecentCompleted(settings.currentUserId)
                if (recent.isEmpty()) {
                    logger.info("Orchestrator", "no previous completed recordings found")
                    null
                } else {
                    // Build a text corpus from recent recordings, limited to ~500 chars
                    val texts = mutableListOf<String>()
                    // Each kept text adds one to totalLen for the joining newline. For example,
                    // with 300 and 250 chars, the first brings totalLen to 301. The second fails
                    // 301+250<=500, so only its last 199 chars are kept and the loop stops.
                    var totalLen = 0
                    for (r in recent) {
                        val t = r.cleanedText ?: continue
                        if (totalLen + t.length <= 500) {
                            texts.add(t)
                            totalLen += t.length + 1
                            continue
                        }
                        // Keep only the tail of the text that no longer fits, then stop
                        val remaining = 500 - totalLen
                        // After a text lands exactly on the limit, remaining is -1, so nothing
                        // more is added.
                        if (remaining > 0) texts.add(t.takeLast(remaining))
                        break
                    }
                    // The list is reversed before joining, so the truncated tail of the last-read
                    // text comes first.
                    val result = texts.reversed().joinToString("\n").takeIf { it.isNotBlank() }
                    if (result == null) {
                        logger.info("Orchestrator", "all recent recordings have empty cleanedText")
                    } else {
                        logger.info("Orchestrator", "assembled recent text from ${texts.size} recordings (${result.length} chars): ${result.take(80)}...")
                    }
                    result
                }
            } catch (e: Exception) {
                logger.warn("Orchestrator", "failed to load recent cleaned text: ${e.message}")
                null
            }

            val finalPolishContext = prepareContextForPolish(contextResult)

            val result = postProcessor.processWithModel(resumedRawText, glossaryTerms, finalPolishContext, recentText, overridePolishRef)
            val cleanedText = result.cleanedText
            val rawOutput = result.rawOutput
            val contextText = result.contextText
            // replaceSection overwrites any earlier Polish section rather than appending one.
            val debugInfo = RecordingDebugLog.replaceSection(afterResume.debugInfo, "Polish", result.debugInfo)

            val finalRecording = afterResume.copy(
                status = RecordingStatus.COMPLETED,
                cleanedText = cleanedText,
                model = result.model,
                updatedAt = System.currentTimeMillis(),
                polished = true,
                contextText = contextText,
                rawOutput = rawOutput,
                polishMode = PolishMode.LLM,
                polishModel = result.model,
                debugInfo = debugInfo
            )
            db.recordingDao().update(finalRecording)
            logger.info("Orchestrator", "recording completed! cleanedText (${cleanedText.length} chars): ${cleanedText.take(80)}${if (cleanedText.length > 80) "..." else ""}")
            return finalRecording
        } catch (e: Exception) {
            logger.error("Orchestrator", "post-processing failed: ${e.message}")
            // Keep the failing attempt's debug info in the Polish section.
            val polishSection = if (e is PostProcessException) {
                e.debugInfo
            } else {
                "time: ${RecordingDebugLog.now()}\nerror: ${e.javaClass.simpleName}: ${e.message}"
            }
            val failed = afterResume.copy(
                status = RecordingStatus.FAILED,
                updatedAt = System.currentTimeMillis(),
                errorMessage = "Post-processing failed: ${e.message}",
                debugInfo = RecordingDebugLog.replaceSection(afterResume.debugInfo, "Polish", polishSection)
            )
            db.recordingDao().update(failed)
            return failed
        }
    }
}
