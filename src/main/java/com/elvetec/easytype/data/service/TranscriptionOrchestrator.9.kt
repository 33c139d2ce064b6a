package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class TranscriptionOrchestrator(
    private val db: AppDatabase,
    private val postProcessor: PostProcessor,
    private val logger: Logger,
) {

    // Re-runs slice transcription and/or post-processing of a recording according to the retry mode.
    private suspend fun retryInternal(recordingId: String, mode: RetryMode) {
        val recording = db.recordingDao().getById(recordingId) ?: run {
            logger.error("Orchestrator", "retry failed — recording ${recordingId} not found")
            return
        }

        logger.info("Orchestrator", "retrying recording ${recordingId} mode=${mode}")

        when (mode) {
            RetryMode.FAILED_ONLY -> {
                val slices = db.sliceDao().getByRecordingId(recordingId).filter {
                    // PENDING and PROCESSING count as incomplete too, so slices left mid-run by an
                    // interrupted pass are retried along with failed ones.
                    it.status == SliceStatus.FAILED || it.status == SliceStatus.PENDING || it.status == SliceStatus.PROCESSING
                }
                if (slices.isEmpty()) {
                    logger.info("Orchestrator", "no incomplete slices, falling back to REPROCESS")
                    // The fallback goes one level deep only, because REPROCESS never recurses.
                    retryInternal(recordingId, RetryMode.REPROCESS)
                    return
                }
                logger.info("Orchestrator", "retrying ${slices.size} incomplete slices")
                db.recordingDao().update(recording.copy(status = RecordingStatus.RECORDED, errorMessage = null, updatedAt = System.currentTimeMillis()))
                // coroutineScope returns only after every launched slice finishes, so
                // finalizeRecording sees all results. A failing child cancels its siblings and
                // rethrows here, which skips finalization.
                coroutineScope {
                    for (slice in slices) {
                        launch {
                            transcribeSlice(slice, recording)
                        }
                    }
                }
                finalizeRecording(recording)
            }
            RetryMode.REPROCESS -> {
                val slices = db.sliceDao().getByRecordingId(recordingId)
                    .filter { it.status == SliceStatus.COMPLETED }
                    .sortedBy { it.chunkIndex }
                // Segment numbers follow position among completed slices, not chunkIndex. Blank
                // texts are dropped but still use up a number. For example, completed chunks 0, 2
                // and 5 with chunk 2 blank give "[Segment 1] …\n[Segment 3] …". With no completed
                // slices, an empty string is stored and post-processed.
                val combinedRawText = slices
                    .mapIndexedNotNull { i, s -> s.rawText?.takeIf { it.isNotBlank() }?.let { "[Segment ${i + 1}] $it" } }
                    .joinToString("\n")

                logger.info("Orchestrator", "reprocessing: ${combinedRawText.length} chars from ${slices.size} slices")
                // Raw text is saved as TRANSCRIBED before the post-processing call, so it is
                // already stored if that call throws.
                db.recordingDao().update(recording.copy(
                    rawText = combinedRawText,
                    errorMessage = null,
                    status = RecordingStatus.TRANSCRIBED,
                    updatedAt = System.currentTimeMillis()
                ))
                try {
                    val processed = postProcessor.processWithModel(combinedRawText)
                    // Fields not listed here keep the values of the snapshot read at the start of
                    // the retry.
                    db.recordingDao().update(recording.copy(
                        rawText = combinedRawText,
                        refinedText = processed.cleanedText,
                        languageCode = processed.model,
                        status = RecordingStatus.COMPLETED,
                        cleanupApplied = true,
                        cleanupMode = PolishMode.LLM,
                        cleanupModel = processed.model,
                        cleanupDebugInfo = processed.rawOutput,
                        debugInfo = RecordingDebugLog.replaceSection(recording.debugInfo, "Polish", processed.debugInfo),
                        updatedAt = System.currentTimeMillis(),
                    ))
                    logger.info("Orchestrator", "reprocess done: ${processed.cleanedText.length} chars")
                } catch (e: Exception) {
                    // A PostProcessException carries its own debug text. Any other exception gets
                    // a timestamped summary instead.
                    val polishDebug = if (e is PostProcessException) e.debugInfo
                        else "time: ${RecordingDebugLog.now()}\nerror: ${e.javaClass.simpleName}: ${e.message}"
                    db.recordingDao().update(recording.copy(
                        rawText = combinedRawText,
                        status = RecordingStatus.FAILED,
                        errorMessage = "Post-processing failed: ${e.message}",
                        debugInfo = RecordingDebugLog.replaceSection(recording.debugInfo, "Polish", polishDebug),
                        updatedAt = System.currentTimeMillis(),
                    ))
                    logger.error("Orchestrator", "reprocess failed: ${e.message}")
                }
            }
            RetryMode.FULL -> {
                val allSlices = db.sliceDao().getByRecordingId(recordingId).filter {
                    it.status != SliceStatus.LOST
                }
                logger.info("Orchestrator", "full retry: resetting ${allSlices.size} slices for re-transcription")
                // Results from the earlier run are cleared first, so nothing from it is mixed into
                // the new output.
                db.recordingDao().update(recording.copy(status = RecordingStatus.RECORDED, errorMessage = null, rawText = null, refinedText = null, debugInfo = null, updatedAt = System.currentTimeMillis()))
                for (slice in allSlices) {
                    db.sliceDao().update(slice.copy(status = SliceStatus.PENDING, rawText = null, errorMessage = null, transcriptionDebugInfo = null, updatedAt = System.currentTimeMillis()))
                }
                coroutineScope {
                    for (slice in allSlices) {
                        launch {
                            transcribeSlice(slice, recording)
                        }
                    }
                }
                finalizeRecording(recording)
            }
        }
    }

}
