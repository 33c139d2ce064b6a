/*
 * Test screen for live transcription. It records 16-bit mono microphone PCM, streams it to a live
 * ASR client, keeps finalized sentences in a pool (the white pool) plus the current draft, and
 * cuts the pool into segments that can be re-transcribed as a whole by a batch client. All session
 * state is remembered Compose state created in the composable and passed explicitly into top-level
 * helpers. Listener callbacks and the per-chunk segment check all run on the ui scope's main
 * thread. start() resets the session and opens the client. startCapture appends each chunk to
 * pcmAll and calls maybeSegment. onClosed waits for pending segments before it shows the joined
 * result.
 */
package com.elvetec.easytype.ui

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.core.engine.ByteSpan
import com.elvetec.easytype.core.engine.CoreConfig
import com.elvetec.easytype.core.engine.SentenceMark
import com.elvetec.easytype.core.engine.TimelineMath
import com.elvetec.easytype.core.realtime.ByteArrayAudioBuffer
import com.elvetec.easytype.core.realtime.RtSeg
import com.elvetec.easytype.core.realtime.RtSegState
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.service.realtime.RtBatchClient
import com.elvetec.easytype.data.service.realtime.RtLiveAsrClient
import com.elvetec.easytype.ui.components.EasyTypeScaffold
import com.elvetec.easytype.ui.components.EasyTypeSwitch
import com.elvetec.easytype.ui.components.EasyTypeTopAppBar
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** 批量重转策略：整段重转 / 仅保留实时文本。 */
private const val BATCH_ALL = "整段重转"
/**
 * The chip label itself is the policy value: maybeSegment compares batchPolicy with BATCH_OFF, so
 * any other value means batch re-transcription.
 */
private const val BATCH_OFF = "仅实时"

/**
 * 实时转写测试页：麦克风 → 实时识别（白池句子 + 草稿），按时长/字数切段后整段重转。
 */
