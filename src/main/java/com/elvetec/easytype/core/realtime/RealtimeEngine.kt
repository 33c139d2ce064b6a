/*
 * Runs a realtime dictation session by packing incoming 16-bit PCM samples into little-endian
 * bytes and handing them to TranscriptCore, which drives a live streaming recognizer plus a batch
 * SegmentTranscriber that transcribes byte ranges. Each CoreSnapshot the core publishes is
 * mirrored into Compose state: partial text, byte positions, the white pool and a segment list,
 * with correction notes appended as extra segments. At the end, finishUp joins prior text with the
 * new raw text and optionally polishes it through PostProcessor. Corrections and glossary terms
 * feed both the ASR prompt and the polish input. begin clears the session state before starting
 * the core, and every step writes to one debug trace that is returned with each finish result.
 */
package com.elvetec.easytype.core.realtime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elvetec.easytype.core.engine.CoreConfig
import com.elvetec.easytype.core.engine.CoreSnapshot
import com.elvetec.easytype.core.engine.LiveAsr
import com.elvetec.easytype.core.engine.Producer
import com.elvetec.easytype.core.engine.Range
import com.elvetec.easytype.core.engine.RangeState
import com.elvetec.easytype.core.engine.SegmentJob
import com.elvetec.easytype.core.engine.SegmentTranscriber
import com.elvetec.easytype.core.engine.TranscriptCore
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.service.PostProcessor
import com.elvetec.easytype.data.service.realtime.RtBatchClient
import com.elvetec.easytype.data.service.realtime.RtLiveAsrClient
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/**
 * 实时模式引擎：编排交给 [TranscriptCore]，本类只负责：
 *  1. 把 16bit 小端 PCM 转成字节喂给核心；
 *  2. 把核心的 [CoreSnapshot] 镜像成 UI 需要的状态（partial/liveByte/段列表…）；
 *  3. 完稿收口（快速/润色 + 前文拼接）与纠正指令。
 */
class RealtimeEngine(private val settings: AppSettings, private val db: AppDatabase, private val logger: Logger) {

    private val liveModel = "paraformer-realtime-v2"
    private val sampleRate = 16000
    /**
     * Bytes per second of audio: 16000 samples times 2 bytes each gives 32000.
     */
    val bps: Int = sampleRate * 2

    /**
     * A getter, so it is read on every access and a key changed in settings is used by the next
     * live client created.
     */
    private val batchKey: String get() = settings.dashscopeApiKey

    // ---- 合并视图 + 对外状态（镜像核心） ----
    var partial by mutableStateOf(""); private set
    var liveByte by mutableStateOf(0); private set      // = 快照 writeByte
    /**
     * Set to the same snapshot emitByte as poolEnd; correction notes use it as both their start
     * and end byte.
     */
    var segStart by mutableStateOf(0); private set
    var poolEnd by mutableStateOf(0); private set        // = 快照 emitByte

    /**
     * Rebuilt wholesale, with the core's ranges first and correction-note segments after them.
     */
    val segments = mutableStateListOf<RtSeg>()
    val whitePoolText = mutableStateListOf<String>()

    var statusNote by mutableStateOf<String?>(null); private set

    /** 前文文本；begin() 时清空。 */
    var priorText by mutableStateOf("")

    /**
     * Called while building each batch ASR prompt, and only when OCR injection is enabled; a null
     * or blank result adds nothing.
     */
    var ocrSupplier: () -> String? = { null }

    // ---- 内部：纠正指令 ----
    private val corrections = mutableListOf<String>()
    private val noteSegs = mutableListOf<RtSeg>()   // 纠正指令「段」，状态恒 BATCH、locked

    private val scope = MainScope()
    // 16bit 小端 PCM 字节缓冲
    private val buffer = ByteArrayAudioBuffer()
    /**
     * A synchronized list, so appends from listener callbacks and the IO-dispatched polish step
     * are serialized; buildDebugInfo copies it before joining.
     */
    private val debugEvents = java.util.Collections.synchronizedList(mutableListOf<String>())
    /**
     * Only the sample rate and batchRetryMax are set here; gapBytes and the other CoreConfig
     * fields keep the values CoreConfig gives them.
     */
    private val cfg = CoreConfig(
        sampleRate = sampleRate,
        batchRetryMax = 2,
    )

