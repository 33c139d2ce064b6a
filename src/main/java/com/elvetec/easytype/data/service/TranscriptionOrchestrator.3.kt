package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.AsrRequestPolicy
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingFileManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of TranscriptionOrchestrator. It holds the retrying routine that
// transcribes one audio slice: it checks the slice file, calls the provider with glossary and
// screen-OCR context, and records the success, the failure, or a retry.
// Members that other parts declare:
//   private suspend fun awaitOcrIfPending(timeoutMs: Long)
//   fun createProvider(ref: ModelRef? = null): TranscriptionProvider
//   private class SliceTiming(sliceReadyEpochMs: Long, firstAttemptStartedEpochMs: Long)
//   buildSliceAsrDebug (by name only)
//   suspend fun finalizeRecording(recording: Recording, contextResult: ContextResult? = null,
//       confirmedText: String = "", confirmedMaxSliceIndex: Int = -1, overridePolishRef: ModelRef? = null): Recording
class TranscriptionOrchestrator(
    private val db: AppDatabase,
    private val fileManager: RecordingFileManager,
    private val settings: AppSettings,
    private val logger: Logger,
) {
    // Slice-level retry budget
    private val maxRetries = AsrRequestPolicy.MAX_ATTEMPTS_PER_ENGINE

    // Max time a slice waits for an in-flight screen-OCR to land before sending ASR
    // without it.
    private val OCR_WAIT_MS = 1_500L

    /**
     * Volatile so the read after awaitOcrIfPending sees the latest value written on another
     * thread.
     */
    @Volatile
    private var screenOcrContext: String? = null

    // ── Transcription ──────────────────────────────────────────────────
    private val retryGate = Mutex()

    /**
     * If slice file is missing, mark LOST and stop. Otherwise transcribe it, retrying
     * while [AsrRequestPolicy.shouldRetry] allows, and record the result on the slice.
     */
    private suspend fun transcribeSlice(
        slice: Slice,
        attempt: Int = 0,
        timing: SliceTiming? = null,
    ) {
        val firstAttemptAt = timing?.firstAttemptStartedEpochMs ?: System.currentTimeMillis()
        // Retries pass the same timing, so firstAttemptStartedEpochMs keeps the first attempt's
        // time rather than resetting on each retry.
        val t = timing ?: SliceTiming(
            sliceReadyEpochMs = slice.updatedAt,
            firstAttemptStartedEpochMs = firstAttemptAt,
        )
        val sliceFile = fileManager.fileForSlice(slice.filename)
        if (!sliceFile.exists()) {
            logger.error("Orchestrator", "slice ${slice.sliceIndex} file not found: ${slice.filename}")
            // A missing file is terminal: there is no PROCESSING state, no retry and no exception.
            db.sliceDao().update(slice.copy(status = SliceStatus.LOST, errorMessage = "File not found"))
            return
        }

        logger.info(
            "Orchestrator",
            "transcribing slice ${slice.sliceIndex} (attempt ${attempt + 1}/$maxRetries, file=${sliceFile.length()} bytes)",
        )

        // Mark as processing
        db.sliceDao().update(slice.copy(status = SliceStatus.PROCESSING))

        // These defaults reach the FAILED record when createProvider throws before any provider
        // exists.
        var usedModelName = "unknown"
        var usedDebugInfo: String? = null
        var providerForDebug: TranscriptionProvider? = null
        try {
            val provider = createProvider()
            providerForDebug = provider
            usedModelName = provider.name
            val audioData = sliceFile.readBytes()
            logger.info("Orchestrator", "slice ${slice.sliceIndex}: sending ${audioData.size} bytes to ${provider.name}")

            // Glossary prompt context.
            val glossaryPrompt: String? = try {
                // An empty glossary yields null rather than an empty prompt. A load failure is
                // logged and transcription continues without it.
                db.glossaryDao().getAllSync(settings.currentUserId)
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString(", ") { it.content }
            } catch (e: Exception) {
                logger.warn("Orchestrator", "failed to load glossary for ASR: ${e.message}")
                null
            }

            // Screen-OCR hint; waits at most OCR_WAIT_MS for a pending OCR before reading it.
            val ocrContext: String? = if (settings.injectOcrIntoAsr) {
                awaitOcrIfPending(OCR_WAIT_MS)
                // A blank OCR result is treated the same as no OCR.
                screenOcrContext?.takeIf { it.isNotBlank() }
            } else {
                null
            }

            val requestDebug = buildSliceAsrDebug(
                slice = slice,
                engine = provider.name,
                audioBytes = audioData.size,
                glossaryPrompt = glossaryPrompt,
                ocrContext = ocrContext,
                attempt = attempt + 1,
                responseText = null,
                errorMessage = null,
            )

            val result = provider.transcribe(
                audioData = audioData,
                glossaryPrompt = glossaryPrompt,
                ocrContext = ocrContext,
            )

            val transcriptionCompletedAt = System.currentTimeMillis()
            usedDebugInfo = provider.lastDebugInfo()
            // The delay is measured from when the slice became ready. For example, ready at 1000
            // and completed at 4200 gives 3200 ms. It is clamped to 0 if the clock reads earlier
            // than updatedAt.
            val debugJson = buildSliceAsrDebug(
                slice = slice,
                engine = provider.name,
                audioBytes = audioData.size,
                glossaryPrompt = glossaryPrompt,
                ocrContext = ocrContext,
                attempt = attempt + 1,
                responseText = result,
                errorMessage = null,
                requestDebug = requestDebug,
                debugInfoRaw = usedDebugInfo,
                sliceReadyEpochMs = t.sliceReadyEpochMs,
                firstAttemptStartedEpochMs = t.firstAttemptStartedEpochMs,
                transcriptionCompletedEpochMs = transcriptionCompletedAt,
                slicePipelineDelayMs = (transcriptionCompletedAt - t.sliceReadyEpochMs).coerceAtLeast(0L),
            )

            // A failure in this write, or in building debugJson, falls into the catch below and
            // can trigger a full re-transcription.
            db.sliceDao().update(
                slice.copy(
                    status = SliceStatus.COMPLETED,
                    text = result,
                    modelName = provider.name,
                    completedAt = System.currentTimeMillis(),
                    asrDebug = debugJson,
                ),
            )
            logger.info("Orchestrator", "slice ${slice.sliceIndex} done (${result.length} chars): ${result.take(50)}${if (result.length > 50) "..." else ""}")
        } catch (ce: CancellationException) {
            // CancellationException is a subclass of Exception, so this catch must stay ahead of
            // the general one. Rethrowing lets coroutine cancellation propagate and keeps a
            // cancelled slice from being retried or marked FAILED.
            logger.info("Orchestrator", "slice ${slice.sliceIndex} cancelled; no retry")
            throw ce
        } catch (e: Exception) {
            // This is only null if the failure came before the success path read the debug info.
            // It stays null when createProvider itself threw.
            if (usedDebugInfo == null) usedDebugInfo = providerForDebug?.lastDebugInfo()
            // Attempts made so far, counted from 1. For example, a failure on attempt 0 gives 1,
            // and that count is what shouldRetry judges.
            val nextAttempt = attempt + 1
            if (AsrRequestPolicy.shouldRetry(e, nextAttempt)) {
                logger.warn("Orchestrator", "slice ${slice.sliceIndex} failed (attempt $nextAttempt), retry in 750ms: ${e.message?.take(150)}")
                // The shared mutex serializes the 750 ms backoff. When several slices fail
                // together in this orchestrator, their retries start at least 750 ms apart instead
                // of all at once.
                retryGate.withLock { delay(750) }
                // Recursive call handles the next attempt
                transcribeSlice(slice, attempt + 1, t)
            } else {
                val failedAt = System.currentTimeMillis()
                // The file size is re-read defensively and falls back to 0 if it can't be read.
                // Glossary and OCR are not recorded here.
                val failedDebug = buildSliceAsrDebug(
                    slice = slice,
                    engine = usedModelName,
                    audioBytes = runCatching { sliceFile.length() }.getOrDefault(0L),
                    glossaryPrompt = null,
                    ocrContext = null,
                    attempt = nextAttempt,
                    responseText = null,
                    errorMessage = "${e.javaClass.simpleName}: ${e.message}",
                    debugInfoRaw = usedDebugInfo,
                    sliceReadyEpochMs = t.sliceReadyEpochMs,
                    firstAttemptStartedEpochMs = t.firstAttemptStartedEpochMs,
                    transcriptionCompletedEpochMs = null,
                    slicePipelineDelayMs = (failedAt - t.sliceReadyEpochMs).coerceAtLeast(0L),
                )
                db.sliceDao().update(
                    slice.copy(
                        status = SliceStatus.FAILED,
                        errorMessage = e.message,
                        completedAt = failedAt,
                        asrDebug = failedDebug,
                    ),
                )
                logger.error("Orchestrator", "slice ${slice.sliceIndex} failed after $nextAttempt attempt(s): ${e.message?.take(200)}")
            }
        }
    }
}
