/*
 * Coordinates speech-to-text for recordings that arrive as audio slices, and the text polishing
 * that follows. Each ready slice gets a coroutine job, tracked by slice id, that picks an ASR
 * provider (on-device when ready, otherwise cloud), retries within a deadline, and writes the
 * outcome onto the slice row. finalizeRecording waits until no slice is pending or processing,
 * joins the completed slice texts into raw text and saves it. It then passes that text, with
 * glossary, recent text and screen-OCR context, to the post-processor and saves COMPLETED or
 * FAILED. Screen OCR is signalled through markOcrStarted/markOcrFinished and the screenOcrContext
 * field, which both transcription and polishing read after a bounded wait. The retry, regenerate,
 * repolish and retranscribe entry points launch in the shared scope and reuse these same paths.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.model.GemmaModels
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.service.context.ContextResult
import com.elvetec.easytype.data.service.context.FinalContextBuilder
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.AsrRequestPolicy
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import com.elvetec.easytype.data.util.RecordingFileManager
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs its work in one coroutine scope: the injected one, or an IO scope with a SupervisorJob so
 * that one failing slice job does not cancel the others. Slice jobs are tracked in
 * activeSliceTasks, and the screen-OCR state is shared by every transcription and finalization
 * running on this instance.
 */
class TranscriptionOrchestrator(
    private val settings: AppSettings,
    private val postProcessor: PostProcessor,
    private val db: AppDatabase,
    private val fileManager: RecordingFileManager,
    internal val logger: Logger,
    externalScope: CoroutineScope? = null,
    /** 本地端侧 ASR 管理器，可为 null */
    private val edgeAsrManager: EdgeAsrManager? = null,
    /** 本地端侧 Gemma-4 管理器，可为 null */
    private val gemmaManager: GemmaManager? = null,
) {

    // ── OCR 上下文注入 ──────────────────────────────────────────────────────────
    // OCR 在后台并行运行，外部调 markOcrFinished 通知完成。
    // 润色前若 OCR 仍在进行，最多等待 OCR_WAIT_MS 毫秒，再把结果并入润色上下文。
    @Volatile private var ocrInFlight: Boolean = false
    /**
     * Completed by markOcrFinished. It stays null until the first markOcrStarted, and in that case
     * awaitOcrIfPending returns without waiting.
     */
    @Volatile private var ocrGate: CompletableDeferred<Unit>? = null

    /** 开始屏幕 OCR。 */
    fun markOcrStarted() {
        // The flag is set before the gate exists, so a reader that runs between these two lines
        // sees OCR in flight with a null gate and continues without OCR.
        ocrInFlight = true
        ocrGate = CompletableDeferred()
    }

    /** 外部在整屏上下文读取完成后调用。 */
    fun markOcrFinished() {
        // Completing a deferred that is already completed has no further effect, so repeated
        // finish calls change nothing after the first.
        ocrInFlight = false
        ocrGate?.complete(Unit)
    }

    /**
     * 若 OCR 在进行中，最多等待 [timeoutMs] 毫秒后继续。
     * 超时后按无 OCR 继续，不让阻塞太久。
     *
     * 内部使用，由 [prepareContextForPolish] 调用。
     */
    private suspend fun awaitOcrIfPending(timeoutMs: Long) {
        // Fast path when no OCR was started or it has already finished: there is no wait and no
        // log line.
        if (!ocrInFlight) return
        val g = ocrGate ?: run {
            // flag 为 true 但 gate 尚未创建 → 按无 OCR 继续
            return
        }
        // Gives true if the gate completes in time and null on timeout, which becomes false, so
        // the wait never throws on timeout. For example, with timeoutMs 1500 and OCR finishing at
        // 400 ms, the caller resumes at about 400 ms and logs ready.
        val ok = withTimeoutOrNull(timeoutMs) { g.await(); true } ?: false
        logger.info("Orchestrator", "ASR 注入前等待 OCR：${if (ok) "已就绪" else "超时(${timeoutMs} ms)，按无 OCR 继续"}")
    }

    /**
     * 外部通过该 Flow 订阅转写进度
     */
    internal val _progress = MutableStateFlow(0 to 0)
    /**
     * Starts at 0 to 0. finalizeRecording writes -1 to 0 just before polishing starts, and
     * FinalizeRecordingStatusFlow receives this orchestrator while it waits on the slices.
     */
    val progress: StateFlow<Pair<Int, Int>> = _progress

    /**
     * close() cancels this scope's job only when that job is a CompletableJob, which the
     * SupervisorJob created here is.
     */
    private val scope = externalScope ?: CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 单 slice 在途任务
    private val activeSliceTasks = ConcurrentHashMap<String, ActiveSliceTask>()


    /**
     * 单片失败重试次数
     */
    private val maxRetries = AsrRequestPolicy.MAX_ATTEMPTS_PER_ENGINE

    /**
     * 重试门控互斥锁
     */
    private val retryGate = Mutex()

    /**
     * Waits for OCR only when settings.ocrEnabled is on, then hands the given context and the
     * current screenOcrContext to FinalContextBuilder.withWindowOcr. A null context is passed to
     * that builder unchanged.
     */
    internal suspend fun prepareContextForPolish(
        contextResult: ContextResult?,
    ): ContextResult? {
        // 启用 OCR 时最多等待 [OCR_WAIT_MS] 毫秒，再把 OCR 文本并入润色上下文。
        if (settings.ocrEnabled) awaitOcrIfPending(OCR_WAIT_MS)
        // screenOcrContext is read after the wait, so text written by an OCR that finished during
        // the wait is included.
        return FinalContextBuilder.withWindowOcr(contextResult, screenOcrContext)
    }

    /**
     * OCR 最长等待时长（毫秒），超时按无 OCR 继续。
     */
    private val OCR_WAIT_MS = 8000L


    /**
     * 屏幕 OCR 文本——由外部写入，[prepareContextForPolish] 将其并入 [ContextResult]。
     */
    @Volatile
    var screenOcrContext: String? = null


    /**
     * 关闭：取消所有在途切片任务及作用域的 Job
     */
    fun close() {

        // Every tracked slice job is cancelled before the map is cleared. Each job's finally block
        // then calls remove(id, task), which finds no entry and does nothing.
        activeSliceTasks.values.forEach { it.job.cancel() }
        activeSliceTasks.clear()
        (scope.coroutineContext[Job] as? CompletableJob)?.cancel()
    }

    /**
     * 创建 TranscriptionProvider。优先级：
     * 1. overrideAsrRef（本次听写切换的 ASR 模型）
     * 2. 按 ASR 能力解析的已配置模型
     * 3. 旧字段 fallback
     */
    private fun createProvider(overrideAsrRef: ModelRef? = null): TranscriptionProvider {
        // The override takes precedence over the stored ASR ref, and whichever ref results is what
        // routes to the on-device branches below by provider id.
        val ref = overrideAsrRef ?: settings.asrModelRef
        // 端侧 Edge 模型：就绪才走端侧推理，否则回退到云端 ASR
        if (ref?.providerId == "edge") {
            // Falls through to the cloud steps when the model id is unknown, when no manager was
            // injected, or when the model is not ready.
            val spec = EdgeAsrModels.byId(ref.modelId)
            if (spec != null && edgeAsrManager != null && edgeAsrManager.isReady(spec)) {
                return EdgeTranscriptionProvider(edgeAsrManager, spec)
            }
            // After this warning, the override is used in step 1 below only if its provider id is
            // not "edge". An edge override that is not ready therefore goes on to capability
            // resolution.
            logger.warn(
                "Orchestrator",
                "端侧模型绑定无效（${ref.modelId} 未就绪），回退云端 ASR",
            )
        }
        // 本地端侧 Gemma-4 模型：就绪才走端侧推理，否则回退到云端 ASR
        if (ref?.providerId == "gemma4") {
            // Same readiness rule as the edge branch, but against the injected Gemma manager and
            // GemmaModels.
            val gemmaSpec = GemmaModels.byId(ref.modelId)
            if (gemmaSpec != null && gemmaManager != null && gemmaManager.isReady(gemmaSpec)) {
                return GemmaTranscriptionProvider(gemmaManager, gemmaSpec)
            }
            // A gemma4 override that is not ready still reaches step 1, where it is used only if a
            // configured provider has the id gemma4 and a non-blank API key.
            logger.warn("Orchestrator", "Gemma 端侧模型未就绪（${ref.modelId}），回退云端 ASR")
        }
        // 1. 本次听写切换的 ASR 模型
        if (overrideAsrRef != null && overrideAsrRef.providerId != "edge") {
            // Looks the provider up by id to get its API key. A missing provider or a blank key
            // skips to step 2.
            val prov = settings.providers.find { it.id == overrideAsrRef.providerId }
            if (prov != null && prov.apiKey.isNotBlank()) {
                return cloudAsrProvider(prov.id, overrideAsrRef.modelId, prov.apiKey)
            }
        }
        // 2. 按 ASR 能力解析
        val model = settings.resolveModel(ModelCapability.ASR)
        // A resolved model with a blank key is passed over in the same way, which leads to the
        // legacy fields.
        if (model != null && model.apiKey.isNotBlank()) {
            return cloudAsrProvider(model.providerId, model.modelId, model.apiKey)
        }
        // 3. 旧字段 fallback
        return when (settings.asrProvider) {
            "dashscope" -> DashScopeASRService(
                settings.dashscopeApiKey, settings.dashscopeAsrModel, logger,
                settings.asrSystemPrompt,
            )
            "mistral" -> MistralASRService(settings.mistralApiKey, settings.mistralAsrModel, logger)
            else -> OpenAIWhisperService(settings.openaiApiKey, settings.openaiAsrModel, logger)
        }
    }

    /**
     * Maps a provider id to its cloud client. Any id other than dashscope or mistral, including an
     * unknown one, gets the OpenAI Whisper client. Only the dashscope client receives the
     * configured ASR system prompt.
     */
    private fun cloudAsrProvider(providerId: String, modelId: String, apiKey: String): TranscriptionProvider {
        return when (providerId) {
            "dashscope" -> DashScopeASRService(apiKey, modelId, logger, settings.asrSystemPrompt)
            "mistral" -> MistralASRService(apiKey, modelId, logger)
            else -> OpenAIWhisperService(apiKey, modelId, logger)
        }
    }

    /**
     * Starts one tracked transcription job per slice id. A second call for the same id cancels the
     * earlier job, so the map holds only the newest job for each slice.
     */
    fun onSliceReady(slice: Slice) {
        logger.info("Orchestrator", "slice ${slice.sliceIndex} ready, starting transcription")
        // lateinit lets the job's finally block refer to the task object that is built after
        // launch. Because the job starts lazily, the task is always assigned before the body can
        // run.
        lateinit var activeTask: ActiveSliceTask
        // Started lazily so the task is registered before it can remove itself.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                transcribeWithinDeadline(slice)
            } finally {
                // Two-argument remove deletes the entry only if it still maps to this task. A
                // replacement job registered for the same slice id is therefore not dropped when
                // the cancelled one finishes.
                activeSliceTasks.remove(slice.id, activeTask)
            }
        }
        // sliceReadyEpochMs captures the slice's updatedAt at this moment, and
        // expireOutstandingSlices uses it as the start point for totalMs.
        activeTask = ActiveSliceTask(
            recordingId = slice.recordingId,
            sliceReadyEpochMs = slice.updatedAt,
            job = job,
        )
        // put returns the task it replaced, if there was one, and that older job is cancelled
        // here.
        activeSliceTasks.put(slice.id, activeTask)?.job?.cancel()
        // Starting only now ensures the body cannot run, finish and remove itself before put has
        // registered it.
        job.start()
    }

    /**
     * Cancels the matching jobs but leaves them in the map, since each job removes its own entry
     * in its finally block. No slice rows are written here, because transcribeSlice rethrows
     * cancellation without a database update.
     */
    fun cancelRecordingTasks(recordingId: String) {
        activeSliceTasks.values
            .filter { it.recordingId == recordingId }
            .forEach { task -> task.job.cancel(CancellationException("recording cancelled")) }
    }

    /**
     * Bounds every attempt of one slice, including retries and back-off, by ASR_DEADLINE_MS. On
     * timeout the slice is marked FAILED instead of the exception propagating. Any other
     * cancellation still propagates to the caller.
     */
    internal suspend fun transcribeWithinDeadline(slice: Slice) {
        try {
            withTimeout(ASR_DEADLINE_MS) {
                transcribeSlice(slice)
            }
        } catch (e: TimeoutCancellationException) {
            markSliceDeadlineExceeded(slice)
        }
    }

    /**
     * Re-reads the slice so that a row finished in the meantime is left alone. Only PENDING or
     * PROCESSING rows become FAILED with the deadline message. When no start time is given, the
     * slice's updatedAt is used.
     */
    private suspend fun markSliceDeadlineExceeded(slice: Slice, sliceReadyEpochMs: Long = slice.updatedAt) {
        val completedAt = System.currentTimeMillis()
        val sliceDao = db.sliceDao()
        // Falls back to the copy that was passed in when the row can no longer be found, so the
        // status check still has something to test.
        val current = sliceDao.getById(slice.id) ?: slice
        if (current.status != SliceStatus.PENDING && current.status != SliceStatus.PROCESSING) return

        val message = "ASR deadline exceeded (${ASR_DEADLINE_MS}ms)"
        val providerName = current.provider ?: "unknown"
        // If the size cannot be read, the debug text shows 0 instead of aborting the failure
        // write.
        val audioSizeBytes = runCatching {
            fileManager.fileForSlice(current.filename).length()
        }.getOrDefault(0L)
        // attempt is recorded as maxRetries rather than as a counted value, and previous keeps the
        // row's existing debug text ahead of the new record. For example, a slice ready at 1,000
        // and expired at 53,500 gets totalMs 52,500.
        val debug = buildSliceAsrDebug(
            slice = current,
            provider = providerName,
            audioBytes = audioSizeBytes,
            glossaryPrompt = null,
            screenOcr = null,
            attempt = maxRetries,
            result = null,
            error = message,
            previous = current.debugInfo,
            sliceReadyEpochMsForMerge = sliceReadyEpochMs,
            transcribeTotalMsForMerge = (completedAt - sliceReadyEpochMs).coerceAtLeast(0L),
        )
        // Replaces only the status, debug text, error and updatedAt. rawText and every other field
        // keep the values from the re-read row.
        sliceDao.update(
            current.copy(
                status = SliceStatus.FAILED,
                debugInfo = debug,
                error = message,
                updatedAt = completedAt,
            )
        )
        logger.error("Orchestrator", "slice ${slice.sliceIndex} exceeded ${ASR_DEADLINE_MS}ms deadline")
    }

    /**
     * ASR_DEADLINE_MS bounds a single slice's work at 52 s, while finalizeRecording waits up to 55
     * s for all slices. A slice that started no later than the finalize call therefore reaches its
     * own deadline before that wait ends.
     */
    companion object {
        private const val ASR_DEADLINE_MS = 52_000L
        private const val TAG = "Orchestrator"
    }

    // The retrying routine that transcribes one audio slice: it checks the slice file, calls the
    // provider with glossary and screen-OCR context, and records the success, the failure, or a retry.

    // Max time a slice waits for an in-flight screen-OCR to land before sending ASR
    // without it.
    private val ASR_OCR_WAIT_MS = 1_500L

    // ── Transcription ──────────────────────────────────────────────────

    /**
     * If slice file is missing, mark LOST and stop. Otherwise transcribe it, retrying
     * while [AsrRequestPolicy.shouldRetry] allows, and record the result on the slice.
     */
    private suspend fun transcribeSlice(
        slice: Slice,
        attempt: Int = 0,
        timing: SliceTiming? = null,
    ) {
        // The first call stamps the start time. Retries pass the same SliceTiming, so queue and
        // total times stay measured from the first attempt.
        val firstAttemptAt = timing?.firstAttemptStartedEpochMs ?: System.currentTimeMillis()
        val t = timing ?: SliceTiming(
            sliceReadyEpochMs = slice.updatedAt,
            firstAttemptStartedEpochMs = firstAttemptAt,
        )
        // The file is checked again on every attempt, so a file deleted between retries turns the
        // slice LOST.
        val sliceFile = fileManager.fileForSlice(slice.filename)
        if (!sliceFile.exists()) {
            logger.error("Orchestrator", "slice ${slice.sliceIndex} file not found: ${slice.filename}")
            // LOST is final here, with no retry. resolveRetryMode, the FULL retry and
            // retranscribeAtomic all leave LOST slices out.
            db.sliceDao().update(slice.copy(status = SliceStatus.LOST, error = "File not found"))
            return
        }

        // The attempt is shown 1-based against maxRetries. For example, the second try logs
        // attempt 2.
        logger.info(
            "Orchestrator",
            "transcribing slice ${slice.sliceIndex} (attempt ${attempt + 1}/$maxRetries, file=${sliceFile.length()} bytes)",
        )

        // Mark as processing
        db.sliceDao().update(slice.copy(status = SliceStatus.PROCESSING))

        // These are declared outside the try so the failure branch can still report the provider
        // name and the provider's last debug text when the exception happens after the provider
        // was created.
        var usedModelName = "unknown"
        var usedDebugInfo: String? = null
        var providerForDebug: TranscriptionProvider? = null
        try {
            // A new provider is built on each attempt, so a settings change made between retries
            // takes effect on the next try.
            val provider = createProvider()
            providerForDebug = provider
            usedModelName = provider.name
            // The whole slice file is read into memory for the request.
            val audioData = sliceFile.readBytes()
            logger.info("Orchestrator", "slice ${slice.sliceIndex}: sending ${audioData.size} bytes to ${provider.name}")

            // Glossary prompt context.
            val glossaryPrompt: String? = try {
                // Glossary terms are joined with ", " into one prompt string. An empty glossary
                // gives null rather than an empty prompt, and a read error also gives null, so
                // transcription continues.
                db.glossaryDao().getAllSync(settings.currentUserId)
                    .takeIf { it.isNotEmpty() }
                    ?.joinToString(", ") { it.content }
            } catch (e: Exception) {
                logger.warn("Orchestrator", "failed to load glossary for ASR: ${e.message}")
                null
            }

            // Screen-OCR hint; waits at most ASR_OCR_WAIT_MS for a pending OCR before reading it.
            val ocrContext: String? = if (settings.injectOcrIntoAsr) {
                // Waits at most ASR_OCR_WAIT_MS (1.5 s) here, compared with 8 s before polishing.
                // This wait is gated by injectOcrIntoAsr, not by ocrEnabled.
                awaitOcrIfPending(ASR_OCR_WAIT_MS)
                // Blank OCR text is sent as null, so the provider gets no empty hint.
                screenOcrContext?.takeIf { it.isNotBlank() }
            } else {
                null
            }

            // Snapshot of the request before the call. It becomes the previous part of the success
            // record, so the stored debug text shows both request and result.
            val requestDebug = buildSliceAsrDebug(
                slice = slice,
                provider = provider.name,
                audioBytes = audioData.size,
                glossaryPrompt = glossaryPrompt,
                screenOcr = ocrContext,
                attempt = attempt + 1,
                result = null,
                error = null,
            )

            // A null transcript is stored as an empty string. The slice still becomes COMPLETED,
            // and the joining steps in finalizeRecording later drop its blank text.
            val result = provider.transcribe(
                audioData = audioData,
                prompt = glossaryPrompt,
                screenOcr = ocrContext,
            ).orEmpty()

            val transcriptionCompletedAt = System.currentTimeMillis()
            // Read right after the call, so the success record holds the provider's debug text for
            // this attempt.
            usedDebugInfo = provider.lastDebugInfo()
            // For example, a slice ready at 10,000 with its first attempt at 10,200 and its result
            // at 13,000 records queueMs 200, rawReadyEpochMs 13,000 and totalMs 3,000.
            val debugJson = buildSliceAsrDebug(
                slice = slice,
                provider = provider.name,
                audioBytes = audioData.size,
                glossaryPrompt = glossaryPrompt,
                screenOcr = ocrContext,
                attempt = attempt + 1,
                result = result,
                error = null,
                previous = requestDebug,
                rawProviderDebug = usedDebugInfo,
                sliceReadyEpochMsForMerge = t.sliceReadyEpochMs,
                transcribeAttemptStartedEpochMsForMerge = t.firstAttemptStartedEpochMs,
                asrRawReadyEpochMsForMerge = transcriptionCompletedAt,
                transcribeTotalMsForMerge = (transcriptionCompletedAt - t.sliceReadyEpochMs).coerceAtLeast(0L),
            )

            // Built from the slice object given to this call, with its status, text, provider,
            // time and debug fields replaced.
            db.sliceDao().update(
                slice.copy(
                    status = SliceStatus.COMPLETED,
                    rawText = result,
                    provider = provider.name,
                    updatedAt = System.currentTimeMillis(),
                    debugInfo = debugJson,
                ),
            )
            // The log shows at most the first 50 characters, with "..." added when the text is
            // longer.
            logger.info("Orchestrator", "slice ${slice.sliceIndex} done (${result.length} chars): ${result.take(50)}${if (result.length > 50) "..." else ""}")
        } catch (ce: CancellationException) {
            // Cancellation, including the deadline timeout raised in transcribeWithinDeadline, is
            // rethrown with no retry and no FAILED write. The deadline handler makes that write
            // instead.
            logger.info("Orchestrator", "slice ${slice.sliceIndex} cancelled; no retry")
            throw ce
        } catch (e: Exception) {
            // Picks up the provider's debug text when the failure happened before it was read, for
            // example inside transcribe itself.
            if (usedDebugInfo == null) usedDebugInfo = providerForDebug?.lastDebugInfo()
            val nextAttempt = attempt + 1
            // nextAttempt is the number of attempts made so far, and the policy decides from the
            // exception and that count. For example, a first failure asks shouldRetry(e, 1).
            if (AsrRequestPolicy.shouldRetry(e, nextAttempt)) {
                logger.warn("Orchestrator", "slice ${slice.sliceIndex} failed (attempt $nextAttempt), retry in 750ms: ${e.message?.take(150)}")
                // The 750 ms back-off is taken while holding retryGate. Slices that fail at the
                // same time therefore wait one after another rather than all at once.
                retryGate.withLock { delay(750) }
                // Recursive call handles the next attempt
                transcribeSlice(slice, attempt + 1, t)
            } else {
                val failedAt = System.currentTimeMillis()
                // The failure record carries no glossary or OCR text and is not chained to
                // requestDebug, so it replaces the slice's earlier debug text.
                val failedDebug = buildSliceAsrDebug(
                    slice = slice,
                    provider = usedModelName,
                    audioBytes = runCatching { sliceFile.length() }.getOrDefault(0L),
                    glossaryPrompt = null,
                    screenOcr = null,
                    attempt = nextAttempt,
                    result = null,
                    error = "${e.javaClass.simpleName}: ${e.message}",
                    rawProviderDebug = usedDebugInfo,
                    sliceReadyEpochMsForMerge = t.sliceReadyEpochMs,
                    transcribeAttemptStartedEpochMsForMerge = t.firstAttemptStartedEpochMs,
                    asrRawReadyEpochMsForMerge = null,
                    transcribeTotalMsForMerge = (failedAt - t.sliceReadyEpochMs).coerceAtLeast(0L),
                )
                // error holds only the exception message, which may be null. The exception's class
                // name appears in the debug text.
                db.sliceDao().update(
                    slice.copy(
                        status = SliceStatus.FAILED,
                        error = e.message,
                        updatedAt = failedAt,
                        debugInfo = failedDebug,
                    ),
                )
                logger.error("Orchestrator", "slice ${slice.sliceIndex} failed after $nextAttempt attempt(s): ${e.message?.take(200)}")
            }
        }
    }

    /**
     * Turns a recording's finished slices into final text. It saves the recording to the database at
     * each stage, first as TRANSCRIBED and then as COMPLETED or FAILED.
     *
     * confirmedText holds text already produced for slices up to confirmedMaxSliceIndex. The
     * default of -1 with blank text means every completed slice is used.
     */
    suspend fun finalizeRecording(
        recording: Recording,
        contextResult: ContextResult? = null,
        confirmedText: String = "",
        confirmedMaxSliceIndex: Int = -1,
        overridePolishRef: ModelRef? = null
    ): Recording {
        // Start time used for finalizeToRawReadyMs in the batch debug section.
        val finalizeStartMs = System.currentTimeMillis()
        logger.info("Orchestrator", "finalizing recording ${recording.id}, confirmedText=${confirmedText.length} chars, confirmedMaxSliceIndex=$confirmedMaxSliceIndex")
        // Wait for all slices to finish transcribing (with a timeout)
        try {
            // Waits until no slice is PENDING or PROCESSING, reporting progress on the way. If
            // there are no slices, this returns at once.
            withTimeout(55_000L) {
                // first { it } suspends until the status flow emits true and then stops
                // collecting. The 55 s withTimeout bounds the whole wait.
                FinalizeRecordingStatusFlow(db.sliceDao().observeByRecordingId(recording.id), this@TranscriptionOrchestrator)
                    .first { it }
            }
        } catch (_: TimeoutCancellationException) {
            // After a timeout, finalization continues with whichever slices completed rather than
            // failing the recording.
            logger.error("Orchestrator", "timeout waiting for slices after 55000ms")
            // Mark slices that are still outstanding as expired; only the
            // finished ones are used below.
            expireOutstandingSlices(recording.id)
        }

        // Collect transcription results, ordered by slice index
        val slices = db.sliceDao().getByRecordingId(recording.id)
        // FAILED and LOST slices are dropped. Sorting restores speaking order whatever order
        // the rows come back in.
        val completedSorted = slices
            .filter { it.status == SliceStatus.COMPLETED }
            .sortedBy { it.sliceIndex }
        // With confirmed text, only completed slices after confirmedMaxSliceIndex are appended,
        // each tagged with its sliceIndex. For example, index 3 with completed slices 2, 4 and 5
        // appends "[Segment 4] …\n[Segment 5] …" after the confirmed text. If those texts are all
        // blank, the confirmed text is used alone.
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
            // Without confirmed text, every completed non-blank slice is used, tagged by
            // sliceIndex, and confirmedMaxSliceIndex is ignored. The REPROCESS branch numbers by
            // position instead.
            completedSorted
                .mapNotNull { slice ->
                    slice.rawText?.takeIf { it.isNotBlank() }?.let { "[Segment ${slice.sliceIndex}] $it" }
                }
                .joinToString("\n")
        }

        val rawReadyMs = System.currentTimeMillis()
        logger.info("Orchestrator", "raw text assembled: ${resumedRawText.length} chars from ${completedSorted.size} slices (confirmedMaxSliceIndex=$confirmedMaxSliceIndex)")

        // Body of the "Batch Transcription" section, which records counts, timings and the
        // assembled raw text.
        val resumeDebugLocal = buildString {
            appendLine("time: ${RecordingDebugLog.now()}")
            appendLine("completedSlices: ${completedSorted.size}")
            appendLine("confirmedMaxSliceIndex: $confirmedMaxSliceIndex")
            appendLine("rawTextChars: ${resumedRawText.length}")
            // screenOcrContext is read at this point, before any polish-time OCR wait.
            appendLine("screenOcrContextChars: ${screenOcrContext?.length ?: 0}")
            appendLine("finalizeStartEpochMs: $finalizeStartMs")
            appendLine("rawReadyEpochMs: $rawReadyMs")
            // For example, a finalize start at 20,000 with raw text ready at 20,040 records 40.
            appendLine("finalizeToRawReadyMs: ${(rawReadyMs - finalizeStartMs).coerceAtLeast(0L)}")
            appendLine()
            appendLine("assembledRawText:")
            appendLine(resumedRawText)
        }
        // sliceCount is the number of completed slices, not of all slices. The row is saved before
        // polishing, so the raw text remains even if polishing fails.
        val afterResume = recording.copy(
            status = RecordingStatus.TRANSCRIBED,
            sliceCount = completedSorted.size,
            rawText = resumedRawText,
            updatedAt = System.currentTimeMillis(),
            debugInfo = RecordingDebugLog.replaceSection(recording.debugInfo, "Batch Transcription", resumeDebugLocal)
        )
        db.recordingDao().update(afterResume)

        // Blank raw text, including the case where no slice completed, skips the post-processor.
        // The recording becomes COMPLETED with a fixed placeholder as cleanedText.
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
            // Unlike the ASR prompt, the glossary terms go to the post-processor as a list. A read
            // failure gives an empty list.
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
                // The recordings are walked in the order the DAO returns them, and the kept texts
                // are reversed afterwards.
                val recent = db.recordingDao().getRecentCompleted(settings.currentUserId)
                if (recent.isEmpty()) {
                    logger.info("Orchestrator", "no previous completed recordings found")
                    null
                } else {
                    // Build a text corpus from recent recordings, limited to ~500 chars
                    val texts = mutableListOf<String>()
                    // Each kept text also counts one character for the newline that later joins
                    // it.
                    var totalLen = 0
                    for (r in recent) {
                        // Recordings with no cleanedText are skipped without using any of the
                        // budget.
                        val t = r.cleanedText ?: continue
                        // For example, with texts of 300 and 250 chars, the first fits and
                        // totalLen becomes 301. The second does not fit, so only its last 199
                        // chars are kept and the loop stops.
                        if (totalLen + t.length <= 500) {
                            texts.add(t)
                            totalLen += t.length + 1
                            continue
                        }
                        // Keep only the tail of the text that no longer fits, then stop
                        val remaining = 500 - totalLen
                        // remaining can be zero or negative once the added newlines push totalLen
                        // to 500 or past it, and then nothing more is added.
                        if (remaining > 0) texts.add(t.takeLast(remaining))
                        break
                    }
                    // Reversing puts the last text taken first. For example, A taken before B
                    // gives "B\nA". A blank result becomes null.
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

            // Just before the model call, waits up to 8 s for a pending OCR when OCR is enabled.
            val finalPolishContext = prepareContextForPolish(contextResult)

            // overridePolishRef is passed through unchanged, including when it is null.
            val result = postProcessor.processWithModel(resumedRawText, glossaryTerms, finalPolishContext, recentText, overridePolishRef)
            val cleanedText = result.cleanedText
            val rawOutput = result.rawOutput
            val contextText = result.contextText
            val debugInfo = RecordingDebugLog.replaceSection(afterResume.debugInfo, "Polish", result.debugInfo)

            // Built from afterResume, so the status, raw text and batch debug saved above carry
            // over.
            val finalRecording = afterResume.copy(
                status = RecordingStatus.COMPLETED,
                cleanedText = cleanedText,
                updatedAt = System.currentTimeMillis(),
                contextText = contextText,
                postProcessRawOutput = rawOutput,
                polishMode = PolishMode.LLM,
                polishModelRef = result.model,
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
            // FAILED keeps the raw text and slice count that were saved before polishing.
            val failed = afterResume.copy(
                status = RecordingStatus.FAILED,
                updatedAt = System.currentTimeMillis(),
                error = "Post-processing failed: ${e.message}",
                debugInfo = RecordingDebugLog.replaceSection(afterResume.debugInfo, "Polish", polishSection)
            )
            db.recordingDao().update(failed)
            return failed
        }
    }

    // Finalization —————————————————————————————————————————————————————————

    /**
     * Hard guard: kills any still-outstanding slice transcription Jobs for this
     * recording, then marks every PENDING or PROCESSING slice as having missed
     * its deadline.
     */
    private suspend fun expireOutstandingSlices(recordingId: String) {
        // Cancel active per-slice Jobs first so they stop writing transcripts
        // that would race against our final state.
        val activeTasks = activeSliceTasks.filterValues { it.recordingId == recordingId }
        // Cancelled jobs stay in the map and remove themselves in their finally blocks.
        activeTasks.values.forEach { task ->
            task.job.cancel(CancellationException("recording finalization deadline exceeded"))
        }

        // Read after the cancellations. Rows that their jobs already moved to COMPLETED or FAILED
        // are excluded by the filter below and again by the re-read inside
        // markSliceDeadlineExceeded.
        val slices = db.sliceDao().getByRecordingId(recordingId)

        // Two-pass approach: collect outstanding slices, then mark each one.
        // The filter prevents markSliceDeadlineExceeded from running on PROCESSED/LOST slices.
        slices
            .filter { it.status == SliceStatus.PENDING || it.status == SliceStatus.PROCESSING }
            .forEach { slice ->
                val activeTask = activeTasks[slice.id]
                // Uses the ready time recorded when the job was registered if the slice had a
                // tracked task, and the row's updatedAt otherwise.
                markSliceDeadlineExceeded(slice, activeTask?.sliceReadyEpochMs ?: slice.updatedAt)
            }
    }

    // Public helper — resolveRetryMode ————————————————————————————————————

    /**
     * Inspects current DB state to determine which retry strategy applies.
     *
     * **Decision rules:**
     *
     * REPROCESS   — there is at least one non-LOST slice and every non-LOST
     *               slice has rawText != null.
     *
     * FAILED_ONLY — otherwise, when at least one FAILED, PENDING or PROCESSING
     *               slice still has its audio file present.
     *
     * null        — all retryable slices have their audio file deleted. Caller
     *               should report failure.
     */
    suspend fun resolveRetryMode(recordingId: String): RetryMode? {
        val allSlices = db.sliceDao().getByRecordingId(recordingId)
        val nonLost = allSlices.filter { it.status != SliceStatus.LOST }

        // A blank but non-null rawText counts as present. With no slices, or with only LOST ones,
        // this branch is skipped and the method returns null because nothing is retryable.
        if (nonLost.isNotEmpty() && nonLost.all { it.rawText != null }) {
            return RetryMode.REPROCESS
        }

        val retryable = allSlices.filter {
            it.status == SliceStatus.FAILED ||
            it.status == SliceStatus.PENDING ||
            it.status == SliceStatus.PROCESSING
        }
        // One retryable slice with audio is enough. FAILED_ONLY then reruns every retryable slice,
        // and those whose files are gone end up LOST in transcribeSlice.
        val anyAudioExists = retryable.any { fileManager.fileForSlice(it.filename).exists() }
        return if (anyAudioExists) RetryMode.FAILED_ONLY else null
    }

    /**
     * Returns the appropriate retry mode for Regenerate. Returns FULL if any
     * slice file exists locally, REPROCESS if no audio files exist.
     */
    suspend fun resolveRegenerateMode(recordingId: String): RetryMode {
        val slices = db.sliceDao().getByRecordingId(recordingId)
        // A slice's file counts here whether the slice is LOST or not. With no slices at all the
        // result is REPROCESS.
        return if (slices.any { fileManager.fileForSlice(it.filename).exists() }) {
            RetryMode.FULL
        } else {
            RetryMode.REPROCESS
        }
    }

    // Public helpers — retry / regenerate / retryFailed ——————————————————

    fun retry(recordingId: String, mode: RetryMode) {
        // Returns at once. The outcome can only be seen through the recording and slice rows.
        scope.launch {
            retryInternal(recordingId, mode)
        }
    }

    /**
     * Resolves the retry mode from DB state and runs it.
     */
    fun retryFailed(recordingId: String) {
        scope.launch {
            // When resolveRetryMode finds nothing retryable, this logs a warning and stops without
            // touching the rows.
            val mode = resolveRetryMode(recordingId) ?: run {
                logger.warn("Orchestrator", "retryFailed: no retryable slices for $recordingId")
                return@launch
            }
            retryInternal(recordingId, mode)
        }
    }

    fun regenerate(recordingId: String) {
        scope.launch {
            // 先确定重试模式，再按该模式重跑
            val mode = resolveRegenerateMode(recordingId)
            // FULL resets and retranscribes every non-LOST slice, while REPROCESS only polishes
            // again from the stored slice text.
            retryInternal(recordingId, mode)
        }
    }

    fun repolish(recordingId: String, overridePolishRef: ModelRef? = null) {
        scope.launch {
            repolishInternal(recordingId, overridePolishRef)
        }
    }

    /**
     * Without a polish ref, builds cleaned text by rules from the completed slices and marks the
     * recording COMPLETED. With a ref, it runs finalizeRecording using that model.
     */
    private suspend fun repolishInternal(recordingId: String, overridePolishRef: ModelRef?) {
        val recording = db.recordingDao().getById(recordingId)
        if (recording == null) {
            logger.warn("Orchestrator", "repolish: recording $recordingId not found")
            return
        }

        // ─── 传了 LLM polish ref：走 LLM 整理 ───
        if (overridePolishRef != null) {
            logger.info("Orchestrator",
                "repolish(LLM)：模型=${overridePolishRef.providerId}/${overridePolishRef.modelId}")
            // Runs the whole finalize path, which also waits on the slice status flow and rebuilds
            // raw text from the completed slices before polishing with the override.
            finalizeRecording(recording, overridePolishRef = overridePolishRef)
            return
        }

        // ─── 默认：纯规则模式，不调 LLM ───
        val slices = db.sliceDao().getByRecordingId(recordingId)
            .filter { it.status == com.elvetec.easytype.data.model.SliceStatus.COMPLETED }
            .sortedBy { it.sliceIndex }

        // Uses rule-based text from the completed slices first. Only if that is blank does it fall
        // back to the recording's stored raw text, and to an empty string when that is null.
        val cleaned = com.elvetec.easytype.data.util.SimpleRulePolisher.fromSlices(slices).ifBlank {
            recording.rawText?.let { com.elvetec.easytype.data.util.SimpleRulePolisher.fromRawText(it) } ?: ""
        }
        logger.info("Orchestrator", "repolish(简单规则)：${slices.size} 片 → ${cleaned.length} 字")

        // The recording is marked COMPLETED even when nothing was recognised, with a placeholder
        // as cleanedText, and any earlier error is cleared.
        db.recordingDao().update(
            recording.copy(
                status = RecordingStatus.COMPLETED,
                cleanedText = cleaned.ifBlank { "（未检测到有效语音内容）" },
                error = null,
                updatedAt = System.currentTimeMillis(),
                polishMode = com.elvetec.easytype.data.model.PolishMode.SIMPLE_RULE,
                polishModelRef = null,
                debugInfo = com.elvetec.easytype.data.util.RecordingDebugLog.replaceSection(
                    recording.debugInfo,
                    "Polish",
                    buildString {
                        appendLine("time: ${com.elvetec.easytype.data.util.RecordingDebugLog.now()}")
                        appendLine("mode: simple_rule")
                        appendLine("sourceSlices: ${slices.size}")
                        appendLine("cleanedTextChars: ${cleaned.length}")
                        appendLine()
                        appendLine("cleanedText:")
                        appendLine(cleaned)
                    }
                )
            )
        )
    }

    fun retranscribe(recordingId: String, overrideAsrRef: ModelRef? = null) {
        scope.launch {
            // onlySliceIndex null means every eligible slice is transcribed again.
            retranscribeAtomic(recordingId, onlySliceIndex = null, overrideAsrRef = overrideAsrRef)
        }
    }

    fun retranscribeSlice(recordingId: String, sliceIndex: Int, overrideAsrRef: ModelRef? = null) {
        scope.launch {
            retranscribeAtomic(recordingId, onlySliceIndex = sliceIndex, overrideAsrRef = overrideAsrRef)
        }
    }

    /**
     * 原子重新转写：对录音中本机音频仍在、未标 lost 的切片（可限定 [onlySliceIndex]）重跑识别。
     * 全部成功才覆盖切片结果并重新收尾录音；任一失败则保留原结果不覆盖。
     */
    private suspend fun retranscribeAtomic(
        recordingId: String,
        onlySliceIndex: Int?,
        overrideAsrRef: ModelRef?
    ) {
        val recording = db.recordingDao().getById(recordingId)
        if (recording == null) {
            logger.warn(TAG, "retranscribe: recording $recordingId not found")
            return
        }
        // Sorted so that the targets, and the writes made later, follow sliceIndex order.
        val slices = db.sliceDao().getByRecordingId(recordingId).sortedBy { it.sliceIndex }
        // Targets are slices that are not LOST and whose file still exists, optionally narrowed to
        // one index. FAILED and PENDING slices are included as well as COMPLETED ones.
        val targets = slices.filter {
            it.status != SliceStatus.LOST &&
                fileManager.fileForSlice(it.filename).exists() &&
                (onlySliceIndex == null || it.sliceIndex == onlySliceIndex)
        }
        // An unknown onlySliceIndex, or a recording with no local audio left, ends here with a
        // warning and no changes.
        if (targets.isEmpty()) {
            logger.warn(TAG, "retranscribe: 无可重识别的本机音频（recording=$recordingId, onlySlice=$onlySliceIndex）")
            return
        }
        val modelLabel = overrideAsrRef?.let { "${it.providerId}/${it.modelId}" } ?: "当前配置"
        logger.info(TAG, "retranscribe 开始：${targets.size} 片，模型=$modelLabel，原子提交（全成功才覆盖）")

        // 词库读取失败不影响转写，按无词库处理
        val glossary = try {
            // Same glossary string as in transcribeSlice, but a read failure here becomes null
            // without a log line.
            db.glossaryDao().getAllSync(settings.currentUserId)
                .takeIf { it.isNotEmpty() }
                ?.joinToString(", ") { it.content }
        } catch (e: Exception) {
            null
        }

        // All targets are transcribed concurrently inside coroutineScope. If one throws, the
        // others are cancelled and the exception reaches the catch below before any slice row is
        // written.
        val fresh = try {
            coroutineScope {
                targets.map { slice ->
                    async { slice.sliceIndex to transcribeForRetranscribe(slice, overrideAsrRef, glossary) }
                }.awaitAll().toMap()
            }
        } catch (e: Exception) {
            logger.error(TAG, "retranscribe 失败，**保留原结果不覆盖**：${e.message?.take(200)}")
            return
        }

        // Every target is written as COMPLETED with its error cleared. If no result exists for an
        // index, the old text and provider are kept.
        for (slice in targets) {
            val result = fresh[slice.sliceIndex]
            val debugProvider = result?.providerName ?: slice.provider ?: "unknown"
            // Passes attempt 1 and no OCR. Because no previous record is given, the new debug text
            // replaces the slice's old one.
            val asrDebug = buildSliceAsrDebug(
                slice,
                debugProvider,
                fileManager.fileForSlice(slice.filename).length(),
                glossary,
                null,
                1,
                result?.text,
                null,
                rawProviderDebug = result?.debugInfo
            )
            db.sliceDao().update(
                slice.copy(
                    status = SliceStatus.COMPLETED,
                    rawText = result?.text ?: slice.rawText,
                    provider = result?.providerName ?: slice.provider,
                    error = null,
                    updatedAt = System.currentTimeMillis(),
                    debugInfo = asrDebug
                )
            )
        }
        logger.info(TAG, "retranscribe 全部成功，已覆盖 ${targets.size} 片，开始重润色")
        // Finalization runs with default arguments: no context, no confirmed text and no polish
        // override. The raw text is therefore rebuilt from all completed slices.
        finalizeRecording(recording)
    }

    /** Transcribes one slice's file with the given (or configured) ASR model, within the slice deadline. */
    private suspend fun transcribeForRetranscribe(
        slice: Slice,
        overrideAsrRef: ModelRef?,
        glossaryPrompt: String?,
    ): RetranscribeSliceResult {
        // One provider is built per slice, from the override when one is given.
        val provider = createProvider(overrideAsrRef)
        // The file is read before the deadline starts, so the timeout covers only the
        // transcription and its retries.
        val bytes = fileManager.fileForSlice(slice.filename).readBytes()
        return withTimeout(ASR_DEADLINE_MS) { transcribeOnceWithRetry(provider, bytes, glossaryPrompt) }
    }

    /**
     * Calls the provider until it succeeds or AsrRequestPolicy refuses another try, and writes no
     * database rows. The prompt is the glossary string, and no screen OCR is sent. A null
     * transcript is returned as an empty string.
     */
    suspend fun transcribeOnceWithRetry(
        provider: TranscriptionProvider,
        audio: ByteArray,
        prompt: String?,
    ): RetranscribeSliceResult {
        // attempt counts the failures so far. For example, after the first failure shouldRetry is
        // asked with 1.
        var attempt = 0
        while (true) {
            try {
                val text = provider.transcribe(audio, prompt = prompt)
                return RetranscribeSliceResult(
                    provider.name,
                    text.orEmpty(),
                    provider.lastDebugInfo(),
                )
            } catch (error: CancellationException) {
                // Cancellation and timeout leave the loop at once, without the policy being
                // consulted.
                throw error
            } catch (error: Exception) {
                val nextAttempt = attempt + 1
                // When the policy says to stop, the last exception is rethrown unchanged to the
                // caller.
                if (!AsrRequestPolicy.shouldRetry(error, nextAttempt)) {
                    throw error
                }
                logger.warn("Orchestrator", "retranscribe 切片重试 $nextAttempt/$maxRetries：${error.message?.take(120)}")
                // Back-off between retries is serialized through the shared gate.
                retryGate.withLock {
                    // This is the same gate used by transcribeSlice, so back-offs from both paths
                    // also wait in turn with each other.
                    delay(750L)
                }
                attempt = nextAttempt
            }
        }
    }

    /**
     * Builds one plain-text debug record for a slice's ASR attempt, optionally placed after a
     * previous record with a blank line between them. audioBytes is Any?, so both Int sizes and
     * Long file lengths print directly.
     */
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
        // previous is trimmed, and a null or blank value means the record starts fresh.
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
            append("glossaryPromptChars: ${glossaryPrompt?.length ?: 0}\n")
            append("screenOcrChars: ${screenOcr?.length ?: 0}\n")
            // Timing lines appear only when a slice-ready time is given, and any missing part
            // prints not_collected. For example, a ready time of 5,000 with an attempt start of
            // 4,990 gives queueMs 0 after clamping.
            if (sliceReadyEpochMsForMerge != null) {
                append("sliceReadyEpochMs: $sliceReadyEpochMsForMerge\n")
                val queueMs = transcribeAttemptStartedEpochMsForMerge?.let { started ->
                    (started - sliceReadyEpochMsForMerge).coerceAtLeast(0L)
                }
                append("queueMs: ${queueMs ?: "not_collected"}\n")
                append("rawReadyEpochMs: ${asrRawReadyEpochMsForMerge ?: "not_collected"}\n")
                append("totalMs: ${transcribeTotalMsForMerge ?: "not_collected"}\n")
                // Within this block, these network-phase keys are written as not_collected in
                // every case.
                append("preprocessMs: not_collected\n")
                append("dnsMs: not_collected\n")
                append("tcpMs: not_collected\n")
                append("tlsMs: not_collected\n")
                append("uploadMs: not_collected\n")
                append("serverWaitMs: not_collected\n")
                append("responseParseMs: not_collected\n")
            }
            // The glossary, OCR and provider sections appear only when non-blank. The error and
            // result sections appear whenever they are non-null, even if empty.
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

    // Re-runs slice transcription and/or post-processing of a recording according to the retry mode.
    private suspend fun retryInternal(recordingId: String, mode: RetryMode) {
        // A missing recording is logged as an error, and the retry stops.
        val recording = db.recordingDao().getById(recordingId) ?: run {
            logger.error("Orchestrator", "retry failed — recording ${recordingId} not found")
            return
        }

        logger.info("Orchestrator", "retrying recording ${recordingId} mode=${mode}")

        when (mode) {
            RetryMode.FAILED_ONLY -> {
                val slices = db.sliceDao().getByRecordingId(recordingId).filter {
                    it.status == SliceStatus.FAILED || it.status == SliceStatus.PENDING || it.status == SliceStatus.PROCESSING
                }
                // With nothing incomplete, this recurses once into REPROCESS, which does not
                // recurse further.
                if (slices.isEmpty()) {
                    logger.info("Orchestrator", "no incomplete slices, falling back to REPROCESS")
                    retryInternal(recordingId, RetryMode.REPROCESS)
                    return
                }
                logger.info("Orchestrator", "retrying ${slices.size} incomplete slices")
                // The recording goes back to RECORDED with its error cleared before the slices run
                // again.
                val resetRecording = recording.copy(status = RecordingStatus.RECORDED, error = null, updatedAt = System.currentTimeMillis())
                db.recordingDao().update(resetRecording)
                // coroutineScope returns only after every launched transcription has ended, so
                // finalizeRecording runs after the reruns. These calls go straight to
                // transcribeSlice, without transcribeWithinDeadline's deadline and without an
                // entry in activeSliceTasks.
                coroutineScope {
                    for (slice in slices) {
                        launch {
                            transcribeSlice(slice)
                        }
                    }
                }
                // finalizeRecording gets the reset copy, so the recording it saves starts from
                // RECORDED with no error.
                finalizeRecording(resetRecording)
            }
            RetryMode.REPROCESS -> {
                val slices = db.sliceDao().getByRecordingId(recordingId)
                    .filter { it.status == SliceStatus.COMPLETED }
                    .sortedBy { it.sliceIndex }
                // Segment numbers follow position among completed slices, not sliceIndex. Blank
                // texts are dropped but still use up a number. For example, completed chunks 0, 2
                // and 5 with chunk 2 blank give "[Segment 1] …\n[Segment 3] …". With no completed
                // slices, an empty string is stored and post-processed.
                val combinedRawText = slices
                    .mapIndexedNotNull { i, s -> s.rawText?.takeIf { it.isNotBlank() }?.let { "[Segment ${i + 1}] $it" } }
                    .joinToString("\n")

                // The log counts all completed slices, blank ones included.
                logger.info("Orchestrator", "reprocessing: ${combinedRawText.length} chars from ${slices.size} slices")
                // Saved as TRANSCRIBED first, so the new raw text remains even if polishing fails.
                db.recordingDao().update(recording.copy(
                    rawText = combinedRawText,
                    error = null,
                    status = RecordingStatus.TRANSCRIBED,
                    updatedAt = System.currentTimeMillis()
                ))
                try {
                    // Only the raw text is passed, with no glossary, context, recent text or
                    // override model, unlike finalizeRecording.
                    val processed = postProcessor.processWithModel(combinedRawText)
                    // Built from the recording read at the start rather than the TRANSCRIBED copy,
                    // so rawText is set again here.
                    db.recordingDao().update(recording.copy(
                        rawText = combinedRawText,
                        cleanedText = processed.cleanedText,
                        error = null,
                        status = RecordingStatus.COMPLETED,
                        polishMode = PolishMode.LLM,
                        polishModelRef = processed.model,
                        postProcessRawOutput = processed.rawOutput,
                        debugInfo = RecordingDebugLog.replaceSection(recording.debugInfo, "Polish", processed.debugInfo),
                        updatedAt = System.currentTimeMillis(),
                    ))
                    logger.info("Orchestrator", "reprocess done: ${processed.cleanedText.length} chars")
                } catch (e: Exception) {
                    // Same Polish-section choice as in finalizeRecording: the exception's own
                    // debug text, or a short time-and-error section.
                    val polishDebug = if (e is PostProcessException) e.debugInfo
                        else "time: ${RecordingDebugLog.now()}\nerror: ${e.javaClass.simpleName}: ${e.message}"
                    db.recordingDao().update(recording.copy(
                        rawText = combinedRawText,
                        status = RecordingStatus.FAILED,
                        error = "Post-processing failed: ${e.message}",
                        debugInfo = RecordingDebugLog.replaceSection(recording.debugInfo, "Polish", polishDebug),
                        updatedAt = System.currentTimeMillis(),
                    ))
                    logger.error("Orchestrator", "reprocess failed: ${e.message}")
                }
            }
            // Every non-LOST slice is reset to PENDING with its text, error and debug text
            // cleared. The recording is reset to RECORDED with its raw, cleaned and debug text
            // cleared. All slices are then transcribed again before finalizing.
            RetryMode.FULL -> {
                val allSlices = db.sliceDao().getByRecordingId(recordingId).filter {
                    it.status != SliceStatus.LOST
                }
                logger.info("Orchestrator", "full retry: resetting ${allSlices.size} slices for re-transcription")
                val resetRecording = recording.copy(status = RecordingStatus.RECORDED, error = null, rawText = null, cleanedText = null, debugInfo = null, updatedAt = System.currentTimeMillis())
                db.recordingDao().update(resetRecording)
                for (slice in allSlices) {
                    db.sliceDao().update(slice.copy(status = SliceStatus.PENDING, rawText = null, error = null, debugInfo = null, updatedAt = System.currentTimeMillis()))
                }
                coroutineScope {
                    for (slice in allSlices) {
                        launch {
                            transcribeSlice(slice)
                        }
                    }
                }
                // Finalizes from the reset copy, which has no debug text, so the new sections
                // start fresh.
                finalizeRecording(resetRecording)
            }
        }
    }

    private inline fun <reified T : Throwable> rethrow(t: Throwable): Nothing {
        throw t
    }

    /**
     * An entry in activeSliceTasks keyed by slice id. recordingId lets cancelRecordingTasks and
     * expireOutstandingSlices pick out a recording's jobs, and the ready time feeds the deadline
     * timing.
     */
    private data class ActiveSliceTask(
        val recordingId: String,
        val sliceReadyEpochMs: Long,
        val job: Job
    )

    /**
     * Timing shared by all retries of one transcribeSlice run. For example, a slice ready at 2,000
     * whose first attempt started at 2,350 has queueMs 350.
     */
    private data class SliceTiming(
        val sliceReadyEpochMs: Long,
        val firstAttemptStartedEpochMs: Long
    ) {
        // Time the slice waited before its first attempt started, never negative.
        val queueMs: Long get() = (firstAttemptStartedEpochMs - sliceReadyEpochMs).coerceAtLeast(0L)
    }
}

/**
 * REPROCESS polishes again from the completed slice text. FAILED_ONLY transcribes FAILED, PENDING
 * and PROCESSING slices again. FULL resets and transcribes every non-LOST slice again. FAILED_ONLY
 * and FULL then run finalizeRecording.
 */
enum class RetryMode { REPROCESS, FAILED_ONLY, FULL }

/** One slice's fresh transcription from a re-transcribe run. */
data class RetranscribeSliceResult(val providerName: String, val text: String, val debugInfo: String?)