    /**
     * Each call builds a fresh LiveAsr wrapping a new RtLiveAsrClient; every listener event is
     * logged to the trace and then forwarded unchanged to the core's listener.
     */
    private val liveFactory: () -> LiveAsr = {
        object : LiveAsr {
            private val client = RtLiveAsrClient(batchKey, liveModel, sampleRate)
            override fun start(listener: LiveAsr.Listener) {
                // The request JSON passes through sanitizeJsonString before it is logged.
                addDebug("## Realtime Live ASR WebSocket\n" +
                        "url: wss://dashscope.aliyuncs.com/api-ws/v1/inference/\n" +
                        "model: $liveModel\n" +
                        "requestJson:\n${RecordingDebugLog.sanitizeJsonString(client.debugRunTaskJson())}")
                client.start(object : RtLiveAsrClient.Listener {
                    override fun onReady() = listener.onReady()
                    override fun onPartial(text: String) {
                        addDebug("live.partial textChars=${text.length}\n$text")
                        listener.onPartial(text)
                    }
                    override fun onFinalSentence(text: String, beginMs: Int, endMs: Int) {
                        addDebug("live.finalSentence beginMs=$beginMs endMs=$endMs textChars=${text.length}\n$text")
                        listener.onFinalSentence(text, beginMs, endMs)
                    }
                    override fun onClosed() {
                        addDebug("live.closed")
                        listener.onClosed()
                    }
                    override fun onError(message: String) {
                        addDebug("live.error $message")
                        listener.onError(message)
                    }
                })
            }
            /**
             * Audio is forwarded without logging, unlike the other calls.
             */
            override fun sendAudio(bytes: ByteArray, len: Int) = client.sendAudio(bytes, len)
            /**
             * finish logs the finish-task JSON and calls stop, while cancel calls the client's
             * cancel, so the two end the stream through different client methods.
             */
            override fun finish() {
                addDebug("## Realtime Live ASR Finish\nrequestJson:\n${RecordingDebugLog.sanitizeJsonString(client.debugFinishTaskJson())}")
                client.stop()
            }
            override fun cancel() {
                addDebug("live.cancel")
                client.cancel()
            }
        }
    }

    /**
     * This is the batch path, which the core calls with a range's PCM bytes. The prompt and the
     * model are resolved afresh on every call, so corrections added mid-session reach later
     * segments.
     */
    private val transcriber = object : SegmentTranscriber {
        override suspend fun transcribe(job: SegmentJob, pcm: ByteArray): String {
            // Empty audio returns an empty transcript without building a client.
            if (pcm.isEmpty()) return ""
            val asrPrompt = buildAsrSystemPrompt()
            val fast = settings.resolveModel(ModelCapability.ASR)
            // The resolved model's own key is used only when it is non-blank; otherwise the shared
            // settings key is used. With no resolved ASR model, the model id falls back to the
            // fixed default.
            val asrKey = fast?.apiKey?.takeIf { it.isNotBlank() } ?: settings.dashscopeApiKey
            val client = RtBatchClient(asrKey, fast?.modelId ?: "qwen3-asr-flash")
            // The prompt is null when buildAsrSystemPrompt finds no parts.
            val r = client.transcribeWithDebug(pcm, sampleRate, asrPrompt)
            addDebug("## Realtime Batch ASR Request/Response\n${r.debugInfo}")
            return r.text
        }
    }

    /**
     * Every snapshot the core publishes is mirrored through applySnapshot.
     */
    private val core = TranscriptCore(
        scope, cfg, liveFactory, transcriber, buffer,
        log = { msg -> logger.info("RealtimeCore", msg) },
        debugSink = { msg -> addDebug("core: $msg") },
    ).also { it.onSnapshot = { s -> applySnapshot(s) } }

