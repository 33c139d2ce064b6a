/*
 * Manages on-device speech recognition models: it downloads each model's files into a per-model
 * directory, checks them against SHA-256 sums, deletes them, and runs local recognition with
 * sherpa-onnx. Per-model download state and recognition settings are published as StateFlows keyed
 * by model id, and the settings are also saved as JSON in SharedPreferences. A download job
 * streams each missing file into a .part file, resuming with a Range request where possible, then
 * verifies it and renames it to its final name. refreshStatuses rebuilds the status map from files
 * on disk and leaves alone any model whose download job is still running. runTest loads and
 * releases a recognizer for each call, while transcribeForPipeline keeps one recognizer behind a
 * mutex and rebuilds it only when the model id or settings change.
 */
package com.elvetec.easytype.data.service

import android.content.Context
import com.elvetec.easytype.data.model.EdgeAsrConfig
import com.elvetec.easytype.data.model.EdgeAsrEngine
import com.elvetec.easytype.data.model.EdgeAsrModelSpec
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.SharedHttpClient
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineFireRedAsrModelConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.Job
import okhttp3.Request
import org.json.JSONObject

/**
 * 端侧 ASR 模型管理器（sherpa-onnx 离线识别）。
 *
 * 职责：**下载 / 校验 / 删除 / 测试** 端侧模型，向 UI 暴露状态流；并提供转写链路复用的本地推理。
 * 模型文件固定落在 `filesDir/edge-models/<id>/`。
 *
 * 下载方式：
 * - OkHttp [SharedHttpClient] + Range 断点续传到 `.part` 文件
 * - 每个文件下载完成后做 SHA256 校验，不过则删除 .part
 * - [StateFlow] 暴露每个模型的 [Status]，UI 直接订阅
 *
 * SenseVoice 模型是**多文件包**：model.int8.onnx + tokens.txt 是同一个模型的两半，
 * 必须一起下载一起校验、缺一不可，所以 [Status] 用整个模型包的单一累计进度，而不是逐文件独立进度。
 */
