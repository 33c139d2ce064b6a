package com.elvetec.easytype.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.Slice
import kotlinx.coroutines.flow.Flow
import android.widget.Toast
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.RawTextLatencyParser
import com.elvetec.easytype.data.util.RecordingDebugLog
import com.elvetec.easytype.ui.components.EasyTypeScaffold
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.components.SettingsDivider
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.width
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import com.elvetec.easytype.data.model.PolishMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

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
    onRetranscribe: (String, ModelRef?) -> Unit = { _, _ -> },
    onRetranscribeSlice: (String, Int, ModelRef?) -> Unit = { _, _, _ -> },
    polishModelOptions: List<Pair<String, ModelRef>> = emptyList(),
    onRepolish: (String, ModelRef?) -> Unit = { _, _ -> },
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


/**
 * Detail page for one recording. All mutating actions are delegated through callbacks; the recording
 * and its slices are loaded by the host and passed in.
 */
@Composable
fun RecordingDetailContent(
    recording: Recording,
    slices: List<Slice>,
    /** This device's id. Editing is only for recordings captured on this device. */
    deviceId: String,
    onBack: () -> Unit = {},
    onCopy: (String) -> Unit = {},
    onSaveEdited: (Recording, String) -> Unit = { _, _ -> },
    onSoftDelete: (Recording) -> Unit = {},
    onContinueRecording: (Recording) -> Unit = {},
    onRetryFailed: (String) -> Unit = {},
    onRegenerate: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    /** Enabled ASR models the user can re-transcribe this recording's audio with. */
    asrModelOptions: List<Pair<String, ModelRef>> = emptyList(),
    onRetranscribe: (String, ModelRef?) -> Unit = { _, _ -> },
    /** Per-slice re-transcription: (recordingId, 0-based slice index, model). */
    onRetranscribeSlice: (String, Int, ModelRef?) -> Unit = { _, _, _ -> },
    /** Enabled polish models the user can re-run polishing with on the ASR text. */
    polishModelOptions: List<Pair<String, ModelRef>> = emptyList(),
    onRepolish: (String, ModelRef?) -> Unit = { _, _ -> },
    /** Debug mode shows the latency report block. Default OFF → hidden. */
    debugMode: Boolean = false,
    /** Whether the realtime workflow is currently enabled; gates the "Continue recording" action. */
    realtimeEnabled: Boolean = false,
) {
    val context = LocalContext.current
    // Only recordings captured on this device can be edited.
    val isOwn = recording.deviceId == deviceId
    // Re-transcribe picker target: null = closed, negative = whole recording, otherwise a 0-based slice index.
    val retranscribeTarget = remember { mutableStateOf<Int?>(null) }
    val showRepolishPicker = remember { mutableStateOf(false) }
    val showDebug = remember { mutableStateOf(false) }
    val initialText = bestText(recording)
    // Keyed on recording.id, so switching to another recording starts a fresh buffer rather than
    // carrying over the previous one's edit.
    val editText = remember(recording.id) { mutableStateOf(initialText) }
    // Reset the edit buffer whenever the best available text changes.
    LaunchedEffect(initialText) {
        // Any change in the best text overwrites the buffer, including unsaved edits. This is also
        // how the buffer settles after a save once the host passes back the updated recording.
        editText.value = initialText
    }
    // Dirty is measured against the current best text, not the last typed value. The Save button
    // therefore stays visible until the host reflects the saved text back.
    val isDirty = editText.value != initialText
    val focusManager = LocalFocusManager.current

    // On detach, auto-save the in-progress edit (if changed). The latestState holder lets the
    // onDispose closure read the current values without re-binding the one-shot DisposableEffect.
    val latestState = rememberUpdatedState(Triple(recording, editText.value, initialText))
    // Keyed on Unit, so this runs once per entry into composition. Re-keying it on the text would
    // fire onDispose on every keystroke and save partial edits. Current values come from
    // latestState instead.
    DisposableEffect(Unit) {
        onDispose {
            val (rec, current, startText) = latestState.value
            // A blank buffer is never auto-saved, even when it differs from the start text.
            // Clearing the field and leaving keeps the stored text. An unchanged buffer is skipped
            // so that simply opening and closing the page writes nothing.
            if (current.isNotBlank() && current != startText) onSaveEdited(rec, current)
        }
    }

    // A value counts as present only if nullDetail's result is neither null nor blank. The same
    // test decides whether the raw/cleaned toggle appears.
    val hasCleaned = !nullDetail(recording.cleanedText).isNullOrBlank()
    val hasRaw = !nullDetail(recording.rawText).isNullOrBlank()
    val hasHumanCorrected = !nullDetail(recording.humanCorrectedText).isNullOrBlank()
    // Show the raw ASR text by default only when there is no cleaned text yet.
    val showRawText = remember(recording.id) { mutableStateOf(!hasCleaned && hasRaw) }
    val hasFailedSlice = slices.any { it.status == SliceStatus.FAILED }
    val isFailed = recording.status == RecordingStatus.FAILED
    // Held in composition but not read here.
    val spareFlag1 = remember { mutableStateOf(false) }
    val spareFlag2 = remember { mutableStateOf(false) }
    // rememberSaveable keeps the expanded state across configuration changes for the same
    // recording. The other UI flags here reset instead.
    val slicesExpanded = rememberSaveable(recording.id) { mutableStateOf(false) }
    val menuOpen = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Recomputed only when debugInfo or slices change. It is parsed even while debugMode is off.
    val latencyReport = remember(recording.debugInfo, slices) {
        RawTextLatencyParser.parse(recording.debugInfo, slices)
    }

    EasyTypeScaffold(
        modifier = modifier,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                Spacer(Modifier.weight(1f))
                // The overflow menu exists only for own recordings. Continue, re-transcribe,
                // re-polish, debug info and delete are unreachable for recordings from other
                // devices.
                if (isOwn) {
                    Box {
                        IconButton(onClick = { menuOpen.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false },
                        ) {
                            // Continuing requires the realtime workflow and a recording that is
                            // not in FAILED status.
                            if (realtimeEnabled && !isFailed) {
                                DropdownMenuItem(
                                    text = { Text("继续录音") },
                                    onClick = {
                                        menuOpen.value = false
                                        onContinueRecording(recording)
                                    },
                                )
                            }
                            // Whole-recording re-transcription is offered only when there are
                            // slices. -1 selects the whole-recording branch of the picker.
                            if (slices.isNotEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("重新转写") },
                                    onClick = {
                                        menuOpen.value = false
                                        retranscribeTarget.value = -1
                                    },
                                )
                            }
                            DropdownMenuItem(
                                text = { Text("重新润色") },
                                onClick = {
                                    menuOpen.value = false
                                    showRepolishPicker.value = true
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("调试信息") },
                                onClick = {
                                    menuOpen.value = false
                                    showDebug.value = true
                                },
                            )
                            DropdownMenuItem(
                                text = { Text("删除") },
                                onClick = {
                                    menuOpen.value = false
                                    showDeleteConfirm.value = true
                                },
                            )
                        }
                    }
                }
            }
        },
        bottomBar = {
            Button(
                onClick = {
                    val text = if (showRawText.value) nullDetail(recording.rawText).orEmpty() else editText.value
                    onCopy(text)
                    Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
            ) { Text("复制") }
        },
        containerColor = MaterialTheme.colorScheme.surface,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                // Tapping outside a field clears focus (dismissing the IME).
                .pointerInput(Unit) {
                    detectTapGestures(onTap = { focusManager.clearFocus() })
                }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (hasCleaned && hasRaw) {
                TextButton(onClick = { showRawText.value = !showRawText.value }) {
                    Text(if (showRawText.value) "查看润色后文本" else "查看原始识别文本")
                }
            }
            if (hasHumanCorrected) {
                Text("已人工校对", style = MaterialTheme.typography.labelMedium)
            }
            // The raw ASR text is shown read-only even on own recordings. Only the cleaned/best
            // text is editable.
            if (showRawText.value) {
                Text(nullDetail(recording.rawText).orEmpty(), style = MaterialTheme.typography.bodyLarge)
            } else if (isOwn) {
                OutlinedTextField(
                    value = editText.value,
                    onValueChange = { editText.value = it },
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (isDirty) {
                    // Saving also clears focus, which dismisses the IME.
                    Button(onClick = {
                        onSaveEdited(recording, editText.value)
                        focusManager.clearFocus()
                    }) { Text("保存") }
                }
            } else {
                Text(editText.value, style = MaterialTheme.typography.bodyLarge)
            }
            // Retry appears when either the recording itself or any single slice has failed.
            if (isOwn && (isFailed || hasFailedSlice)) {
                Button(onClick = { onRetryFailed(recording.id) }) { Text("重试失败的片段") }
            }
            if (slices.isNotEmpty()) {
                TextButton(onClick = { slicesExpanded.value = !slicesExpanded.value }) {
                    Text(if (slicesExpanded.value) "收起分段" else "查看分段（${slices.size}）")
                }
                if (slicesExpanded.value) {
                    // Slice numbers are shown 1-based. Index 0 is displayed as segment 1.
                    slices.forEachIndexed { index, slice ->
                        // Tapping a slice of an own recording opens the picker for that slice alone.
                        Text(
                            "第 ${index + 1} 段：${slice.status}",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = if (isOwn) Modifier.clickable { retranscribeTarget.value = index } else Modifier,
                        )
                    }
                }
            }
            if (debugMode) {
                Text(latencyReport.toString(), style = MaterialTheme.typography.bodySmall)
            }
        }
    }

    if (showDebug.value) {
        // Rebuilt only when the recording or slice list changes while the dialog is open.
        val debugText = remember(recording, slices) { RecordingDebugLog.buildRecordingDebug(recording, slices) }
        RecordingDebugDialog(
            debugText,
            { text ->
                onCopy(text)
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            },
            { showDebug.value = false },
        )
    }
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm.value = false
                    onSoftDelete(recording)
                    onBack()
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm.value = false }) { Text("取消") }
            },
            title = { Text("删除这条记录？") },
            text = { Text("确定要删除这条记录吗？") },
        )
    }
    // Read once into a local so the picker callbacks use this value even after the state is reset
    // to null.
    val target = retranscribeTarget.value
    if (target != null) {
        // Slice titles are 1-based, e.g. target 2 shows as segment 3.
        val title = if (target < 0) "重新转写整条记录" else "重新识别第 ${target + 1} 段"
        ModelPickerDialog(
            title,
            "选择用哪个模型重新识别（本机离线模型也可选）：",
            "用当前配置的模型",
            asrModelOptions,
            { model ->
                retranscribeTarget.value = null
                if (target < 0) {
                    onRetranscribe(recording.id, model)
                } else {
                    // target is passed through unchanged as the 0-based slice index.
                    onRetranscribeSlice(recording.id, target, model)
                }
            },
            { retranscribeTarget.value = null },
        )
    }
    if (showRepolishPicker.value) {
        ModelPickerDialog(
            "重新润色",
            "选择用哪种方式重新润色（不会重新识别音频）：",
            "简单规则润色 / 不润色",
            polishModelOptions,
            { model ->
                showRepolishPicker.value = false
                // Re-polishing reuses the existing ASR text and does not re-transcribe audio.
                onRepolish(recording.id, model)
            },
            { showRepolishPicker.value = false },
        )
    }
}