@Composable
fun RealtimeTranscribeTestScreen(app: EasyTypeApp, onBack: () -> Unit) {
    // Remembered so the config defaults are read once per screen. bytesPerSec converts byte
    // offsets in pcmAll into seconds.
    val cfg = remember { CoreConfig() }
    val sampleRate = cfg.sampleRate
    val bytesPerSec = cfg.bps
    // A MainScope, not rememberCoroutineScope, so composition does not cancel it on its own. It is
    // handed to the disposer below.
    val ui = remember { MainScope() }
    val status = remember { mutableStateOf("") }
    val partial = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val running = remember { mutableStateOf(false) }
    val showResult = remember { mutableStateOf(false) }
    val capturing = remember { mutableStateOf(false) }
    // The live recorder and client are held in state so that the stop button and the disposer can
    // reach them.
    val recordRef = remember { mutableStateOf<AudioRecord?>(null) }
    val clientRef = remember { mutableStateOf<RtLiveAsrClient?>(null) }
    // Finalized sentences not yet cut into a segment, in arrival order.
    val whitePool = remember { mutableStateListOf<SentenceMark>() }
    val segments = remember { mutableStateListOf<RtSeg>() }
    // Byte offset in pcmAll where the next segment begins. maybeSegment moves it to the end of the
    // last sentence it takes.
    val segStartByte = remember { mutableStateOf(0) }
    val liveByte = remember { mutableStateOf(0) }
    // Next segment id. start() resets it to 0, so ids are unique within one session.
    val segCounter = remember { mutableStateOf(0) }
    val postprocessing = remember { mutableStateOf(true) }
    // Options start from the config defaults. The switches and chips are disabled while running,
    // so one session keeps fixed parameters.
    val trimSilence = remember { mutableStateOf(cfg.deSilence) }
    val batchPolicy = remember { mutableStateOf(BATCH_ALL) }
    val minDurationSec = remember { mutableStateOf(cfg.minDurSec) }
    val minChars = remember { mutableStateOf(cfg.minChars) }
    val maxDurationSec = remember { mutableStateOf(cfg.maxDurSec) }
    // The whole session's PCM, little-endian 16-bit. Sentence and segment byte offsets index into
    // this stream.
    val pcmAll = remember { ByteArrayOutputStream() }
    val clipboard = LocalClipboardManager.current

    // Keyed on Unit, so it is set up once when the screen enters composition and disposed when it
    // leaves. It receives the capture flag, recorder, client and ui scope.
    DisposableEffect(Unit) { RecordingDisposer(capturing, recordRef, clientRef, ui, this) }

    // Reads in order: cut segments (possibly batch-replaced), sentences still in the pool, then
    // the draft. Blank pieces are dropped. Example: segments ["A"], pool ["B"] and an empty draft
    // give "A\nB".
    val resultText = (segments.map { it.text } + whitePool.map { it.text } + partial.value)
        .filter { it.isNotBlank() }.joinToString("\n")

    // Every list, offset and flag is reset before the new client connects, because that client's
    // callbacks write into the same state.
    fun start() {
        pcmAll.reset(); whitePool.clear(); segments.clear()
        segStartByte.value = 0; liveByte.value = 0; segCounter.value = 0
        setPartial(partial, ""); setError(error, ""); setShowResult(showResult, false)
        val client = RtLiveAsrClient(app.settings.dashscopeApiKey)
        clientRef.value = client
        setRunning(running, true)
        setStatus(status, "连接中…")
        // Each callback hops onto the ui scope with launch, so all state changes run on the main
        // dispatcher, whatever thread the client calls from.
        client.start(object : RtLiveAsrClient.Listener {
            override fun onReady() {
                ui.launch {
                    onReady(client, sampleRate, status, ui, recordRef, capturing, error, postprocessing, whitePool,
                        segStartByte, bytesPerSec, pcmAll, minDurationSec, minChars, cfg.gapBytes, segCounter, segments,
                        batchPolicy, trimSilence, cfg.padBytes, app, sampleRate, maxDurationSec, liveByte)
                }
            }
            override fun onPartial(text: String) { ui.launch { handlePartial(text, partial) } }
            override fun onFinalSentence(text: String, beginMs: Int, endMs: Int) {
                ui.launch {
                    handleFinalSentence(beginMs, bytesPerSec, endMs, text, whitePool, partial, pcmAll, segStartByte,
                        postprocessing, minDurationSec, minChars, cfg.gapBytes, segCounter, segments, batchPolicy,
                        trimSilence, cfg.padBytes, app, ui, sampleRate, maxDurationSec)
                }
            }
            override fun onError(message: String) {
                ui.launch { handleError(message, capturing, recordRef, running, showResult, error, status) }
            }
            // The status shows the batch step while waitForPendingSegments suspends. The result
            // appears only after it returns, so batch replacements can be in the text.
            override fun onClosed() {
                ui.launch {
                    handleClosed(capturing, recordRef, running)
                    setStatus(status, "整段转写中…")
                    waitForPendingSegments(segments)
                    setStatus(status, "已完成")
                    setShowResult(showResult, true)
                }
            }
        })
    }

    // The copy action copies resultText and is disabled while it is empty.
    EasyTypeScaffold(topBar = {
        EasyTypeTopAppBar(
            title = { Text("实时转写测试", style = EasyTypeTheme.type.recordingStatus) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(EasyTypeTheme.icons.back, contentDescription = "返回") } },
            actions = {
                IconButton(onClick = { clipboard.setText(AnnotatedString(resultText)) }, enabled = resultText.isNotEmpty()) {
                    Icon(EasyTypeTheme.icons.copy, contentDescription = "复制", modifier = Modifier.size(EasyTypeDimens.icon))
                }
            },
        )
    }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(EasyTypeDimens.space16).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                Text("切段后整段重转", modifier = Modifier.weight(1f))
                EasyTypeSwitch(checked = postprocessing.value, onCheckedChange = { postprocessing.value = it }, enabled = !running.value)
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                Text("去静音上传", modifier = Modifier.weight(1f))
                EasyTypeSwitch(checked = trimSilence.value, onCheckedChange = { trimSilence.value = it }, enabled = !running.value)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                for (p in listOf(BATCH_ALL, BATCH_OFF)) {
                    FilterChip(selected = batchPolicy.value == p, onClick = { batchPolicy.value = p }, label = { Text(p) }, enabled = !running.value)
                }
            }
            Text("最短 ${minDurationSec.value}s · ${minChars.value} 字 · 最长 ${maxDurationSec.value}s",
                style = EasyTypeTheme.type.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // The recorder is stopped before the client, so no further audio is sent once stop is
            // requested.
            PrimaryButton(
                text = if (running.value) "停止" else "开始",
                onClick = {
                    if (running.value) { stopCapture(capturing, recordRef); clientRef.value?.stop() } else start()
                },
                modifier = Modifier.fillMaxWidth(),
            )
            if (status.value.isNotEmpty()) Text(status.value, style = EasyTypeTheme.type.caption)
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            // Each segment shows its id and state (PENDING, REALTIME, BATCH or FAILED) above its
            // current text.
            segments.forEach { seg ->
                Text("#${seg.id} ${seg.state}", style = EasyTypeTheme.type.caption)
                Text(seg.text, style = EasyTypeTheme.type.transcription)
            }
            whitePool.forEach { Text(it.text, style = EasyTypeTheme.type.transcription) }
            if (partial.value.isNotEmpty()) {
                Text(partial.value, style = EasyTypeTheme.type.transcription, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The selectable result appears only after onClosed sets showResult.
            if (showResult.value && resultText.isNotEmpty()) {
                SelectionContainer { Text(resultText, style = EasyTypeTheme.type.transcription) }
            }
        }
    }
}