class EdgeAsrManager(
    private val context: Context,
    private val logger: Logger,
    private val scope: CoroutineScope,
) {

    /**
     * Lifecycle of one model as the UI sees it: refreshStatuses produces NotDownloaded, Partial or
     * Ready from files on disk, while a download job moves through Downloading and Verifying to
     * Ready or Error.
     */
    sealed interface Status {
        /** 端侧模型尚未准备，本机无 onnx 文件。 */
        data object NotDownloaded : Status

        /** 部分文件已落盘但不全，进度按已完成文件与 .part 大小累计。 */
        data class Partial(val percent: Int, val downloadedBytes: Long, val totalBytes: Long) : Status

        /** 正在下载。percent 0..100；downloadedBytes/totalBytes 是**整个模型包**累计值。 */
        data class Downloading(
            val percent: Int,
            val currentFile: String,
            val downloadedBytes: Long,
            val totalBytes: Long,
        ) : Status

        /** 某个文件下载完毕，正在做 SHA256 校验。 */
        data object Verifying : Status

        /** 模型文件齐全，可用于本地推理。 */
        data object Ready : Status

        /** 下载或校验失败，message 给 UI 直接展示。 */
        data class Error(val message: String) : Status
    }

    /**
     * 一次测试的输出。**RTF（= inferMs / audioSec）** 远小于 1 才能实时。
     *
     * @property text 识别文本。
     * @property loadMs 模型加载到 recognizer 就绪的耗时。
     * @property inferMs decode 本身耗时（不含加载）。
     * @property audioSec 输入音频时长（秒）。
     * @property rtf inferMs / audioSec；音频时长为 0 时为 0。
     * @property lang 识别结果中的语言 tag，空白时为 null。
     */
    data class TestResult(
        val text: String,
        val loadMs: Long,
        val inferMs: Long,
        val audioSec: Double,
        val rtf: Double,
        val lang: String?,
    )

    /**
     * Keyed by model id. Every write goes through update with a fresh map copy, so collectors
     * always receive a new map instead of a mutated one.
     */
    private val _statuses = MutableStateFlow<Map<String, Status>>(emptyMap())
    val statuses: StateFlow<Map<String, Status>> = _statuses

    /** 测试中标志：runTest 跑起来时设为模型 id，结束清空——给 UI 显示"测试中…"用。 */
    private val _testing = MutableStateFlow<String?>(null)
    val testing: StateFlow<String?> = _testing

    /** 正在下载的 Job 引用，供 [cancelDownload] 取消。 */
    private val downloadJobs = mutableMapOf<String, Job>()

    // ────────────────────────────────────────────────────────────────────────
    // 每个模型的识别参数，以 JSON 形式独立持久化在 "edge_asr_config" prefs 中，按模型 id 存取。
    // ────────────────────────────────────────────────────────────────────────

    private val cfgPrefs = context.getSharedPreferences("edge_asr_config", Context.MODE_PRIVATE)

    /**
     * Filled in once by init and then changed only by setConfig; transcribeForPipeline reads it
     * through config(spec) to decide whether its cached recognizer is still valid.
     */
    private val _configs = MutableStateFlow<Map<String, EdgeAsrConfig>>(emptyMap())

    /** UI 订阅用：每个模型当前的 [EdgeAsrConfig]；无存档或存档无法解析时用 [EdgeAsrConfig] 默认构造。 */
    val configs: StateFlow<Map<String, EdgeAsrConfig>> = _configs

    /**
     * This block must stay below cfgPrefs, because loadConfig reads that property and Kotlin runs
     * property initializers and init blocks in declaration order.
     */
    init {
        // 冷启动时扫一遍本地文件，发现已下载好的模型。
        refreshStatuses()
        // 同时把每个模型的 config 一次性加载进 StateFlow。
        _configs.value = EdgeAsrModels.all.associate { it.id to loadConfig(it.id) }
    }

    /**
     * Falls back to default settings for an id that is missing from the map, so callers always get
     * a usable config.
     */
    fun config(spec: EdgeAsrModelSpec): EdgeAsrConfig = _configs.value[spec.id] ?: EdgeAsrConfig()

    /**
     * The in-memory map is updated first, so subscribers see the change at once, while the prefs
     * write from apply() is asynchronous. The next transcribeForPipeline call builds its cache key
     * from this config, so changing settings makes it rebuild the recognizer.
     */
    fun setConfig(spec: EdgeAsrModelSpec, cfg: EdgeAsrConfig) {
        _configs.value = _configs.value + (spec.id to cfg)
        cfgPrefs.edit().putString(spec.id, JSONObject().apply {
            put("numThreads", cfg.numThreads)
            put("language", cfg.language)
            put("useItn", cfg.useItn)
        }.toString()).apply()
    }

    /**
     * Settings are passed by position in the order numThreads, language, useItn. A missing key
     * falls back to 2, "auto" or true, and text that fails to parse as JSON falls back to
     * EdgeAsrConfig().
     */
    private fun loadConfig(id: String): EdgeAsrConfig {
        val raw = cfgPrefs.getString(id, null) ?: return EdgeAsrConfig()
        return runCatching {
            val obj = JSONObject(raw)
            EdgeAsrConfig(
                obj.optInt("numThreads", 2),
                obj.optString("language", "auto"),
                obj.optBoolean("useItn", true),
            )
        }.getOrElse { EdgeAsrConfig() }
    }

    /** 每个模型的存储目录：filesDir/edge-models/<id>/。 */
    private fun modelDir(spec: EdgeAsrModelSpec): File =
        File(File(context.filesDir, "edge-models"), spec.id)

    /**
     * The copy-then-put inside update makes each change atomic, even when progress callbacks from
     * several download jobs arrive at the same time.
     */
    private fun setStatus(id: String, status: Status) {
        _statuses.update { it.toMutableMap().apply { put(id, status) } }
    }

    /**
     * 扫本地 [modelDir]，对每个 (spec, spec.files) 算就绪度，写入 statuses。
     *
     * 判定（只看文件存在与大小，不算 sha256）：
     * - 全部最终文件存在且大小与声明一致 → Ready
     * - 否则已完成文件 + `.part` 累计字节 > 0 → Partial
     * - 否则 → NotDownloaded
     *
     * 正在下载 / 校验中的模型保持原状态不变。
     */
    fun refreshStatuses() {
        // 下载中 / 校验中的模型由下载协程维护状态，这里不覆盖。
        _statuses.update { now -> EdgeAsrModels.all.associate { spec ->
            val existing = now[spec.id]
            // Download jobs own these two states. Recomputing from disk here would overwrite live
            // progress with Partial.
            if (existing is Status.Downloading || existing is Status.Verifying) {
                spec.id to existing
            } else {
                val dir = modelDir(spec)
                var allReadyFiles = true
                var sumFinal = 0L
                for (f in spec.files) {
                    val final = File(dir, f.name)
                    val part = File(dir, f.name + PART_SUFFIX)
                    // 最终文件存在且大小一致即视为就位；任意一个不就位 → allReadyFiles=false。
                    if (final.exists() && final.length() == f.sizeBytes) {
                        // A file counts as complete from its size alone. A final file of the wrong
                        // size falls through to the .part branch and is not itself counted.
                        sumFinal += f.sizeBytes
                    } else {
                        allReadyFiles = false
                        // .part 已下载的部分也计入进度（不超过文件声明大小）。
                        if (part.exists()) sumFinal += minOf(part.length(), f.sizeBytes)
                    }
                }
                spec.id to when {
                    allReadyFiles -> Status.Ready
                    sumFinal > 0L -> {
                        // 与下载时 onProgress 的累计口径一致。
                        val pct = (sumFinal * 100 / spec.totalBytes).toInt().coerceIn(0, 99)
                        Status.Partial(pct, sumFinal, spec.totalBytes)
                    }
                    else -> Status.NotDownloaded
                }
            }
        } }
    }

    /** 是否已就绪；UI/转写侧用它判断本地识别可用。 */
    fun isReady(spec: EdgeAsrModelSpec): Boolean = statuses.value[spec.id] is Status.Ready

    /** 在后台下载 [spec] 的全部文件，断点续传 + 逐文件顺序校验。已在下中不重复启动。 */
    fun download(spec: EdgeAsrModelSpec) {
        val existing = downloadJobs[spec.id]
        // Only a job that is still running blocks a new start. A job that finished or was
        // cancelled is kept in existing so the new job can join it first.
        if (existing?.isActive == true) return
        downloadJobs[spec.id] = scope.launch(Dispatchers.IO) {
            // A cancelled earlier job may still be inside a read; wait until it has fully finished.
            existing?.join()
            try {
                val dir = modelDir(spec)
                dir.mkdirs()
                // 已就位的文件字节计入起点，percent 跨文件累计，避免每个文件切换都归零。
                val totalBytes = spec.totalBytes
                // This starts from the bytes of files that are already complete, so the percentage
                // keeps growing across files instead of resetting for each one.
                var alreadyDone = 0L
                for (f in spec.files) {
                    val final = File(dir, f.name)
                    if (final.exists() && final.length() == f.sizeBytes) {
                        alreadyDone += f.sizeBytes
                        continue
                    }
                    val part = File(dir, f.name + PART_SUFFIX)

                    // 单文件 Range 续传下载到 .part，然后 SHA256 校验；校验失败删 part。
                    downloadFileResumable(
                        url = f.url,
                        part = part,
                        expectedSize = f.sizeBytes,
                    ) { current ->
                        val cumulative = alreadyDone + current
                        // Worked example: 200 bytes already done, 50 bytes into the current file,
                        // total 300 gives 250 * 100 / 300 = 83%.
                        val pct = (cumulative * 100 / totalBytes).toInt().coerceIn(0, 100)
                        setStatus(spec.id, Status.Downloading(pct, f.name, cumulative, totalBytes))
                    }
                    // 文件之间也检查一次取消。
                    ensureActive()

                    // Verifying replaces the per-byte Downloading status until the hash is done.
                    // On a match, the loop renames the .part and moves on to the next file.
                    setStatus(spec.id, Status.Verifying)
                    val actual = sha256Of(part)
                    // The comparison ignores case because sha256Of returns lowercase hex. On a
                    // mismatch, only the bad .part is removed; files already renamed stay, and the
                    // remaining files are not attempted.
                    if (!actual.equals(f.sha256, ignoreCase = true)) {
                        logger.error(TAG, "${spec.id}/${f.name} SHA256 不匹配 expected=${f.sha256} actual=$actual")
                        part.delete()
                        setStatus(spec.id, Status.Error("文件校验失败：${f.name}"))
                        return@launch
                    }
                    part.renameTo(final)
                    alreadyDone += f.sizeBytes
                }

                logger.info(TAG, "${spec.id} 下载完成（$totalBytes bytes）")
                setStatus(spec.id, Status.Ready)
            } catch (e: CancellationException) {
                // 用户取消：.part 保留以便续传，按磁盘现状重扫状态，不算错误
                logger.info(TAG, "${spec.id} 下载已取消")
                // refreshStatuses leaves Downloading and Verifying untouched, so the status has to
                // be moved off them first. Otherwise the rescan would keep the cancelled job's
                // last progress.
                setStatus(spec.id, Status.NotDownloaded)  // 不再是下载中，refreshStatuses 才会按磁盘重算
                refreshStatuses()
                // Rethrown so the coroutine finishes as cancelled rather than completing normally.
                throw e
            } catch (e: Exception) {
                // This catches HTTP failures from error(), I/O errors and a missing body, and
                // shows the exception's message, or a generic one if it has none.
                logger.error(TAG, "${spec.id} 下载失败: ${e.message}")
                setStatus(spec.id, Status.Error(e.message ?: "下载失败"))
            }
        }
    }

    /** 取消进行中的下载。Job.cancel → 协程跨文件循环和 read 循环都会感知，.part 留工作区。 */
    fun cancelDownload(spec: EdgeAsrModelSpec) {
        // Cancellation is cooperative. The job notices it at the ensureActive check before each
        // read and between files, so a blocking read in progress finishes first.
        downloadJobs[spec.id]?.cancel()
    }

    /** 删除该模型本地目录，重新评估状态（无论之前是不是 Ready，统一重扫）。 */
    fun delete(spec: EdgeAsrModelSpec) {
        cancelDownload(spec)
        scope.launch(Dispatchers.IO) {
            // This runs on IO after the cancel request. The directory removal takes .part files
            // and final files together, and the rescan then reports the model as NotDownloaded.
            modelDir(spec).deleteRecursively()
            refreshStatuses()
            logger.info(TAG, "${spec.id} 已删除")
        }
    }

    /**
     * 单文件 Range 续传下载，进度回调只报本文件累计字节。[part] 是 final 文件名 + [PART_SUFFIX]。
     * 期望大小 [expectedSize] 用来定义续传边界。
     */
    private suspend fun downloadFileResumable(
        url: String,
        part: File,
        expectedSize: Long,
        onProgress: (Long) -> Unit,
    ) {
        // The existing .part length is where the download resumes. A .part longer than expected is
        // treated as unusable and restarted from zero.
        var resumeFrom = if (part.exists()) part.length() else 0L
        if (resumeFrom > expectedSize) {
            // .part 比声明大小还大，整个重下。
            part.delete()
            resumeFrom = 0L
        }
        // A full-size .part skips the network entirely. The caller still hashes it, so a corrupt
        // complete .part ends up as Error, not Ready.
        if (resumeFrom == expectedSize) {
            // .part 已经就是完整大小；caller 紧跟 SHA256 校验，直接 return。
            onProgress(resumeFrom)
            return
        }

        val request = Request.Builder()
            .url(url)
            .get()
            .apply { if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-") }
            .build()

        // execute() blocks, which is why callers run this on Dispatchers.IO.
        SharedHttpClient.instance.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("HTTP ${response.code}")
            // 只有服务端返回 206 才追加写，否则从头覆盖。
            val resuming = resumeFrom > 0 && response.code == 206
            val baseline = if (resuming) resumeFrom else 0L
            val body = response.body ?: error("空响应体")
            body.byteStream().use { input ->
                FileOutputStream(part, resuming).use { output ->
                    val buffer = ByteArray(128 * 1024)
                    var downloaded = baseline
                    // Reporting the baseline before the first read makes a resumed download show
                    // its earlier progress straight away.
                    onProgress(downloaded)
                    while (true) {
                        // 协程取消检查点：每次 read 前看一眼，cancel 时尽快抛 CancellationException。
                        coroutineContext.ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        downloaded += n
                        onProgress(downloaded)
                    }
                }
            }
        }
    }

    /** 流式计算文件的 SHA256，返回小写十六进制串。 */
    private fun sha256Of(file: File): String {
        // The file is read in 128 KiB chunks so large model files are never loaded whole into
        // memory.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(128 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters in total.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 测试：把 16k mono PCM 直接喂 OfflineRecognizer，一次性识别整段返回，不做分段。
    //
    // 加载/识别同时持有原生 ONNX 资源：本次测试完成后立即 release，避免长期占内存。
    // ────────────────────────────────────────────────────────────────────────

    /**
     * 用 [samples]（[SAMPLE_RATE] Hz 单声道浮点 PCM）跑一次完整的加载 + 识别，返回耗时与结果。
     * 模型未就绪时抛 [IllegalArgumentException]。
     */
    suspend fun runTest(
        spec: EdgeAsrModelSpec,
        samples: FloatArray,
    ): TestResult = withContext(Dispatchers.IO) {
        // This check runs against the cached status map and does not look at the disk, and it
        // happens before the testing flag is set.
        require(isReady(spec)) { "模型未就绪" }
        _testing.value = spec.id
        // The recognizer holds native memory, so it is declared outside try so that finally can
        // release it even when loading or decoding throws.
        var rec: OfflineRecognizer? = null
        try {
            val modelDir = modelDir(spec).absolutePath
            val loadStart = System.currentTimeMillis()
            rec = OfflineRecognizer(config = buildConfig(spec, modelDir))
            val loadMs = System.currentTimeMillis() - loadStart

            val inferStart = System.currentTimeMillis()
            val stream = rec.createStream()
            stream.acceptWaveform(samples, sampleRate = SAMPLE_RATE)
            rec.decode(stream)
            val result = rec.getResult(stream)
            val inferMs = System.currentTimeMillis() - inferStart
            stream.release()

            // Worked example: 32000 samples at 16000 Hz is 2.0 s of audio, and an inferMs of 500
            // gives an RTF of 0.25.
            val audioSec = samples.size.toDouble() / SAMPLE_RATE
            val rtf = if (audioSec > 0) (inferMs / 1000.0) / audioSec else 0.0
            logger.info(TAG, "${spec.id} 测试 load=${loadMs}ms infer=${inferMs}ms rtf=${"%.3f".format(rtf)} text=${result.text}")

            TestResult(
                text = result.text,
                loadMs = loadMs,
                inferMs = inferMs,
                audioSec = audioSec,
                rtf = rtf,
                lang = result.lang.takeIf { it.isNotBlank() },
            )
        } finally {
            rec?.release()
            _testing.value = null
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // 转写链路复用路径：同一份 [OfflineRecognizer] 实例跨多次调用复用，摊薄加载成本。
    // 模型/配置切换时 [transcribeForPipeline] 内部自动重建。
    // ────────────────────────────────────────────────────────────────────────

    private val inferenceMutex = kotlinx.coroutines.sync.Mutex()
    /**
     * Both the key and the recognizer below are read and written only while inferenceMutex is
     * held.
     */
    private var inferenceKey: String? = null   // "<modelId>|<config>"，变化时重建
    private var inferenceRec: OfflineRecognizer? = null

    /**
     * 返回 [samples] 对应的解码文本。
     *
     * 状态机：
     * - 空输入 → 直接返回空串
     * - 模型/配置切换 → 释放旧 recognizer；模型未就绪则抛 [IllegalStateException]，否则重新加载
     * - 配置不变 → 复用同一 [OfflineRecognizer] 实例
     *
     * **不**做切片/流式——传进来的 [samples] 整段一次识别。
     *
     * @param samples mono [-1, 1] float PCM。
     * @param sampleRate [samples] 的采样率（Hz）。
     */
    suspend fun transcribeForPipeline(
        spec: EdgeAsrModelSpec,
        samples: FloatArray,
        sampleRate: Int,
    ): String {
        // Empty input returns before taking the lock, so it never loads a model.
        if (samples.isEmpty()) return ""
        inferenceMutex.withLock {
            val wantKey = "${spec.id}|${config(spec)}"
            if (inferenceKey != wantKey) {
                // 模型/参数切换 → 释放旧的，重建。
                inferenceRec?.release()
                inferenceRec = null
                inferenceKey = null
                // The old recognizer is already released and the key cleared before this check. If
                // the model is not ready, the call throws and the next call tries to load again.
                check(isReady(spec)) { "端侧模型「${spec.displayName}」未下载" }
                val loadStart = System.currentTimeMillis()
                inferenceRec = OfflineRecognizer(config = buildConfig(spec, modelDir(spec).absolutePath))
                inferenceKey = wantKey
                logger.info(TAG, "${spec.id} 推理模型已加载（${System.currentTimeMillis() - loadStart}ms，" +
                    "session 内复用，不再重载）")
            }

            // The sample rate passed in goes to acceptWaveform, while the feature config stays at
            // SAMPLE_RATE.
            val rec = inferenceRec ?: error("recognizer 未就绪")
            val t = System.currentTimeMillis()
            val stream = rec.createStream()
            stream.acceptWaveform(samples, sampleRate = sampleRate)
            rec.decode(stream)
            val text = rec.getResult(stream).text
            stream.release()
            val ms = System.currentTimeMillis() - t
            // A sample rate of zero or less gives 0 seconds and an RTF of 0, instead of dividing
            // by zero.
            val audioSec = if (sampleRate > 0) samples.size.toDouble() / sampleRate else 0.0
            val rtf = if (audioSec > 0) (ms / 1000.0) / audioSec else 0.0
            logger.info(TAG, "${spec.id} 切片推理 音频=${"%.1f".format(audioSec)}s 耗时=${ms}ms RTF=${"%.3f".format(rtf)}${if (rtf > 1.0) " ⚠超实时" else ""}")
            return text
        }
    }

    /** 释放当前缓存的推理模型。 */
    fun releaseInference() {
        // Launched so that callers do not need to suspend. It takes the mutex, so it waits for any
        // transcription in progress before releasing the recognizer.
        scope.launch {
            inferenceMutex.withLock {
                inferenceRec?.release()
                inferenceRec = null
                inferenceKey = null
            }
        }
    }

    // ────────────────────────────────────────────────────────────────────────
    // sherpa-onnx recognizer 配置构建：按引擎选择对应的模型子配置，其余字段走默认。
    // ────────────────────────────────────────────────────────────────────────

    private fun buildConfig(spec: EdgeAsrModelSpec, modelDir: String): OfflineRecognizerConfig {
        // model / tokens / encoder / decoder 的绝对路径都从 modelDir 拼接。
        val cfg = config(spec)
        // Each engine expects fixed file names in the model directory: SenseVoice uses
        // model.int8.onnx, and FireRedAsr uses separate encoder and decoder files. Only SenseVoice
        // receives the language and ITN settings, while both use tokens.txt and numThreads.
        val model = when (spec.engine) {
            EdgeAsrEngine.SENSE_VOICE -> OfflineModelConfig(
                senseVoice = OfflineSenseVoiceModelConfig(
                    model = "$modelDir/model.int8.onnx",
                    language = cfg.language,
                    useInverseTextNormalization = cfg.useItn,
                ),
                tokens = "$modelDir/tokens.txt",
                numThreads = cfg.numThreads,
                provider = "cpu",
            )
            EdgeAsrEngine.FIRE_RED_ASR -> OfflineModelConfig(
                fireRedAsr = OfflineFireRedAsrModelConfig(
                    encoder = "$modelDir/encoder.int8.onnx",
                    decoder = "$modelDir/decoder.int8.onnx",
                ),
                tokens = "$modelDir/tokens.txt",
                numThreads = cfg.numThreads,
                provider = "cpu",
            )
        }
        // Features are always 80-dimensional at SAMPLE_RATE, whichever engine is chosen.
        return OfflineRecognizerConfig(
            featConfig = FeatureConfig(
                sampleRate = SAMPLE_RATE,
                featureDim = 80,
            ),
            modelConfig = model,
        )
    }

    companion object {
        private const val TAG = "EdgeAsrManager"
        /**
         * This suffix is shared by the download, the resume and the refreshStatuses scan, so all
         * three must agree on it.
         */
        private const val PART_SUFFIX = ".part"
        /** 模型输入采样率（Hz）。 */
        const val SAMPLE_RATE = 16_000
    }
}