/** 关闭由 [visible] 控制的弹窗。 */
private fun hideDialog(visible: MutableState<Boolean>) {
    visible.value = false
}

/** 删除确认框的“删除”按钮：先关闭确认框，再删除录音并返回。 */
@Composable
private fun DeleteConfirmButton(
    onDelete: (Recording) -> Unit,
    recording: Recording,
    onBack: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
) {
    TextActionButton(
        "删除",
        {
            // The dialog flag is cleared before the delete and navigation callbacks run. Keep
            // onDelete ahead of onBack so the recording is removed before leaving this screen.
            showDeleteConfirm.value = false
            onDelete(recording)
            onBack()
        },
        destructive = true,
    )
}

/** 删除确认框的“取消”按钮：只关闭确认框。 */
@Composable
private fun DeleteCancelButton(showDeleteConfirm: MutableState<Boolean>) {
    TextActionButton("取消", { showDeleteConfirm.value = false }, secondary = true)
}

/** 步骤模型选择结果：[stepIndex] 小于 0 时重跑整条录音，否则只重跑该步骤；随后关闭选择框。 */
private fun pickModelForStep(
    stepIndex: Int,
    onRerun: (String, ModelRef?) -> Unit,
    recording: Recording,
    onRerunStep: (String, Int, ModelRef?) -> Unit,
    pickerStep: MutableState<Int?>,
    ref: ModelRef?,
) {
    // Any negative index, such as -1, means the whole recording. Index 0 is the first step.
    if (stepIndex < 0) {
        onRerun(recording.id, ref)
    } else {
        onRerunStep(recording.id, stepIndex, ref)
    }
    // The picker is cleared only after the rerun is requested, so both branches close it.
    pickerStep.value = null
}