    fun begin() {
        // Clears buffered audio, the trace, corrections, note segments, cached raw text and
        // priorText before starting the core, so state from the previous session does not carry
        // over.
        buffer.reset()
        debugEvents.clear()
        addDebug("## Realtime Trace\n" +
                "beginAt: ${RecordingDebugLog.now()}\n" +
                "sampleRate: $sampleRate\n" +
                "bps: $bps\n" +
                "liveModel: $liveModel\n" +
                "batchKeyConfigured: ${batchKey.isNotBlank()}")
        corrections.clear(); noteSegs.clear(); lastRaw = ""; priorText = ""
        core.begin()
    }

    /**
     * Only the first len samples are converted. For example, sample 0x1234 becomes bytes 0x34,
     * 0x12, and sample -2 (0xFFFE) becomes 0xFE, 0xFF, because masking keeps the two's-complement
     * bits.
     */
    fun feed(pcmShorts: ShortArray, len: Int) {
        // 16bit 小端 PCM → 字节
        val bytes = ByteArray(len * 2)
        var k = 0
        for (i in 0 until len) {
            val s = pcmShorts[i].toInt()
            bytes[k++] = (s and 0xFF).toByte()
            bytes[k++] = ((s shr 8) and 0xFF).toByte()
        }
        core.feed(bytes, bytes.size)
    }

    /** 实时模式的切片不逐片转写：直接标记完成并清掉旧错误；数据库出错不外抛。 */
    suspend fun flushSlice(slice: Slice) {
        runCatching { db.sliceDao().update(slice.copy(status = SliceStatus.COMPLETED, error = "")) }
    }

    /**
     * pause and resume only delegate to the core; no local state changes.
     */
    fun pause() = core.pause()
    fun resume() = core.resume()

    /**
     * Volatile, so a read in rawText sees the latest value written by finishUp or cancel.
     */
    @Volatile
    private var lastRaw = ""

    /**
     * 收口完稿。`quick=true`：直接返回拼接后的原文，不润色。
     * `quick=false`：再过一遍后处理润色（带纠正指令与 [contextResult]）。
     * [priorText] 非空时拼在本批原文之前。
     */
    suspend fun finishUp(quick: Boolean, contextResult: com.elvetec.easytype.data.service.context.ContextResult? = null, priorText: String = ""): RealtimeFinishResult {
        // The priorText parameter shadows the priorText property, so only the argument is used in
        // this method.
        val result = core.finishUp(quick)
        // Example: priorText "A" and newRaw "B" give "A\nB"; a blank priorText gives "B"; a blank
        // newRaw gives "A".
        val newRaw = result.rawText
        // 前文 + 本批原文
        val combinedRaw = if (priorText.isBlank()) newRaw
                         else if (newRaw.isBlank()) priorText
                         else priorText + "\n" + newRaw
        // Cached before any early return, so rawText can reuse it even when the result is empty.
        lastRaw = combinedRaw
        // When both parts are empty, the texts come back empty and no polish call is made.
        if (combinedRaw.isEmpty()) return RealtimeFinishResult("", "", "", buildDebugInfo())
        // Quick mode returns the combined raw text as both full text and raw text, with only the
        // new batch as the added text.
        if (quick) {
            addDebug("## Realtime Finish\nquick: true\nrawCombinedChars: ${combinedRaw.length}\nnewRawChars: ${newRaw.length}\nrangeCount: ${result.ranges.size}\n${formatRanges(result.ranges)}")
            return RealtimeFinishResult(combinedRaw, newRaw, combinedRaw, buildDebugInfo())
        }
        statusNote = "润色中…"
        val fullText = polish(combinedRaw, contextResult)                                  // 精修：前文 + 本批
        // Without prior text, the full polish already covers only the new batch, so a second model
        // call is skipped.
        val newAdded = if (priorText.isBlank()) fullText else polish(newRaw, contextResult)  // 有前文时单独精修本批
        addDebug("## Realtime Finish\n" +
                "quick: false\n" +
                "rawCombinedChars: ${combinedRaw.length}\n" +
                "newRawChars: ${newRaw.length}\n" +
                "fullTextChars: ${fullText.length}\n" +
                "newAddedTextChars: ${newAdded.length}\n" +
                "rangeCount: ${result.ranges.size}\n" +
                formatRanges(result.ranges))
        // 成稿为空时回退到原文
        return RealtimeFinishResult(fullText.ifBlank { combinedRaw }, newAdded.ifBlank { newRaw }, combinedRaw, buildDebugInfo())
    }

