/*
 * Manages on-device Gemma models for a debug screen. It downloads model files, resuming from a
 * ".part" file with HTTP Range requests, and exposes per-model file status and test progress as
 * StateFlows. It keeps per-model sampling and engine settings in SharedPreferences and runs
 * inference on one shared LiteRT-LM Engine. ensureEngineLocked reuses that engine until the model
 * id or engine fingerprint changes; setConfig, delete, selfTest and releaseEngine drop it so the
 * next use rebuilds it. Every change to the engine fields happens while engineMutex is held.
 * Single tests and pipeline transcription each open and close their own Conversation, while
 * openChat hands a lasting one to GemmaChatSession.
 */
package com.elvetec.easytype.data.service

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.elvetec.easytype.data.model.GemmaDebugConfig
import com.elvetec.easytype.data.model.GemmaModality
import com.elvetec.easytype.data.model.GemmaModelSpec
import com.elvetec.easytype.data.model.GemmaModels
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.SharedHttpClient
import com.google.ai.edge.litertlm.Backend
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.SamplerConfig
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request

/**
 * Gemma 调试页的引擎与模型文件管理器。
 *
 * - 模型文件独立存放在 filesDir/gemma-models/<id>/；下载走 SharedHttpClient，
 *   流式写入 + Range 续传（中断后从断点继续）。
 * - Engine 常驻复用：仅切换模型或引擎层参数（线程/加速器/maxTokens）变化时释放重建。
 *   每轮测试创建/关闭临时 Conversation。
 * - 采样参数无需改引擎（temperature 等在 Conversation 级生效），每轮生效。
 */