/** 关闭步骤模型选择框。 */
private fun clearPickerStep(pickerStep: MutableState<Int?>) {
    pickerStep.value = null
}

/** 整条录音的模型选择结果：用所选模型重跑，再关闭选择框。 */
private fun pickModelForRecording(
    onRerun: (String, ModelRef?) -> Unit,
    recording: Recording,
    showModelPicker: MutableState<Boolean>,
    ref: ModelRef?,
) {
    onRerun(recording.id, ref)
    showModelPicker.value = false
}

/**
 * 模型选择框：先显示提示，第一项使用默认模型（回调 null），其余各项回调对应的模型。
 */
@Composable
private fun ModelPickerDialog(
    title: String,
    hint: String,
    defaultLabel: String,
    options: List<Pair<String, ModelRef>>,
    onPick: (ModelRef?) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button: tapping a row is the choice. The cancel button and dismissing
    // outside both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextActionButton("取消", onDismiss, secondary = true)
        },
        title = {
            Text(title)
        },
        text = {
            Column {
                Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.captionSmall)
                Spacer(Modifier.height(EasyTypeDimens.space8))
                // The default row stays first and passes null. Callers treat null as "use the
                // default model", not as "no choice".
                Text(
                    text = defaultLabel,
                    style = EasyTypeTheme.type.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { onPick(null) }
                            .padding(vertical = EasyTypeDimens.space10),
                )
                // Options keep their list order, and each has a divider above it. An empty list
                // leaves only the default row.
                options.forEach { (label, ref) ->
                    SettingsDivider()
                    Text(
                        text = label,
                        style = EasyTypeTheme.type.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable { onPick(ref) }
                                .padding(vertical = EasyTypeDimens.space10),
                    )
                }
            }
        },
    )
}


