package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.util.AsrRequestPolicy
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TranscriptionOrchestrator(
    private val configDao: ConfigDao,
    private val sliceDao: SliceDao,
    private val dictionaryDao: DictionaryDao,
    private val speechInputModeState: SpeechInputModeState,
    private val toneSettingsReader: ResponseToneSettingsReader = EmptyResponseToneSettingsReader,
    private val scope: CoroutineScope,
) {
    private val logger = Logger()

    private val maxRetries = 3
    private val retryGate = Mutex()

    suspend fun transcribeOnceWithRetry(
        provider: TranscriptionProvider,
        audio: ByteArray,
        prompt: String?,
    ): RetranscribeSliceResult {
        var attempt = 0
        while (true) {
            try {
                val text = provider.transcribe(audio, prompt = prompt, extraConfig = null)
                return RetranscribeSliceResult(
                    provider.name,
                    text,
                    provider.lastDebugInfo(),
                )
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the generic catch so a cancelled coroutine is
                // never retried or delayed.
                throw error
            } catch (error: Exception) {
                val nextAttempt = attempt + 1
                // The policy gets the failure count including this one, so the first failure is
                // checked as attempt 1.
                if (!AsrRequestPolicy.shouldRetry(error, nextAttempt)) {
                    throw error
                }
                logger.warn("Orchestrator", "retranscribe 切片重试 $nextAttempt/$maxRetries：${error.message?.take(120)}")
                // Back-off between retries is serialized through the shared gate.
                retryGate.withLock {
                    // Because the gate is shared, callers backing off together wait in turn; three
                    // queued callers can wait up to 2250 ms in total.
                    delay(750L)
                }
                attempt = nextAttempt
            }
        }
    }

    private fun buildSliceAsrDebug(
        slice: Slice,
        provider: String,
        audioBytes: Any?,
        glossaryPrompt: String?,
        screenOcr: String?,
        attempt: Int,
        result: String?,
        error: String?,
        previous: String? = null,
        rawProviderDebug: String? = null,
        sliceReadyEpochMsForMerge: Long? = null,
        transcribeAttemptStartedEpochMsForMerge: Long? = null,
        asrRawReadyEpochMsForMerge: Long? = null,
        transcribeTotalMsForMerge: Long? = null,
    ): String {
        // Earlier debug text stays on top, separated by a blank line, so each attempt adds its own
        // block.
        val legacy = previous?.trim().orEmpty()
        return buildString {
            if (legacy.isNotBlank()) {
                append(legacy).append("\n\n")
            }
            append("time: ${RecordingDebugLog.now()}\n")
            append("purpose: asr\n")
            append("sliceIndex: ${slice.sliceIndex}\n")
            append("filename: ${slice.filename}\n")
            append("provider: $provider\n")
            append("attempt: $attempt\n")
            append("audioBytes: $audioBytes\n")
            append("duration: ${slice.duration}\n")
            // A null prompt or OCR text counts as 0 characters.
            append("glossaryPromptChars: ${glossaryPrompt?.length ?: 0}\n")
            append("screenOcrChars: ${screenOcr?.length ?: 0}\n")
            // The timing block appears only when the slice-ready time is known; any later value
            // that is absent prints not_collected.
            if (sliceReadyEpochMsForMerge != null) {
                append("sliceReadyEpochMs: $sliceReadyEpochMsForMerge\n")
                // Clamped at zero so a start time earlier than the ready time logs 0, never a
                // negative queue time; ready 1000 and started 1250 gives 250, started 900 gives 0.
                val queueMs = transcribeAttemptStartedEpochMsForMerge?.let { started ->
                    (started - sliceReadyEpochMsForMerge).coerceAtLeast(0L)
                }
                append("queueMs: ${queueMs ?: "not_collected"}\n")
                append("rawReadyEpochMs: ${asrRawReadyEpochMsForMerge ?: "not_collected"}\n")
                append("totalMs: ${transcribeTotalMsForMerge ?: "not_collected"}\n")
                append("preprocessMs: not_collected\n")
                append("dnsMs: not_collected\n")
                append("tcpMs: not_collected\n")
                append("tlsMs: not_collected\n")
                append("uploadMs: not_collected\n")
                append("serverWaitMs: not_collected\n")
                append("responseParseMs: not_collected\n")
            }
            if (!glossaryPrompt.isNullOrBlank()) {
                append("\nglossaryPrompt:\n")
                append(glossaryPrompt).append('\n')
            }
            if (!screenOcr.isNullOrBlank()) {
                append("\nscreenOcr:\n")
                append(screenOcr).append('\n')
            }
            if (error != null) {
                append("\nerror:\n")
                append(error).append('\n')
            }
            if (result != null) {
                append("\nresult:\n")
                append(result).append('\n')
            }
            if (!rawProviderDebug.isNullOrBlank()) {
                append("\nproviderRawDebug:\n")
                append(rawProviderDebug).append('\n')
            }
        }.trim()
    }

}