    private suspend fun polish(input: String, contextResult: com.elvetec.easytype.data.service.context.ContextResult?): String {
        if (input.isBlank()) return ""
        // A glossary load failure degrades to an empty list instead of aborting the polish.
        val glossary = try { db.glossaryDao().getAllSync(settings.currentUserId).map { it.content } } catch (_: Throwable) { emptyList<String>() }
        val corr = corrections.toList()
        val prompt = if (corr.isEmpty()) input
            else input + "\n\n（纠正指令，请在润色时据此纠正相关词，勿把本段当正文输出）：\n" + corr.joinToString("\n")
        // The model call runs on the IO dispatcher; any throwable is logged and the unpolished
        // input is returned instead.
        return withContext(Dispatchers.IO) {
            try {
                val r = PostProcessor(settings, db, logger).processWithModel(prompt, glossary, contextResult)
                addDebug("## Realtime Polish\ninputChars: ${input.length}\npolishInputChars: ${prompt.length}\n${r.debugInfo}")
                r.cleanedText
            } catch (t: Throwable) {
                addDebug("## Realtime Polish\ninputChars: ${input.length}\npolishInputChars: ${prompt.length}\nerror: ${t.javaClass.simpleName}: ${t.message}")
                input
            }
        }
    }

    /** 拉取完整 raw 文本：优先 [finishUp] 缓存；否则从引擎快照重建。 */
    fun rawText(): String {
        // After begin or cancel the cache is empty, so the text is rebuilt from the current
        // snapshot. Only committed, non-blank ranges are kept, in snapshot order, joined by
        // newlines and trimmed.
        if (lastRaw.isNotBlank()) return lastRaw
        return core.snapshot().ranges
            .filter { it.state == RangeState.COMMITTED && it.text.isNotBlank() }
            .joinToString("\n") { it.text }.trim()
    }

    /**
     * Resets the core, the buffer and the cached raw text, but leaves corrections, note segments
     * and the trace until the next begin.
     */
    fun cancel() {
        core.cancel()
        buffer.reset()
        lastRaw = ""
    }

    /** 追加纠正指令：作为 locked 段展示，并注入 ASR 提示词与润色输入。 */
    fun addCorrectionNote(text: String) {
        // Text that is blank after trimming is ignored.
        val t = text.trim(); if (t.isEmpty()) return
        // Each note becomes a zero-length segment at the current segStart, with ids running -1,
        // -2, … by note count.
        corrections.add(t)
        // id 取负序号，与 range.id 分开
        val seg = RtSeg(id = -(noteSegs.size + 1), text = t, startByte = segStart, endByte = segStart,
            state = RtSegState.BATCH, isNote = true)
        // Rebuilds the list at once from a fresh core snapshot instead of waiting for the next
        // published one.
        noteSegs.add(seg); rebuildSegments(core.snapshot())
    }

    private fun applySnapshot(s: CoreSnapshot) {
        partial = s.partial
        liveByte = s.writeByte
        segStart = s.emitByte
        poolEnd = s.emitByte
        statusNote = s.statusNote
        // Signature of range ids, states and text lengths, plus the white pool and note count. An
        // unchanged signature skips refilling the observable lists, while the scalar fields above
        // are still updated.
        val sig = s.ranges.joinToString(",") { "${it.id}:${it.state}:${it.text.length}" } + "|" + s.whitePool.joinToString(",") + "|n${noteSegs.size}"
        if (sig == lastListSig) return
        lastListSig = sig
        whitePoolText.clear(); for (x in s.whitePool) whitePoolText.add(x)
        rebuildSegments(s)
    }

    /**
     * Clearing first and then appending keeps range segments ahead of note segments.
     */
    private fun rebuildSegments(s: CoreSnapshot) {
        segments.clear()
        for (r in s.ranges) segments.add(toRtSeg(r))
        for (n in noteSegs) segments.add(n)
    }