@Composable
private fun RecordingDebugDialog(
    content: String,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // When true, long lines wrap; when false, the body also scrolls horizontally.
    val wrapLines = rememberSaveable { mutableStateOf(true) }
    // Both scroll states are created outside the wrap branch, so toggling wrap keeps the vertical
    // position. Unlike wrapLines, they are not saveable.
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DebugDialogCloseButton(onClick = onDismiss) },
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the spare width, pushing both icon buttons to the end of the
                // title row.
                Text(
                    text = "Debug",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = EasyTypeTheme.type.titleMedium,
                )
                IconButton(onClick = {
                    wrapLines.value = !wrapLines.value
                }) {
                    Icon(
                        imageVector = EasyTypeTheme.icons.description,
                        contentDescription = if (wrapLines.value) "关闭折行" else "开启折行",
                        tint = if (wrapLines.value) EasyTypeTheme.colors.accent else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Always copies the full content, whatever the wrap mode or the current selection.
                IconButton(onClick = { onCopy(content) }) {
                    Icon(imageVector = EasyTypeTheme.icons.copy, contentDescription = null)
                }
            }
        },
        text = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = EasyTypeDimens.editorMinHeight)
                        .then(
                            if (wrapLines.value) {
                                Modifier.verticalScroll(verticalScrollState)
                            } else {
                                // Horizontal scroll gives the content unbounded width, so text no
                                // longer wraps and long lines extend sideways. The vertical scroll
                                // stays first so both axes scroll together.
                                Modifier.verticalScroll(verticalScrollState).horizontalScroll(horizontalScrollState)
                            },
                        )
                        .padding(EasyTypeDimens.space12),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // SelectionContainer lets the user select and copy part of the text, not just
                    // all of it.
                    SelectionContainer { DebugDialogValueText(text = content, wrapState = wrapLines) }
                }
            }
        },
    )
}

// Debug dialog value text; wrapping follows the dialog's wrap toggle.
@Composable
private fun DebugDialogValueText(text: String, wrapState: MutableState<Boolean>) {
    Text(
        text = text,
        style = EasyTypeTheme.type.captionSmall,
        fontFamily = FontFamily.Monospace,
        color = MaterialTheme.colorScheme.onSurface,
        softWrap = wrapState.value,
        overflow = TextOverflow.Clip,
    )
}

@Composable
private fun DebugDialogCloseButton(onClick: () -> Unit) {
    TextActionButton(text = "关闭", onClick = onClick, compact = true)
}