class GemmaManager(
    private val context: Context,
    private val logger: Logger,
    private val scope: CoroutineScope,
) {

    // ==================== 模型文件状态 ====================

    sealed interface Status {
        /**
         * Neither the final model file nor a .part file exists on disk.
         */
        data object NotDownloaded : Status
        /** 有未完成下载（.part），存在 = 可续传。 */
        data class Partial(val percent: Int, val downloadedBytes: Long, val totalBytes: Long) : Status
        /**
         * Set only by a running download job; refreshStatuses keeps this value as is instead of
         * recomputing it from disk.
         */
        data class Downloading(val percent: Int, val downloadedBytes: Long, val totalBytes: Long) : Status
        /**
         * The final file exists and its length equals spec.sizeBytes exactly.
         */
        data object Ready : Status
        /**
         * Set by download on an HTTP or IO failure or a size mismatch; the next refreshStatuses
         * replaces it with the state found on disk.
         */
        data class Error(val message: String) : Status
    }

    /**
     * Keyed by model id; every change builds a new map, so collectors see a new value each time.
     */
    private val _statuses = MutableStateFlow<Map<String, Status>>(emptyMap())
    val statuses: StateFlow<Map<String, Status>> = _statuses

    /** 正在跑的测试（modelId），null = 空闲。 */
    private val _testing = MutableStateFlow<String?>(null)
    /**
     * Set only by runTest and cleared in its finally block; openChat and transcribeForPipeline
     * leave it untouched.
     */
    val testing: StateFlow<String?> = _testing

    /** 测试阶段：加载引擎 / 推理中。null = 未测试。 */
    enum class TestPhase { LOADING, INFERRING }
    /**
     * LOADING is shown only when runTest is about to build the engine; otherwise it starts at
     * INFERRING.
     */
    private val _testPhase = MutableStateFlow<TestPhase?>(null)
    val testPhase: StateFlow<TestPhase?> = _testPhase

    /**
     * One entry per model id, overwritten by each new download and never removed; download reads
     * it to avoid starting a duplicate job.
     */
    private val downloadJobs = mutableMapOf<String, Job>()
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // ==================== 引擎（单例复用） ====================

    private var engine: Engine? = null
    /**
     * Together with engineFingerprint, identifies what the live engine was built for;
     * ensureEngineLocked reuses the engine only when both match.
     */
    private var engineModelId: String? = null
    private var engineFingerprint: String? = null
    // 串行化引擎加载/重建/推理
    private val engineMutex = Mutex()

    init {
        // Computes statuses from disk at construction, so downloaded or partial files show up
        // before any download call.
        refreshStatuses()
    }

    // ==================== 配置（SharedPreferences 按模型持久化） ====================

    fun config(id: String): GemmaDebugConfig {
        // Any key never written falls back to a default GemmaDebugConfig value; keys have the form
        // "<id>.<field>", so each model keeps its own settings.
        val d = GemmaDebugConfig()
        return GemmaDebugConfig(
            temperature = prefs.getFloat("$id.temp", d.temperature),
            topK = prefs.getInt("$id.topK", d.topK),
            topP = prefs.getFloat("$id.topP", d.topP),
            maxTokens = prefs.getInt("$id.maxTokens", d.maxTokens),
            numThreads = prefs.getInt("$id.threads", d.numThreads),
            useGpu = prefs.getBoolean("$id.gpu", d.useGpu),
        )
    }

    fun setConfig(id: String, cfg: GemmaDebugConfig) {
        // Read before writing so the fingerprint comparison below sees the previous engine-level
        // values.
        val old = config(id)
        prefs.edit()
            .putFloat("$id.temp", cfg.temperature)
            .putInt("$id.topK", cfg.topK)
            .putFloat("$id.topP", cfg.topP)
            .putInt("$id.maxTokens", cfg.maxTokens)
            .putInt("$id.threads", cfg.numThreads)
            .putBoolean("$id.gpu", cfg.useGpu)
            .apply()
        // 引擎层参数变了 → 下次 ensureEngine 重建
        if (old.engineFingerprint != cfg.engineFingerprint) {
            // Runs later under the mutex, so an inference in progress finishes first; the engine
            // is dropped only if it was loaded for this id.
            scope.launch { engineMutex.withLock { releaseEngineIfMatch(id) } }
            logger.info(TAG, "$id 引擎层参数变更（${old.engineFingerprint}→${cfg.engineFingerprint}），下次测试重建引擎")
        }
    }

    // ==================== 模型文件 ====================

    private fun modelDir(spec: GemmaModelSpec) = File(File(context.filesDir, "gemma-models"), spec.id)
    private fun modelFile(spec: GemmaModelSpec) = File(modelDir(spec), spec.file)

    private fun setStatus(id: String, status: Status) {
        // Copies the current map and replaces one entry, leaving the other models' statuses
        // unchanged.
        _statuses.update { it.toMutableMap().apply { put(id, status) } }
    }

    fun refreshStatuses() {
        // Runs inside update, so the recomputation is applied against the latest map in one step.
        _statuses.update { now ->
        val map = mutableMapOf<String, Status>()
        for (spec in GemmaModels.all) {
            val cur = now[spec.id]
            // A model being downloaded keeps its live progress; otherwise a refresh during the
            // download would flip it to Partial.
            if (cur is Status.Downloading) { map[spec.id] = cur; continue }
            val f = modelFile(spec)
            val part = File(modelDir(spec), "${spec.file}$PART_SUFFIX")
            map[spec.id] = when {
                // The length must match exactly; a final file of any other size falls through to
                // the .part check or NotDownloaded.
                f.exists() && f.length() == spec.sizeBytes -> Status.Ready
                // Percent example: 1.5 GB of a 3 GB model gives 50. It is capped at 99 because a
                // .part file is never Ready, and coerceAtMost keeps an oversized part from passing
                // 100.
                part.exists() -> Status.Partial(
                    percent = (part.length().coerceAtMost(spec.sizeBytes) * 100 / spec.sizeBytes).toInt().coerceIn(0, 99),
                    downloadedBytes = part.length(),
                    totalBytes = spec.sizeBytes,
                )
                else -> Status.NotDownloaded
            }
        }
        map }
    }

    fun isReady(spec: GemmaModelSpec): Boolean = _statuses.value[spec.id] is Status.Ready

    /** 流式 + Range 续传下载到 .part，完成后重命名为正式文件（+size 校验）。 */
    fun download(spec: GemmaModelSpec) {
        val existing = downloadJobs[spec.id]
        // A second call while a job for this model is active is ignored.
        if (existing?.isActive == true) return
        val job = scope.launch(Dispatchers.IO) {
            // A cancelled earlier job may still be inside a read; wait until it has fully finished.
            existing?.join()
            try {
                modelDir(spec).mkdirs()
                val dest = modelFile(spec)
                // A complete final file needs no network request.
                if (dest.exists() && dest.length() == spec.sizeBytes) {
                    setStatus(spec.id, Status.Ready)
                    return@launch
                }
                val part = File(modelDir(spec), "${spec.file}$PART_SUFFIX")
                // The callback turns each byte count into a Downloading status, e.g. 512 MB
                // written of 2048 MB gives 25%.
                downloadResumable(spec.url, part, spec.sizeBytes) { written ->
                    val pct = (written * 100 / spec.sizeBytes).toInt().coerceIn(0, 100)
                    setStatus(spec.id, Status.Downloading(pct, written, spec.sizeBytes))
                }
                // If the job was cancelled while the read loop ended, this throws, so a cancelled
                // download is neither renamed nor marked as an error.
                currentCoroutineContext().ensureActive()
                // A stream that ended early leaves the .part file in place, so the next download
                // resumes from its length.
                if (part.length() != spec.sizeBytes) {
                    setStatus(spec.id, Status.Error("下载不完整（${part.length()}/${spec.sizeBytes}）"))
                    return@launch
                }
                // Only a .part file of the exact expected size is moved to the final name.
                part.renameTo(dest)
                logger.info(TAG, "${spec.id} 下载完成（${spec.sizeBytes} bytes）")
                setStatus(spec.id, Status.Ready)
            } catch (e: CancellationException) {
                setStatus(spec.id, Status.NotDownloaded)  // 不再是下载中，refreshStatuses 才会按磁盘重算
                refreshStatuses()  // 取消时按磁盘真值重算（保留 .part → Partial）
                throw e
            } catch (e: Exception) {
                logger.error(TAG, "${spec.id} 下载失败: ${e.message}")
                setStatus(spec.id, Status.Error(e.message ?: "下载失败"))
            }
        }
        // Stored after launch; replacing the previous job lets the next call join it if it was
        // cancelled.
        downloadJobs[spec.id] = job
    }

    fun cancelDownload(spec: GemmaModelSpec) {
        // Cancellation is cooperative and takes effect at the next ensureActive check in the read
        // loop, within one buffer.
        downloadJobs[spec.id]?.cancel()
    }

    fun delete(spec: GemmaModelSpec) {
        cancelDownload(spec)
        scope.launch(Dispatchers.IO) {
            // Holding the mutex lets a running inference on this model finish before its files are
            // removed.
            engineMutex.withLock { releaseEngineIfMatch(spec.id) }
            modelDir(spec).deleteRecursively()
            refreshStatuses()
            logger.info(TAG, "${spec.id} 已删除")
        }
    }

    /** Range 续传：已有 .part 从偏移继续；服务端不支持 206 时从头覆盖。 */
    private suspend fun downloadResumable(url: String, part: File, expectedSize: Long, onProgress: (Long) -> Unit) {
        // The resume offset is the current length of the .part file, or 0 if it does not exist.
        var downloaded = if (part.exists()) part.length() else 0L
        // A .part file longer than the model cannot be valid, so it is discarded and the download
        // starts over.
        if (downloaded > expectedSize) { part.delete(); downloaded = 0L }
        // The .part file is complete but was never renamed; progress is reported and no request is
        // made.
        if (downloaded == expectedSize) { onProgress(downloaded); return }  // 已下完未改名
        val req = Request.Builder().url(url).get().apply {
            // Open-ended range from the offset, e.g. "bytes=1048576-" after 1 MiB is on disk.
            if (downloaded > 0) header("Range", "bytes=$downloaded-")
        }.build()
        // execute blocks the thread; download calls this from Dispatchers.IO.
        SharedHttpClient.getInstance().newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
            // Only 206 Partial Content means the server honoured the Range header. A 200 returns
            // the whole file, so the offset resets and the file is opened without append,
            // overwriting it.
            val canResume = downloaded > 0 && resp.code == 206
            if (!canResume) downloaded = 0L
            val body = resp.body ?: throw IllegalStateException("空响应体")
            body.byteStream().use { input ->
                FileOutputStream(part, canResume).use { out ->
                    val buf = ByteArray(256 * 1024)
                    var written = downloaded
                    // Reported before the first read so the UI shows the resumed offset right
                    // away.
                    onProgress(written)
                    while (true) {
                        // Checked before each read, so a cancel stops the loop within one buffer.
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        // Reports the cumulative byte count, including any bytes from an earlier
                        // resumed run.
                        onProgress(written)
                    }
                }
            }
        }
    }

    // ==================== 引擎生命周期 ====================

    private fun ensureEngineLocked(spec: GemmaModelSpec, cfg: GemmaDebugConfig): Long {
        // Fast path: the engine is reused, and 0 is returned to mean no load took place.
        if (engineModelId == spec.id && engine != null && engineFingerprint == cfg.engineFingerprint) return 0L
        // 释放旧
        engine?.close(); engine = null; engineModelId = null; engineFingerprint = null
        // Checked after the old engine is closed, so a model that is not Ready leaves no engine
        // loaded; it reads the status map, not the disk.
        require(isReady(spec)) { "模型未就绪" }
        val t0 = System.currentTimeMillis()
        // 主后端按用户选择 GPU 或 CPU×N；音频/视觉子组件固定 CPU×N
        val backend = if (cfg.useGpu) Backend.GPU() else Backend.CPU(cfg.numThreads)
        // The same CPU backend object is used for both the vision and audio components.
        val audioBackend = Backend.CPU(cfg.numThreads)
        // maxNumImages is 1, matching runTest, which attaches at most one image.
        val ec = EngineConfig(
            modelPath = modelFile(spec).absolutePath,
            backend = backend,
            visionBackend = audioBackend,
            audioBackend = audioBackend,
            maxNumTokens = cfg.maxTokens,
            maxNumImages = 1,
            cacheDir = context.cacheDir.absolutePath,
        )
        Log.i("GemmaDbg", "engine load start: ${spec.id} 文本/音频=${if (cfg.useGpu) "GPU" else "CPU×${cfg.numThreads}"} 视觉=GPU maxTok=${cfg.maxTokens}")
        // If initialize fails, the engine fields stay null, so the next call tries to load again.
        engine = try {
            Engine(ec).also { it.initialize() }
        } catch (e: Throwable) {
            Log.e("GemmaDbg", "engine init FAILED: ${e.message}", e)
            // A native library that cannot load is an Error; as an exception it reaches the caller's error text.
            throw e as? Exception ?: IllegalStateException("引擎加载失败：$e", e)
        }
        // Identity is recorded only after a successful initialize.
        engineModelId = spec.id
        engineFingerprint = cfg.engineFingerprint
        // This elapsed load time becomes Bench.loadMs; a reused engine reports 0 instead.
        val ms = System.currentTimeMillis() - t0
        Log.i("GemmaDbg", "engine load done: ${ms}ms")
        logger.info(TAG, "${spec.id} 引擎已加载（${ms}ms · 文本/音频=${if (cfg.useGpu) "GPU" else "CPU×${cfg.numThreads}"} · 视觉=GPU · maxTokens=${cfg.maxTokens}）")
        return ms
    }

    /**
     * A fresh SamplerConfig is built for each conversation, so sampling changes apply without
     * rebuilding the engine.
     */
    private fun samplerOf(cfg: GemmaDebugConfig) = SamplerConfig(
        topK = cfg.topK,
        topP = cfg.topP.toDouble(),
        temperature = cfg.temperature.toDouble(),
        seed = (System.nanoTime() and 0x7FFFFFFFL).toInt(),
    )

    /** 引擎当前 token 数；取不到时返回 null（仅影响 tok/s 显示，不影响推理）。 */
    private fun tokenCountOrNull(conv: Conversation): Int? =
        runCatching { conv.getTokenCount() }.getOrNull()

    /** 开始一个可多轮对话的会话（持久 Conversation，IO 串行）。 */
    suspend fun openChat(spec: GemmaModelSpec, systemPrompt: String): Pair<GemmaChatSession, Long> =
        withContext(Dispatchers.IO) {
            val cfg = config(spec.id)
            engineMutex.withLock {
                val loadMs = ensureEngineLocked(spec, cfg)
                // A blank system prompt is replaced with a single space before the conversation is
                // created.
                val conv = engine!!.createConversation(
                    ConversationConfig(
                        systemInstruction = Contents.of(systemPrompt.ifBlank { " " }),
                        samplerConfig = samplerOf(cfg),
                    )
                )
                // The same engineMutex is handed to the session; loadMs is 0 when the engine was
                // reused.
                Pair(GemmaChatSession(conv, engineMutex, ::tokenCountOrNull), loadMs)
            }
        }

    // ==================== 单轮测试 ====================

    data class Bench(val loadMs: Long, val inferMs: Long, val tokPerSec: Double?, val outTokens: Int?)
    /**
     * In the Bench it holds, tokPerSec and outTokens are null when the token count cannot be read.
     */
    data class TestResult(val modality: GemmaModality, val text: String, val bench: Bench)

    /**
     * 跑一轮单次测试；图片、音频均可选（都为空 = 纯文本）。
     * modality 仅作 TestResult/log 标签。
     */
    suspend fun runTest(
        spec: GemmaModelSpec,
        modality: GemmaModality,
        prompt: String,
        imageBytes: ByteArray? = null,
        audioWavBytes: ByteArray? = null,
    ): TestResult = withContext(Dispatchers.IO) {
        /**
         * Set before waiting for the mutex, so the UI shows this test as running while another
         * holder finishes.
         */
        _testing.value = spec.id
        Log.i("GemmaDbg", "runTest start: modality=$modality img=${imageBytes?.size ?: 0}B wav=${audioWavBytes?.size ?: 0}B")
        try {
            val cfg = config(spec.id)
            engineMutex.withLock {
                // Same condition as the fast path in ensureEngineLocked, so LOADING appears only
                // when a load will actually happen.
                val warmed = engine != null && engineModelId == spec.id &&
                    engineFingerprint == cfg.engineFingerprint
                _testPhase.value = if (warmed) TestPhase.INFERRING else TestPhase.LOADING
                val loadMs = ensureEngineLocked(spec, cfg)
                _testPhase.value = TestPhase.INFERRING
                val parts = mutableListOf<Content>()
                // Parts go in a fixed order: prompt text, then the optional image, then the
                // optional audio.
                parts += Content.Text(prompt)
                if (imageBytes != null) parts += Content.ImageBytes(imageBytes)
                if (audioWavBytes != null) parts += Content.AudioBytes(audioWavBytes)

                // Each test gets its own conversation and a new random seed, so no history carries
                // over between runs.
                val conv = engine!!.createConversation(ConversationConfig(samplerConfig = samplerOf(cfg)))
                val t1 = System.currentTimeMillis()
                Log.i("GemmaDbg", "runTest sendMessage ($modality)…")
                // On failure the conversation is closed before rethrowing; the finally block below
                // still clears the test state.
                val reply: Message = try { conv.sendMessage(Contents.of(parts)) }
                    catch (e: Throwable) { Log.e("GemmaDbg", "runTest sendMessage FAILED ($modality): ${e.message}", e); runCatching { conv.close() }; throw e }
                val inferMs = System.currentTimeMillis() - t1
                // Keeps only the text parts of the reply, joined with no separator.
                val text = reply.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }

                // 推理完成后、close() 之前读取引擎 token 数，用于 tok/s
                val tokens: Int? = tokenCountOrNull(conv)
                // Closed only after the token count is read, since the count comes from this
                // conversation.
                conv.close()
                Log.i("GemmaDbg", "runTest done ($modality): ${inferMs}ms len=${text.length}")
                // For example, 120 tokens in 3000 ms gives 40.0 tok/s in the Bench.
                TestResult(modality, text, buildBench(loadMs, inferMs, tokens))
            }
        } finally {
            // Runs on success, failure or cancellation, so the UI never stays stuck in a testing
            // state.
            _testing.value = null; _testPhase.value = null
        }
    }

    /**
     * 管线专用：用 Gemma 把音频纯转写为文本。
     * 不更新 UI 的 _testing/_testPhase。
     */
    suspend fun transcribeForPipeline(spec: GemmaModelSpec, audioWavBytes: ByteArray): String = withContext(Dispatchers.IO) {
        // Shares the engine and mutex with runTest, so a pipeline call waits for any test in
        // progress and may rebuild the engine for this model.
        val cfg = config(spec.id)
        engineMutex.withLock {
            ensureEngineLocked(spec, cfg)
            val conv = engine!!.createConversation(ConversationConfig(samplerConfig = samplerOf(cfg)))
            val reply = try {
                conv.sendMessage(
                    Contents.of(
                        Content.Text(PIPELINE_ASR_PROMPT),
                        Content.AudioBytes(audioWavBytes),
                    )
                )
            } catch (e: Throwable) { runCatching { conv.close() }; throw e }
            // Text parts are joined and then trimmed before being returned.
            val text = reply.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }
            conv.close()
            text.trim()
        }
    }

    // ==================== 真引擎能力自检 ====================

    /**
     * 按不同后端组合逐个独立建引擎、各做一次真推理，结果逐行回调 [onLine] 并写 logcat。
     * 每步独立捕获异常，报错本身即结果。
     */
    suspend fun selfTest(spec: GemmaModelSpec, onLine: (String) -> Unit) = withContext(Dispatchers.IO) {
        // The whole self-test holds the mutex, so no other inference or engine load can run until
        // it ends.
        engineMutex.withLock {
            // 先释放共享引擎；下面每个 probe 自建引擎→close
            engine?.close(); engine = null; engineModelId = null; engineFingerprint = null
            // Model path and cache dir are passed to every probe; each probe builds and closes its
            // own engine.
            val mp = modelFile(spec).absolutePath
            val cc = context.cacheDir.absolutePath
            fun line(s: String) { Log.i("GemmaDbg", "[selftest] $s"); onLine(s) }
            line("== Gemma 自检 ==")
            line("模型 ${spec.displayName} · ${spec.file}")
            // Sizes are whole megabytes from integer division, e.g. 3,221,225,472 bytes shows as
            // 3072MB.
            line("文件存在=${modelFile(spec).exists()} · ${modelFile(spec).length()/1024/1024}MB（期望 ${spec.sizeBytes/1024/1024}MB）")
            // 设备/系统
            line("设备 ${Build.MANUFACTURER} ${Build.MODEL} (${Build.DEVICE})")
            // SOC_MANUFACTURER and SOC_MODEL exist only from API 31; older devices show
            // Build.HARDWARE instead.
            val soc = if (Build.VERSION.SDK_INT >= 31) "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}" else Build.HARDWARE
            line("SoC $soc · ABI ${Build.SUPPORTED_ABIS.joinToString(",")}")
            line("Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) · litert-lm 0.13.1")
            // 内存：总量/可用/低内存标记/单进程上限
            runCatching {
                // Wrapped in runCatching, so the memory line is simply omitted if the service call
                // fails.
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val mi = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
                line("RAM 总 ${mi.totalMem/1048576}MB · 可用 ${mi.availMem/1048576}MB${if (mi.lowMemory) " ⚠低内存" else ""} · 单进程上限 ${am.memoryClass}MB/large ${am.largeMemoryClass}MB")
            }
            // 测试素材：程序生成的测试图 + assets 中的音频样本
            val img = runCatching { GemmaMedia.testImageJpeg() }.getOrNull()
            // A missing asset yields null, and the audio probe then reports a skip instead of
            // failing.
            val wav = runCatching { GemmaMedia.readAssetBytes(context, "edge_asr_sample.wav") }.getOrNull()
            // The probes run in this order, one after another; the shared engine was cleared
            // above, so the next normal call reloads it.
            probe(mp, cc, ::line, "⓪a 纯文本引擎(CPU) · 文本", cpu(), null, null, null) { eng ->
                chat(eng, "1+1等于几？只回答数字。")
            }
            probe(mp, cc, ::line, "⓪b 纯文本引擎(GPU) · 文本", Backend.GPU(), null, null, null) { eng ->
                chat(eng, "1+1等于几？只回答数字。")
            }
            // The audio part comes before the instruction text here, the reverse of the order used
            // in transcribeForPipeline.
            probe(mp, cc, ::line, "① 文本+音频(audio=CPU) · 音频", cpu(), null, cpu(), null) { eng ->
                if (wav == null) { "跳过：无样本" } else {
                    val c = eng.createConversation(ConversationConfig())
                    val t = now(); val r = c.sendMessage(Contents.of(
                                Content.AudioBytes(wav),
                                Content.Text("转写这段音频"),
                            ))
                    val ms = now()-t; c.close(); "音频 OK (${ms}ms): ${extractText(r).take(50)}"
                }
            }
            // Both image probes allow one image and differ only in the vision backend.
            probe(mp, cc, ::line, "② 文本+视觉(vision=CPU) · 图片", cpu(), cpu(), null, 1) { eng ->
                if (img == null) { "跳过：无图" } else {
                    val c = eng.createConversation(ConversationConfig()); val t = now()
                    val r = c.sendMessage(Contents.of(
                                Content.ImageBytes(img),
                                Content.Text("图中是什么形状、什么颜色？"),
                            ))
                    val ms = now()-t; c.close(); "图片 OK (${ms}ms): ${extractText(r).take(50)}"
                }
            }
            probe(mp, cc, ::line, "③ 文本+视觉(vision=GPU) · 图片", cpu(), Backend.GPU(), null, 1) { eng ->
                if (img == null) { "跳过：无图" } else {
                    val c = eng.createConversation(ConversationConfig()); val t = now()
                    val r = c.sendMessage(Contents.of(
                                Content.ImageBytes(img),
                                Content.Text("图中是什么形状、什么颜色？"),
                            ))
                    val ms = now()-t; c.close(); "图片 OK (${ms}ms): ${extractText(r).take(50)}"
                }
            }
            // All three components run on CPU, but only text is sent.
            probe(mp, cc, ::line, "④ 全模态引擎(CPU) · 文本", cpu(), cpu(), cpu(), 1) { eng ->
                chat(eng, "1+1等于几？只回答数字。")
            }
            line("")
            line("== 自检结束 ==")
        }
    }

    /**
     * Wall-clock milliseconds, used only for the self-test timings.
     */
    private fun now() = System.currentTimeMillis()

    /**
     * The probes always use 4 CPU threads, ignoring the per-model thread setting.
     */
    private fun cpu() = Backend.CPU(4)

    /** 探测辅助：独立建引擎做一次推理后关闭，不影响共享 engine。
     * @param build 拿到引擎→做一次真推理，返短描述；异常信息本身即结果。 */
    private fun probe(mp: String, cc: String, line: (String) -> Unit,
                      tag: String, backend: Backend, vBackend: Backend?, aBackend: Backend?,
                      images: Int?, build: (Engine) -> String) {
        // Prints a blank line and the probe tag before any result lines.
        line(""); line("▶ $tag")
        var engine: Engine? = null
        try {
            val t0 = now()
            // Fixed maxNumTokens of 4096, independent of the user's config.
            val e = Engine(EngineConfig(modelPath = mp, backend = backend,
                visionBackend = vBackend, audioBackend = aBackend, maxNumTokens = 4096,
                maxNumImages = images, cacheDir = cc)).also { it.initialize() }
            engine = e
            line("  引擎创建 OK (${now()-t0}ms)")
            // An inference failure becomes the result line, truncated to 220 characters, rather
            // than ending the self-test.
            val res = runCatching { build(e) }.getOrElse { "推理 FAIL: ${it.message?.take(220)}" }
            line("  $res")
        } catch (t: Throwable) {
            // Catches Throwable, so native load Errors are also reported as a line.
            line("  引擎创建 FAIL: ${t.message?.take(220)}")
        } finally {
            // Close is always attempted, and any error from it is swallowed so the later probes
            // still run.
            runCatching { engine?.close() }
        }
    }

    /**
     * Returns "OK (<ms>ms): " followed by the first 50 characters of the reply text.
     */
    private fun chat(e: Engine, q: String): String {
        val c = e.createConversation(ConversationConfig())  // 全部默认参数（无 sampler/prompt override）
        val t = now()
        val r = c.sendMessage(q)
        val ms = now()-t
        c.close()
        return "OK (${ms}ms): ${extractText(r).take(50)}"
    }

    /**
     * Same text extraction as runTest, joining only the Content.Text parts.
     */
    private fun extractText(m: Message): String =
        m.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }

    /** 释放常驻引擎；持锁执行，避免与推理并发。 */
    fun releaseEngine() {
        // Asynchronous: it returns at once, and the release happens after any current holder of
        // the mutex finishes.
        scope.launch { engineMutex.withLock {
            engine?.close(); engine = null; engineModelId = null; engineFingerprint = null
        } }
    }

    /**
     * Callers hold engineMutex; it does nothing when another model's engine is loaded or none is
     * loaded.
     */
    private fun releaseEngineIfMatch(id: String) {
        if (engineModelId == id) {
            engine?.close()
            engine = null; engineModelId = null; engineFingerprint = null
        }
    }

    companion object {
        private const val TAG = "GemmaManager"
        private const val PART_SUFFIX = ".part"
        private const val PREFS = "gemma_debug_cfg"
        // 管线专用 ASR prompt：纯转写
        private const val PIPELINE_ASR_PROMPT = "把下面这段语音转写成文字。只输出转写出的文字本身，不要复述本指令、不要添加任何说明；数字用阿拉伯数字。"

        /**
         * The rate is null unless the token count is positive and inferMs is above 0, e.g. 120
         * tokens over 3000 ms gives 40.0.
         */
        fun buildBench(loadMs: Long, inferMs: Long, outTokens: Int?): Bench {
            val tokPerSec = if (outTokens != null && outTokens > 0 && inferMs > 0L) outTokens * 1000.0 / inferMs else null
            return Bench(loadMs, inferMs, tokPerSec, outTokens)
        }
    }
}