    private fun toRtSeg(r: Range): RtSeg {
        // Pending and transcribing both show as PENDING; committed ranges show as REALTIME when
        // produced live and as BATCH otherwise.
        val st = when (r.state) {
            RangeState.PENDING, RangeState.TRANSCRIBING -> RtSegState.PENDING
            RangeState.COMMITTED -> if (r.producer == Producer.LIVE) RtSegState.REALTIME else RtSegState.BATCH
            RangeState.FAILED -> RtSegState.FAILED
        }
        // Clamped so an inverted range reports zero instead of a negative size.
        val selectedBytes = (r.endByte - r.startByte).coerceAtLeast(0)
        val speechBytes = r.speechSlices.sumOf { it.end - it.start }
        // Upload size counts the speech slices plus one gap between each pair of neighbours. For
        // example, slices 0–3200 and 6400–9600 give 6400 speech bytes plus one gapBytes.
        val uploadedBytes = speechBytes + (cfg.gapBytes * (r.speechSlices.size - 1).coerceAtLeast(0))
        // A range with no speech slices reports its whole selected span as its upload size.
        return RtSeg(
            id = r.id,
            text = r.text,
            startByte = r.startByte,
            endByte = r.endByte,
            state = st,
            slices = r.speechSlices.map { it.start to it.end },
            theoryBytes = selectedBytes,
            uploadBytes = if (r.speechSlices.isEmpty()) selectedBytes else uploadedBytes,
        )
    }

    private var lastListSig = ""

    /**
     * Each entry is timestamped; internal, so code elsewhere in the module can add to the same
     * trace.
     */
    internal fun addDebug(message: String) {
        debugEvents.add("${RecordingDebugLog.now()} $message")
    }

    /**
     * Copies the list before joining; an empty trace yields "(empty)".
     */
    private fun buildDebugInfo(): String = debugEvents.toList().joinToString("\n\n").ifBlank { "(empty)" }

    /**
     * Ranges are sorted by start byte for the log only; sizes use the same formula as toRtSeg, but
     * the selected size is not clamped.
     */
    private fun formatRanges(ranges: List<Range>): String {
        return ranges
            .sortedBy { it.startByte }
            .joinToString("\n") { r ->
                val selected = r.endByte - r.startByte
                val uploadBytes = if (r.speechSlices.isEmpty()) selected else {
                    r.speechSlices.sumOf { it.end - it.start } + cfg.gapBytes * (r.speechSlices.size - 1).coerceAtLeast(0)
                }
                val slicesText = r.speechSlices.joinToString(prefix = "[", postfix = "]") { s ->
                    "${s.start}-${s.end}(${s.end - s.start}B)"
                }
                "range id=${r.id} producer=${r.producer} state=${r.state} " +
                        "original=${r.startByte}-${r.endByte} originalBytes=$selected uploadBytes=$uploadBytes " +
                        "attempts=${r.attempts} textChars=${r.text.length} speechSlices=$slicesText"
            }
    }

    /** 动态拼 ASR 提示词：用户提示词 + OCR（开关） + 术语 + 纠正指令。 */
    private suspend fun buildAsrSystemPrompt(): String? = buildList {
        // Parts are added in this order: user prompt, OCR text, glossary, corrections, each only
        // if non-blank. The result is null when no part qualifies; otherwise the parts are joined
        // by blank lines.
        settings.asrSystemPrompt.trim().takeIf { it.isNotBlank() }?.let { add(it) }
        if (settings.injectOcrIntoAsr) ocrSupplier()?.takeIf { it.isNotBlank() }
            ?.let { add("【当前屏幕文字（可能不完整，仅供识别参考）】\n$it") }
        // A glossary failure is swallowed, so ASR still runs with the other parts.
        runCatching { db.glossaryDao().getAllSync(settings.currentUserId).joinToString(", ") { it.content } }
            .getOrNull()?.takeIf { it.isNotBlank() }?.let { add("【用户常用术语（仅供识别参考）】\n$it") }
        val corr = corrections.toList()
        if (corr.isNotEmpty()) add("【纠正指令（请据此纠正识别结果中的相关词）】\n" + corr.joinToString("\n"))
    }.takeIf { it.isNotEmpty() }?.joinToString("\n\n")

    fun stopStream() {}
}
