package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.model.GemmaModels
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.service.context.ContextResult
import com.elvetec.easytype.data.service.context.FinalContextBuilder
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingFileManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

class TranscriptionOrchestrator(
    private val settings: AppSettings,
    private val postProcessor: PostProcessor,
    private val db: AppDatabase,
    private val fileManager: RecordingFileManager,
    private val logger: Logger,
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
    @Volatile private var ocrGate: CompletableDeferred<Unit>? = null

    /** 开始屏幕 OCR。 */
    fun markOcrStarted() {
        ocrInFlight = true
        // The flag is set before the gate exists. A waiter that sees the flag but no gate
        // continues without OCR. Each start replaces the gate, so a caller already waiting on the
        // old one is not released by the next finish.
        ocrGate = CompletableDeferred()
    }

    /** 外部在整屏上下文读取完成后调用。 */
    fun markOcrFinished() {
        ocrInFlight = false
        // With no gate this does nothing. Completing an already completed gate has no further
        // effect.
        ocrGate?.complete(Unit)
    }

    /**
     * 若 OCR 在进行中，最多等待 [timeoutMs] 毫秒后继续。
     * 超时后按无 OCR 继续，不让阻塞太久。
     *
     * 内部使用，由 [prepareContextForPolish] 调用。
     */
    private suspend fun awaitOcrIfPending(timeoutMs: Long) {
        if (!ocrInFlight) return
        val g = ocrGate ?: run {
            // flag 为 true 但 gate 尚未创建 → 按无 OCR 继续
            return
        }
        // A timeout yields null, which becomes false. The gate stays pending, so a later call can
        // wait on it again.
        val ok = withTimeoutOrNull(timeoutMs) { g.await(); true } ?: false
        logger.info("Orchestrator", "ASR 注入前等待 OCR：${if (ok) "已就绪" else "超时(${timeoutMs} ms)，按无 OCR 继续"}")
    }

    /**
     * 外部通过该 Flow 订阅转写进度
     */
    private val _progress = MutableStateFlow(0 to 0)
    val progress: StateFlow<Pair<Int, Int>> = _progress

    /**
     * SupervisorJob keeps one failed child from cancelling the others. close() cancels this Job
     * when it is a CompletableJob, and that includes a passed-in scope's Job.
     */
    private val scope = externalScope ?: CoroutineScope(Dispatchers.IO + SupervisorJob())

    // 单 slice 在途任务
    private val activeSliceTasks = ConcurrentHashMap<String, ActiveSliceTask>()


    /**
     * 单片失败重试次数
     */
    private val maxRetries = 2

    /**
     * 重试门控互斥锁
     */
    private val retryGate = Mutex()

    internal suspend fun prepareContextForPolish(
        contextResult: ContextResult,
    ): ContextResult {
        // 启用 OCR 时最多等待 [OCR_WAIT_MS] 毫秒，再把 OCR 文本并入润色上下文。
        if (settings.ocrEnabled) awaitOcrIfPending(OCR_WAIT_MS)
        // The OCR text is merged even when OCR is disabled or the wait timed out. It may then be
        // null or left over from an earlier run.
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
        val ref = overrideAsrRef ?: settings.asrModelRef
        // 端侧 Edge 模型：就绪才走端侧推理，否则回退到云端 ASR
        if (ref?.providerId == "edge") {
            val spec = EdgeAsrModels.byId(ref.modelId)
            if (spec != null && edgeAsrManager != null && edgeAsrManager.isReady(spec)) {
                return EdgeTranscriptionProvider(edgeAsrManager, spec)
            }
            logger.warn(
                "Orchestrator",
                "端侧模型绑定无效（${ref.modelId} 未就绪），回退云端 ASR",
            )
        }
        // 本地端侧 Gemma-4 模型：就绪才走端侧推理，否则回退到云端 ASR
        if (ref?.providerId == "gemma4") {
            val gemmaSpec = GemmaModels.byId(ref.modelId)
            if (gemmaSpec != null && gemmaManager != null && gemmaManager.isReady(gemmaSpec)) {
                return GemmaTranscriptionProvider(gemmaManager, gemmaSpec)
            }
            logger.warn("Orchestrator", "Gemma 端侧模型未就绪（${ref.modelId}），回退云端 ASR")
        }
        // 1. 本次听写切换的 ASR 模型
        if (overrideAsrRef != null && overrideAsrRef.providerId != "edge") {
            val prov = settings.providers.find { it.id == overrideAsrRef.providerId }
            // A provider with a blank key is skipped here rather than failing later.
            if (prov != null && prov.apiKey.isNotBlank()) {
                return cloudAsrProvider(prov.id, overrideAsrRef.modelId, prov.apiKey)
            }
        }
        // 2. 按 ASR 能力解析
        val model = settings.resolveModel(ModelCapability.ASR)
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
     * Any providerId other than dashscope or mistral maps to OpenAIWhisperService.
     */
    private fun cloudAsrProvider(providerId: String, modelId: String, apiKey: String): TranscriptionProvider {
        return when (providerId) {
            "dashscope" -> DashScopeASRService(apiKey, modelId, logger, settings.asrSystemPrompt)
            "mistral" -> MistralASRService(apiKey, modelId, logger)
            else -> OpenAIWhisperService(apiKey, modelId, logger)
        }
    }
}
