package com.elvetec.easytype.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.Slice
import kotlinx.coroutines.flow.Flow

@Composable
fun RecordingDetailScreen(
    recording: Recording,
    deviceId: String,
    /** 录音的分段；flow 让 detail 实时刷新 */
    slicesFlow: Flow<List<Slice>>,
    onBack: () -> Unit,
    onCopy: (String) -> Unit,
    onSaveEdited: (Recording, String) -> Unit,
    onSoftDelete: (Recording) -> Unit,
    onContinueRecording: (Recording) -> Unit,
    onRetryFailed: (String) -> Unit,
    onRegenerate: (String) -> Unit,
    modifier: Modifier = Modifier,
    asrModelOptions: List<Pair<String, ModelRef>> = emptyList(),
    onRetranscribe: (String, ModelRef) -> Unit = { _, _ -> },
    onRetranscribeSlice: (String, Int, ModelRef) -> Unit = { _, _, _ -> },
    polishModelOptions: List<Pair<String, ModelRef>> = emptyList(),
    onRepolish: (String, ModelRef) -> Unit = { _, _ -> },
    debugMode: Boolean = false,
    realtimeEnabled: Boolean = false
) {
    // Slices start empty until the flow first emits.
    val slices by slicesFlow.collectAsState(initial = emptyList())
    RecordingDetailContent(
        recording = recording,
        slices = slices,
        deviceId = deviceId,
        onBack = onBack,
        onCopy = onCopy,
        onSaveEdited = onSaveEdited,
        onSoftDelete = onSoftDelete,
        onContinueRecording = onContinueRecording,
        onRetryFailed = onRetryFailed,
        onRegenerate = onRegenerate,
        modifier = modifier,
        asrModelOptions = asrModelOptions,
        onRetranscribe = onRetranscribe,
        onRetranscribeSlice = onRetranscribeSlice,
        polishModelOptions = polishModelOptions,
        onRepolish = onRepolish,
        debugMode = debugMode,
        realtimeEnabled = realtimeEnabled
    )
}

// 字段被存成字符串 "null" 时按缺失处理
private fun nullDetail(value: String?) = if (value == null || value == "null") null else value

/**
 * Human edits win over cleaned text, which wins over raw text; the string "null" counts as
 * missing.
 */
private fun bestText(recording: Recording): String =
    nullDetail(recording.humanCorrectedText)
        ?: nullDetail(recording.cleanedText)
        ?: nullDetail(recording.rawText)
        ?: ""

private fun derivedTitle(recording: Recording): String {
    // With no transcript text, the error message becomes the title source.
    val source = bestText(recording).ifBlank { nullDetail(recording.error).orEmpty() }.trim()
    if (source.isEmpty()) return "（无转写内容）"
    val firstLine = source.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: source
    val sentenceEnd = firstLine.indexOfFirst { it == '。' || it == '！' || it == '？' || it == '.' || it == '!' || it == '?' }
    // Cuts after the first sentence mark, keeping it, only when the mark is not the last
    // character: "你好。今天" gives "你好。", while "你好。" stays whole.
    val sentence = firstLine.let { if (sentenceEnd in 0 until it.length - 1) it.substring(0, sentenceEnd + 1) else it }
    return if (sentence.length <= 16) sentence else {
        val pauseEnd = sentence.indexOfFirst { it == '，' || it == '、' || it == '；' || it == ',' || it == ';' }
        // A pause mark at index 0 is ignored and the mark itself is dropped. With no usable pause
        // mark, the sentence is returned even when longer than 16 characters.
        if (pauseEnd in 1 until sentence.length) sentence.substring(0, pauseEnd) else sentence
    }
}