internal fun setRunning(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowResult(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setError(state: MutableState<String>, value: String) { state.value = value }
internal fun setStatus(state: MutableState<String>, value: String) { state.value = value }
internal fun setPartial(state: MutableState<String>, value: String) { state.value = value }
internal fun postprocEnabled(state: MutableState<Boolean>): Boolean = state.value

/** 停止采集并释放录音器。 */
internal fun stopCapture(capturing: MutableState<Boolean>, recordRef: MutableState<AudioRecord?>) {
    // Cleared first: the read loop in startCapture checks this flag on every pass and exits.
    capturing.value = false
    recordRef.value?.let {
        // stop and release are wrapped separately, so a stop that throws still lets the recorder
        // be released.
        runCatching { it.stop() }
        runCatching { it.release() }
    }
    // Cleared so that a second call finds no recorder and does nothing to it.
    recordRef.value = null
}

/** 开始采集：PCM 送实时识别并存入 [pcmAll]，每块之后检查是否切段。 */
@SuppressLint("MissingPermission")
internal fun startCapture(
    ui: CoroutineScope, audioRecord: MutableState<AudioRecord?>, capturing: MutableState<Boolean>,
    error: MutableState<String>, postprocessing: MutableState<Boolean>, whitePool: SnapshotStateList<SentenceMark>,
    segStartByte: MutableState<Int>, bytesPerSec: Int, pcmAll: ByteArrayOutputStream, minDurationSec: MutableState<Int>,
    minChars: MutableState<Int>, gapBytes: Int, segCounter: MutableState<Int>, segments: SnapshotStateList<RtSeg>,
    batchPolicy: MutableState<String>, trimSilence: MutableState<Boolean>, paddingBytes: Int, app: EasyTypeApp,
    sampleRate: Int, maxDurationSec: MutableState<Int>, liveByte: MutableState<Int>, client: RtLiveAsrClient,
    sampleRateHz: Int,
) {
    // One tenth of a second of audio in bytes. For example, at 16000 Hz and 2 bytes per sample,
    // bytesPerSec would be 32000 and frame 3200 bytes (1600 samples).
    val frame = bytesPerSec / 10
    val rec = runCatching {
        // The buffer holds at least the system minimum and at least two frames.
        AudioRecord(MediaRecorder.AudioSource.MIC, sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
            maxOf(AudioRecord.getMinBufferSize(sampleRateHz, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), frame * 2))
    }.getOrNull()
    // Construction can throw or leave the recorder uninitialized. In either case the recorder is
    // released, an error is shown and the live client is cancelled, so the session ends without
    // capture.
    if (rec == null || rec.state != AudioRecord.STATE_INITIALIZED) {
        rec?.release()
        setError(error, "麦克风不可用")
        client.cancel()
        return
    }
    // Stored before recording starts, so stopCapture can find and release it.
    audioRecord.value = rec
    capturing.value = true
    rec.startRecording()
    // Runs on IO because AudioRecord.read blocks.
    ui.launch(Dispatchers.IO) {
        val shorts = ShortArray(frame / 2)
        val bytes = ByteArray(frame)
        while (capturing.value) {
            val n = rec.read(shorts, 0, shorts.size)
            // A negative count is an AudioRecord error code and ends the loop.
            if (n < 0) break
            // No samples yet: wait 20 ms instead of spinning.
            if (n == 0) { delay(20); continue }
            // Writes each sample low byte first (little-endian). Example: sample 0x1234 becomes
            // bytes 0x34, 0x12.
            for (i in 0 until n) {
                bytes[2 * i] = (shorts[i].toInt() and 0xFF).toByte()
                bytes[2 * i + 1] = ((shorts[i].toInt() shr 8) and 0xFF).toByte()
            }
            // Only the first n*2 bytes hold this read's samples.
            client.sendAudio(bytes, n * 2)
            // Copied because the bytes buffer is reused by the next read while the main thread
            // still writes this chunk.
            val chunk = bytes.copyOf(n * 2)
            // Appending to pcmAll and checking whitePool happen on the main thread, the same
            // thread where the listener callbacks fill whitePool.
            withContext(Dispatchers.Main) {
                pcmAll.write(chunk)
                liveByte.value = pcmAll.size()
                maybeSegment(whitePool, segStartByte, bytesPerSec, postprocessing, pcmAll, minDurationSec, minChars, gapBytes,
                    segCounter, segments, batchPolicy, trimSilence, paddingBytes, app, ui, sampleRate, maxDurationSec)
            }
        }
    }
}

/**
 * 白池达到最短时长且够字数时整池切成一段；超过最长时长时按上限截断。切出的段按策略整段重转
 * （去静音时只上传句子覆盖的语音片段）。
 */
internal fun maybeSegment(
    whitePool: MutableList<SentenceMark>, segStartByte: MutableState<Int>, bytesPerSec: Int,
    postprocessing: MutableState<Boolean>, pcm: ByteArrayOutputStream, minDurationSec: MutableState<Int>,
    minChars: MutableState<Int>, gapBytes: Int, segCounter: MutableState<Int>, segments: MutableList<RtSeg>,
    batchPolicy: MutableState<String>, trimSilence: MutableState<Boolean>, paddingBytes: Int, app: EasyTypeApp,
    ui: CoroutineScope, sampleRate: Int, maxDurationSec: MutableState<Int>,
) {
    // Nothing to cut when post-processing is off or no sentence has finalized since the last cut.
    if (!postprocEnabled(postprocessing) || whitePool.isEmpty()) return
    val size = pcm.size()
    val start = segStartByte.value
    // Audio captured since the segment start. Example: size 96000, start 32000, bytesPerSec 32000
    // gives 2.0 s.
    val durSec = (size - start).toDouble() / bytesPerSec
    // With enough duration and enough characters, the whole pool is taken. Failing that, past the
    // maximum duration, only sentences ending within start plus the maximum are taken. Example:
    // start 0, max 10 s, bytesPerSec 32000 gives a limit of 320000. Ends 200000, 300000, 400000
    // give last index 1, so 2 sentences are taken.
    val take = when {
        durSec >= minDurationSec.value && whitePool.sumOf { it.text.length } >= minChars.value -> whitePool.size
        durSec >= maxDurationSec.value -> whitePool.indexOfLast { it.endByte <= start + maxDurationSec.value * bytesPerSec }
            .let { if (it >= 0) it + 1 else 1 }
        else -> return
    }
    val sents = whitePool.take(take)
    // The taken sentences are removed from the front, so the pool keeps its order.
    repeat(take) { whitePool.removeAt(0) }
    // Clamped so the segment never ends before its start or past the captured audio.
    val end = sents.last().endByte.coerceIn(start, size)
    // Advanced before the empty-range check, so the next segment starts after these sentences
    // either way.
    segStartByte.value = end
    if (end <= start) return
    // With trimming on, TimelineMath.planSpeechSlices picks the byte spans to upload from the
    // sentences, the range, the total size and the padding. Otherwise the whole range is one span.
    val spans = if (trimSilence.value) TimelineMath.planSpeechSlices(sents, start, end, size, paddingBytes)
        else listOf(ByteSpan(start, end))
    // Post-increment: this segment gets the old counter value.
    val id = segCounter.value++
    val batch = batchPolicy.value != BATCH_OFF
    // uploadBytes adds the span lengths plus one gap between each pair of spans. Example: spans
    // 0–1000 and 3000–5000 with a gap of 200 give 1000 + 2000 + 200 = 3200, against a theoryBytes
    // of 5000.
    segments.add(RtSeg(
        id = id, text = sents.joinToString("") { it.text }, startByte = start, endByte = end,
        state = if (batch) RtSegState.PENDING else RtSegState.REALTIME,
        slices = spans.map { it.start to it.end }, theoryBytes = end - start,
        uploadBytes = spans.sumOf { it.end - it.start } + gapBytes * (spans.size - 1),
    ))
    if (!batch) return
    // The PCM is copied now on the main thread, so later captured audio does not affect this
    // segment's upload.
    val audio = ByteArrayAudioBuffer().apply { pcm.toByteArray().let { append(it, it.size) } }.readSlices(spans, gapBytes)
    ui.launch {
        val asr = app.settings.resolveModel(ModelCapability.ASR)
        // The ASR model's own key is used when set and not blank. Otherwise the DashScope key is
        // used.
        val key = asr?.apiKey?.takeIf { it.isNotBlank() } ?: app.settings.dashscopeApiKey
        // Any failure, thrown or returned, is caught here and marks the segment FAILED below.
        val result = runCatching { RtBatchClient(key, asr?.modelId ?: "qwen3-asr-flash").transcribe(audio, sampleRate) }
        // Looked up by id because the list may have changed meanwhile. If start() cleared it for a
        // new session, the id is not found and the result is dropped.
        val i = segments.indexOfFirst { it.id == id }
        if (i >= 0) segments[i] = segments[i].copy(
            text = result.getOrNull()?.takeIf { it.isNotBlank() } ?: segments[i].text,
            state = if (result.isSuccess) RtSegState.BATCH else RtSegState.FAILED,
        )
    }
}
