/*
 * Renders the detail page for one recording with Jetpack Compose. The flow-based entry point
 * collects the slice stream and hands everything to RecordingDetailContent. That composable shows
 * the best available transcript, an owner-only overflow menu, a copy bar, an expandable slice list
 * and, in debug mode, a latency breakdown. Every change to the data leaves through callbacks. The
 * screen itself keeps only UI state: the edit buffer, expand flags and which dialog is open.
 * Stored text fields that hold the literal string "null" are treated as missing through
 * nullDetail. The file also defines slice rows, time and size formatters, a metadata block and
 * process-detail cards that open scrollable text viewer dialogs.
 */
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
import androidx.compose.foundation.layout.size
import com.elvetec.easytype.ui.components.SettingsGroup
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.ui.text.style.TextAlign
import com.elvetec.easytype.data.util.RawTextLatencyReport
import com.elvetec.easytype.data.util.RawTextLatencyStage
import com.elvetec.easytype.ui.components.SettingsRow
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.ui.draw.rotate
import com.elvetec.easytype.ui.components.StatusDot
import android.content.Context
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.setValue
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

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
    // Until the flow emits, slices is the empty initial list, so the re-transcribe menu entry, the
    // slice section and the failed-slice check all behave as if the recording had no slices. Each
    // later emission recomposes the content with the new list.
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
 * Takes the first present text in priority order: human correction, then cleaned, then raw. Only
 * null and the "null" string fall through. An empty or blank string is returned as it is and stops
 * the chain, so a blank humanCorrectedText is chosen over a non-empty cleanedText.
 */
private fun bestText(recording: Recording): String =
    nullDetail(recording.humanCorrectedText)
        ?: nullDetail(recording.cleanedText)
        ?: nullDetail(recording.rawText)
        ?: ""

/**
 * Builds a short title from the first non-blank line of the best text, or from the error when that
 * text is blank. For "abcdefghij,klmnopqrstu" there is no terminator, so the sentence is the whole
 * 22-character line. That exceeds 16, the comma sits at index 10, and the title is "abcdefghij".
 * For "今天开会。讨论" the '。' at index 4 cuts the line to "今天开会。", five characters, which is returned
 * unchanged.
 */
private fun derivedTitle(recording: Recording): String {
    // The error text is used only when the best text is blank after the "null" check, and the
    // result is trimmed so surrounding whitespace does not count toward the length test.
    val source = bestText(recording).ifBlank { nullDetail(recording.error).orEmpty() }.trim()
    if (source.isEmpty()) return "（无转写内容）"
    val firstLine = source.lineSequence().firstOrNull { it.isNotBlank() }?.trim() ?: source
    // Looks for the first sentence terminator, full-width or ASCII. indexOfFirst yields -1 when
    // there is none.
    val sentenceEnd = firstLine.indexOfFirst { it == '。' || it == '！' || it == '？' || it == '.' || it == '!' || it == '?' }
    // The range check excludes -1 (no terminator) and a terminator in the last position, where
    // cutting would give back the whole line anyway. A matched cut keeps the terminator itself.
    val sentence = firstLine.let { if (sentenceEnd in 0 until it.length - 1) it.substring(0, sentenceEnd + 1) else it }
    // Sentences of 16 characters or fewer are used directly. Longer ones are cut at the first
    // pause mark, which is dropped from the result.
    return if (sentence.length <= 16) sentence else {
        val pauseEnd = sentence.indexOfFirst { it == '，' || it == '、' || it == '；' || it == ',' || it == ';' }
        // pauseEnd must be at least 1, so a line starting with a comma is not cut to an empty
        // title. A long sentence with no pause mark is returned whole and can exceed 16
        // characters.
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
    /** Per-slice re-transcription: (recordingId, the slice's sliceIndex, model). */
    onRetranscribeSlice: (String, Int, ModelRef?) -> Unit = { _, _, _ -> },
    /** Enabled polish models the user can re-run polishing with on the ASR text. */
    polishModelOptions: List<Pair<String, ModelRef>> = emptyList(),
    onRepolish: (String, ModelRef?) -> Unit = { _, _ -> },
    /** Debug mode shows the latency report block. Default OFF → hidden. */
    debugMode: Boolean = false,
    /** Whether the realtime workflow is currently enabled; gates the "Continue recording" action. */
    realtimeEnabled: Boolean = false,
) {
    // Read once per composition and used only to show the "copied" toasts.
    val context = LocalContext.current
    // Only recordings captured on this device can be edited.
    val isOwn = recording.deviceId == deviceId
    // Re-transcribe picker target: null = closed, negative = whole recording, otherwise a slice's sliceIndex.
    val retranscribeTarget = remember { mutableStateOf<Int?>(null) }
    // These dialog flags use plain remember, not rememberSaveable. Unlike slicesExpanded, they are
    // not restored if the activity is recreated.
    val showRepolishPicker = remember { mutableStateOf(false) }
    val showDebug = remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current recording. It is both the seed of the
    // edit buffer and the baseline for the dirty check and the dispose-time save.
    val initialText = bestText(recording)
    // Keyed on the recording id, so showing a different recording creates a fresh buffer seeded
    // with that recording's best text.
    val editText = remember(recording.id) { mutableStateOf(initialText) }
    // Reset the edit buffer whenever the best available text changes.
    LaunchedEffect(initialText) {
        // This overwrites any unsaved edit. If cleaned text arrives while the user is typing, the
        // typed text is replaced. If the host passes back a recording whose best text equals a
        // saved edit, the buffer already matches and isDirty becomes false.
        editText.value = initialText
    }
    // The Save button depends on this. Typing and then restoring the original text makes it false
    // again.
    val isDirty = editText.value != initialText
    val focusManager = LocalFocusManager.current

    // On detach, auto-save the in-progress edit (if changed). The latestState holder lets the
    // onDispose closure read the current values without re-binding the one-shot DisposableEffect.
    val latestState = rememberUpdatedState(Triple(recording, editText.value, initialText))
    // Keyed on Unit, so the effect is set up once when the screen enters composition. Its
    // onDispose runs only when the screen leaves composition, not on recompositions.
    DisposableEffect(Unit) {
        onDispose {
            val (rec, current, startText) = latestState.value
            // A blank buffer is never auto-saved, so clearing the field and leaving does not store
            // an empty correction. An unchanged buffer is not saved either.
            if (current.isNotBlank() && current != startText) onSaveEdited(rec, current)
        }
    }

    // Unlike bestText, these flags treat blank text as absent as well as null and "null". A field
    // holding only spaces counts as missing for the toggle, the label and the raw-view default.
    val hasCleaned = !nullDetail(recording.cleanedText).isNullOrBlank()
    val hasRaw = !nullDetail(recording.rawText).isNullOrBlank()
    val hasHumanCorrected = !nullDetail(recording.humanCorrectedText).isNullOrBlank()
    // Show the raw ASR text by default only when there is no cleaned text yet.
    val showRawText = remember(recording.id) { mutableStateOf(!hasCleaned && hasRaw) }
    // Any slice in FAILED status is enough. Together with isFailed this decides whether the owner
    // sees the retry button.
    val hasFailedSlice = slices.any { it.status == SliceStatus.FAILED }
    // A failed recording also hides the "continue recording" menu item.
    val isFailed = recording.status == RecordingStatus.FAILED
    // latencyExpanded holds the debug latency section's expanded state; spareFlag2 is held but not read.
    val latencyExpanded = remember { mutableStateOf(false) }
    val spareFlag2 = remember { mutableStateOf(false) }
    // rememberSaveable keyed on the recording id, so the expanded state survives activity
    // recreation but resets when a different recording is shown.
    val slicesExpanded = rememberSaveable(recording.id) { mutableStateOf(false) }
    // Controls the overflow menu. Each menu item closes it before acting.
    val menuOpen = remember { mutableStateOf(false) }
    // Set by the menu's delete item. Deletion happens only after the confirm dialog's button.
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Reparsed only when debugInfo or the slice list changes. It is computed even when debug mode
    // is off, and a null result hides the latency section.
    val latencyReport = remember(recording.debugInfo, slices) {
        RawTextLatencyParser.parse(recording.debugInfo, slices)
    }

    // The bottom bar copies whatever text is on screen. In the raw view it copies the stored raw
    // text. Otherwise it copies the edit buffer, including unsaved edits.
    EasyTypeScaffold(
        modifier = modifier,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only leaves the screen. Pending edits are handled by the dispose-time auto-save,
                // not here.
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                Spacer(Modifier.weight(1f))
                // Recordings from other devices get no overflow menu at all, so they cannot be
                // continued, re-transcribed, repolished, inspected or deleted from here.
                if (isOwn) {
                    Box {
                        IconButton(onClick = { menuOpen.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "更多")
                        }
                        DropdownMenu(
                            expanded = menuOpen.value,
                            onDismissRequest = { menuOpen.value = false },
                        ) {
                            // Continuing needs the realtime workflow enabled and a recording not
                            // in FAILED status.
                            if (realtimeEnabled && !isFailed) {
                                DropdownMenuItem(
                                    text = { Text("继续录音") },
                                    onClick = {
                                        menuOpen.value = false
                                        onContinueRecording(recording)
                                    },
                                )
                            }
                            // Whole-recording re-transcription is offered only when slices exist.
                            // The negative target -1 is the marker for the whole recording in the
                            // picker below.
                            if (slices.isNotEmpty()) {
                                DropdownMenuItem(
                                    text = { Text("重新转写") },
                                    onClick = {
                                        menuOpen.value = false
                                        retranscribeTarget.value = -1
                                    },
                                )
                            }
                            // Repolishing is always offered to the owner, even with no text. It
                            // re-runs polishing without re-transcribing the audio.
                            DropdownMenuItem(
                                text = { Text("重新润色") },
                                onClick = {
                                    menuOpen.value = false
                                    showRepolishPicker.value = true
                                },
                            )
                            // Opens the debug text dialog built from the recording and its slices.
                            DropdownMenuItem(
                                text = { Text("调试信息") },
                                onClick = {
                                    menuOpen.value = false
                                    showDebug.value = true
                                },
                            )
                            // Only opens the confirmation dialog. The delete callback runs from
                            // its confirm button.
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
                    .padding(EasyTypeDimens.space16),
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
                    // The focus manager captured here is read on each tap. Clearing focus also
                    // removes the cursor from the editor above.
                    detectTapGestures(onTap = { focusManager.clearFocus() })
                }
                .verticalScroll(rememberScrollState())
                .padding(horizontal = EasyTypeDimens.screenH),
            verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space12),
        ) {
            // The toggle appears only when both texts exist. Otherwise the view stays at its
            // default. Example: with only raw text, showRawText starts true and no toggle is
            // shown. If cleaned text arrives later, the toggle appears but the raw view stays
            // selected until tapped, because the default was remembered per recording id.
            if (hasCleaned && hasRaw) {
                TextButton(onClick = { showRawText.value = !showRawText.value }) {
                    Text(if (showRawText.value) "查看润色后文本" else "查看原始识别文本")
                }
            }
            // Shown whenever a non-blank human correction exists, whatever text view is active.
            if (hasHumanCorrected) {
                Text("已人工校对", style = MaterialTheme.typography.labelMedium)
            }
            // The raw view is read-only for everyone and bypasses the edit buffer.
            if (showRawText.value) {
                Text(nullDetail(recording.rawText).orEmpty(), style = MaterialTheme.typography.bodyLarge)
            } else if (isOwn) {
                // Every keystroke replaces the buffer value. Nothing is written back until Save or
                // the dispose-time auto-save.
                OutlinedTextField(
                    value = editText.value,
                    onValueChange = { editText.value = it },
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Unlike the auto-save on leave, this path does not skip blank text. It passes the
                // buffer as it is and then clears focus to close the keyboard.
                if (isDirty) {
                    Button(onClick = {
                        onSaveEdited(recording, editText.value)
                        focusManager.clearFocus()
                    }) { Text("保存") }
                }
            } else {
                // For other devices the buffer is never edited, so it equals the current best
                // text.
                Text(editText.value, style = MaterialTheme.typography.bodyLarge)
            }
            // Shown only to the owner, when the recording failed or any slice failed.
            if (isOwn && (isFailed || hasFailedSlice)) {
                // Passes only the recording id. Which slices are retried is left to the callback.
                Button(onClick = { onRetryFailed(recording.id) }) { Text("重试失败的片段") }
            }
            // The button label carries the slice count.
            if (slices.isNotEmpty()) {
                TextButton(onClick = { slicesExpanded.value = !slicesExpanded.value }) {
                    Text(if (slicesExpanded.value) "收起分段" else "查看分段（${slices.size}）")
                }
                // The slice section's retranscribe handler receives the slice's sliceIndex and
                // stores it as the picker target. Its retry handler retries by recording id.
                if (slicesExpanded.value) {
                    // A slice's re-transcribe button opens the picker for that slice alone.
                    SlicesSection(slices, isOwn, { onRetryFailed(recording.id) }) { retranscribeTarget.value = it }
                }
            }
            // Requires both debug mode and a parsed report. A null parse hides the section even in
            // debug mode.
            if (debugMode && latencyReport != null) {
                RawTextLatencySection(latencyReport, latencyExpanded.value) { latencyExpanded.value = !latencyExpanded.value }
            }
        }
    }

    // The dialog stays open until its close action. Copying from it does not close it.
    if (showDebug.value) {
        // Rebuilt only while the dialog is shown and when the recording or the slices change.
        val debugText = remember(recording, slices) { RecordingDebugLog.buildRecordingDebug(recording, slices) }
        RecordingDebugDialog(
            debugText,
            { text ->
                onCopy(text)
                // The toast confirms each copy.
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            },
            { showDebug.value = false },
        )
    }
    // The confirm action closes the dialog first, then calls onSoftDelete, then onBack, so the
    // host receives the delete before the navigation request.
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
    // Read once into a local so the pick lambda keeps the target that opened the dialog, even
    // after the state is reset to null.
    val target = retranscribeTarget.value
    if (target != null) {
        // Slices are numbered from 1 (AudioRecorder), so the title shows the sliceIndex itself.
        val title = if (target < 0) "重新转写整条记录" else "重新识别第 $target 段"
        // The dialog state is cleared before the callback runs. Choosing the default row passes a
        // null model.
        ModelPickerDialog(
            title,
            "选择用哪个模型重新识别（本机离线模型也可选）：",
            "用当前配置的模型",
            asrModelOptions,
            { model ->
                retranscribeTarget.value = null
                // Negative means the whole recording. Zero or more is a slice's sliceIndex.
                if (target < 0) {
                    onRetranscribe(recording.id, model)
                } else {
                    // target is passed through unchanged as the slice's sliceIndex.
                    onRetranscribeSlice(recording.id, target, model)
                }
            },
            { retranscribeTarget.value = null },
        )
    }
    // Uses the same picker as re-transcription. Here the null choice is the row labelled as simple
    // rule polish or no polish.
    if (showRepolishPicker.value) {
        ModelPickerDialog(
            "重新润色",
            "选择用哪种方式重新润色（不会重新识别音频）：",
            "简单规则润色 / 不润色",
            polishModelOptions,
            { model ->
                showRepolishPicker.value = false
                // Receives only the recording id and the chosen model, or null for the default
                // row.
                onRepolish(recording.id, model)
            },
            { showRepolishPicker.value = false },
        )
    }
}


/** 关闭由 [visible] 控制的弹窗。 */
private fun hideDialog(visible: MutableState<Boolean>) {
    // Hides the dialog by clearing the state the caller shares with it.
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
    // The state is cleared before onDelete and onBack run, the same order as the inline delete
    // dialog.
    TextActionButton(
        "删除",
        {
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
    // A negative step index means the whole recording. Any other value is passed through as the
    // step or slice index.
    if (stepIndex < 0) {
        onRerun(recording.id, ref)
    } else {
        onRerunStep(recording.id, stepIndex, ref)
    }
    // This clears the picker after the callback returns. The inline picker in
    // RecordingDetailContent clears its target before calling back.
    pickerStep.value = null
}

/** 关闭步骤模型选择框。 */
private fun clearPickerStep(pickerStep: MutableState<Int?>) {
    // Setting the target to null closes a picker that is shown while the target is non-null.
    pickerStep.value = null
}

/** 整条录音的模型选择结果：用所选模型重跑，再关闭选择框。 */
private fun pickModelForRecording(
    onRerun: (String, ModelRef?) -> Unit,
    recording: Recording,
    showModelPicker: MutableState<Boolean>,
    ref: ModelRef?,
) {
    // The model may be null, which selects the default choice, and the picker is hidden only after
    // the callback.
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
    // The confirm slot is empty, so tapping a row is the only way to pick. Cancel and outside taps
    // only dismiss.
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
                // The hint is drawn above the default row in the muted caption style.
                Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.captionSmall)
                Spacer(Modifier.height(EasyTypeDimens.space8))
                // The first row always exists, even with an empty options list, and picks null.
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
                // Each option row gets a divider above it and passes its own ModelRef. Duplicate
                // labels are shown as separate rows.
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


/**
 * Shows debug text in monospace, with a wrap toggle and a copy action in the title row.
 */
@Composable
private fun RecordingDebugDialog(
    content: String,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // When true, long lines wrap; when false, the body also scrolls horizontally.
    val wrapLines = rememberSaveable { mutableStateOf(true) }
    // Both scroll states are remembered outside the modifier switch, so toggling wrap keeps the
    // vertical position.
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    // Only the confirm slot is used, holding the close button. Dismissing by tapping outside also
    // calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { DebugDialogCloseButton(onClick = onDismiss) },
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "Debug",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = EasyTypeTheme.type.titleMedium,
                )
                // Flips the saveable wrap state. The icon tint and description show the current
                // mode.
                IconButton(onClick = {
                    wrapLines.value = !wrapLines.value
                }) {
                    Icon(
                        imageVector = EasyTypeTheme.icons.description,
                        contentDescription = if (wrapLines.value) "关闭折行" else "开启折行",
                        tint = if (wrapLines.value) EasyTypeTheme.colors.accent else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Copies the full content, not a selection. The toast comes from the caller's
                // onCopy.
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
                // The minimum height keeps the area from collapsing for short text. The padding
                // comes after the scroll modifiers, so it scrolls with the content.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = EasyTypeDimens.editorMinHeight)
                        .then(
                            if (wrapLines.value) {
                                Modifier.verticalScroll(verticalScrollState)
                            } else {
                                // With wrapping off, horizontal scrolling gives the text unbounded
                                // width, so long lines keep their full length and are reached by
                                // scrolling sideways.
                                Modifier.verticalScroll(verticalScrollState).horizontalScroll(horizontalScrollState)
                            },
                        )
                        .padding(EasyTypeDimens.space12),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The selection container lets the user select and copy parts of the text, not
                    // only the whole via the copy button.
                    SelectionContainer { DebugDialogValueText(text = content, wrapState = wrapLines) }
                }
            }
        },
    )
}

// Debug dialog value text; wrapping follows the dialog's wrap toggle.
@Composable
private fun DebugDialogValueText(text: String, wrapState: MutableState<Boolean>) {
    // softWrap follows the shared toggle. Clip cuts anything that overflows instead of adding an
    // ellipsis.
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
    // A compact variant of the shared text action button.
    TextActionButton(text = "关闭", onClick = onClick, compact = true)
}

// The slices section: a list of audio slices with their time spans, or a note when there are none,
// followed by a footer row explaining that slices stay on this device.
@Composable
private fun SlicesSection(
    slices: List<Slice>,
    isCurrentDevice: Boolean,
    onRetryFailed: () -> Unit,
    onRetranscribe: (Int) -> Unit,
) {
    val format = remember { SimpleDateFormat("mm:ss", Locale.getDefault()) }
    return Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // With no slices, a note replaces the rows. The footer row below is shown in both cases.
        if (slices.isEmpty()) {
            Text(
                text = "（无分片信息）",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.caption,
                modifier = Modifier.padding(
                    horizontal = EasyTypeDimens.screenH,
                    vertical = EasyTypeDimens.space8,
                ),
            )
        } else {
            // Each slice spans from the summed durations of the slices before it to that sum plus its own duration.
            var cumulative = 0.0
            // The mapping runs during composition and cumulative starts at zero on each
            // recomposition, so spans are rebuilt from the current list every time. Example:
            // durations 2.5, null and 3.0 give 0–2.5, 2.5–2.5 and 2.5–5.5, because a missing
            // duration counts as zero.
            val rows: List<@Composable () -> Unit> = slices.map { slice ->
                val start = cumulative
                cumulative += (slice.duration ?: 0.0)
                val end = cumulative
                // Each row lambda captures its own start and end. Its retranscribe action binds
                // the slice's sliceIndex, not its position in the list.
                val rowCallback: @Composable () -> Unit = {
                    SliceRow(
                        slice = slice,
                        timeFmt = format,
                        startSec = start,
                        endSec = end,
                        isCurrentDevice = isCurrentDevice,
                        onRetryFailed = onRetryFailed,
                        onRetranscribe = { onRetranscribe(slice.sliceIndex) },
                    )
                }
                rowCallback
            }
            // Rows are drawn in list order, so the time spans follow the order in which the slices
            // arrive.
            SettingsGroup(rows = rows)
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = EasyTypeDimens.screenH,
                    vertical = EasyTypeDimens.space8,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = EasyTypeTheme.icons.info,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(EasyTypeDimens.iconSm),
            )
            Spacer(modifier = Modifier.width(EasyTypeDimens.space6))
            Text(
                text = "音频分片仅存本机、不上云；回放为未来增强",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.captionSmall,
            )
        }
    }
}

// The SliceRow composable draws one slice row with its time range, transcript
// text and retry or retranscribe control; the helper formats seconds as mm:ss.

@Composable
private fun SliceRow(
    slice: Slice,
    timeFmt: SimpleDateFormat,
    startSec: Double,
    endSec: Double,
    isCurrentDevice: Boolean,
    onRetryFailed: () -> Unit,
    onRetranscribe: () -> Unit = {},
) {
    // Decides both the text line (an error in place of the transcript) and which action icon is
    // shown.
    val failed = slice.status == SliceStatus.FAILED
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space10),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 序号
        Text(
            text = "${slice.sliceIndex}",
            modifier = Modifier.width(EasyTypeDimens.iconLg),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = EasyTypeTheme.type.statValue,
        )
        // Fixed gaps around the text column. The column's weight takes the remaining width.
        Spacer(Modifier.width(EasyTypeDimens.space8))

        Column(Modifier.weight(1f)) {
            // Start and end come from the cumulative durations computed by the caller, formatted
            // as minutes and seconds.
            Text(
                text = "${formatSeconds(startSec)}–${formatSeconds(endSec)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.captionSmall,
            )

            if (failed) {
                // The error is appended after a colon only when present and not the "null" string.
                // Otherwise only the failure label is shown.
                val errSuffix = nullDetail(slice.error)?.let { "：$it" } ?: ""
                Text(
                    text = "⚠ 转写失败$errSuffix",
                    color = EasyTypeTheme.colors.danger,
                    style = EasyTypeTheme.type.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            } else {
                // A missing transcript or a "null" one shows a placeholder. Successful text may
                // use up to three lines, failures two.
                Text(
                    text = nullDetail(slice.rawText) ?: "（无文本）",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = EasyTypeTheme.type.bodySmall,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.width(EasyTypeDimens.space8))
        // 仅当前设备显示按钮：failed → 重试；!failed → 重新转写
        if (failed && isCurrentDevice) {
            // Retries by recording id through the callback from the parent, not by this slice
            // alone.
            IconButton(onClick = onRetryFailed, modifier = Modifier.size(EasyTypeDimens.iconButton)) {
                Icon(EasyTypeTheme.icons.retry, contentDescription = "重试", tint = EasyTypeTheme.colors.danger)
            }
        } else if (isCurrentDevice) {
            // Opens the model picker for this slice through the bound sliceIndex.
            IconButton(onClick = onRetranscribe, modifier = Modifier.size(EasyTypeDimens.iconButton)) {
                Icon(EasyTypeTheme.icons.sync, contentDescription = "重新识别", tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // 其它设备：灰色 Resume 占位图标
            Icon(
                imageVector = EasyTypeTheme.icons.resume,
                contentDescription = "播放（未来增强）",
                modifier = Modifier.size(EasyTypeDimens.iconMd),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
            )
        }
    }
}

/**
 * Truncates toward zero and does not cap minutes at 59. For example, 125.9 becomes 125 and prints
 * "02:05", while 3700 prints "61:40".
 */
private fun formatSeconds(seconds: Double): String {
    val s = seconds.toInt()
    return "%02d:%02d".format(s / 60, s % 60)
}

// The recording detail screen's latency section (debug mode). It draws the collapsible latency
// header, the per-stage rows, the request details and the closing summary line, with
// formatLatency, formatBytes and DisclosureHeader below.
@Composable
private fun RawTextLatencySection(report: RawTextLatencyReport, expanded: Boolean, onToggle: () -> Unit) {
    // Without a total duration, a fixed placeholder is shown in the summary instead of a time.
    val totalDuration = report.totalMs?.let(::formatLatency) ?: "未完整采集"
    // The upload stage is found by exact label match. If no stage carries that label, the upload
    // part of the summary is left out.
    val uploadStage = report.stages.firstOrNull { it.label == "上传请求" }
    // listOfNotNull drops the upload and transfer parts when their values are missing. Example: a
    // 1234 ms total with 800 ms upload and no byte count gives two parts, the total shown as 1.23
    // and the upload as 800, each with its unit suffix.
    val collapsedSummary = listOfNotNull(
        "原文生成用时 · $totalDuration",
        uploadStage?.durationMs?.let { "上传 ${formatLatency(it)}" },
        report.wireAudioBytes?.let { "传输 ${formatBytes(it)}" },
    ).joinToString(" · ")

    Column(Modifier.fillMaxWidth()) {
        DisclosureHeader(
            title = collapsedSummary,
            expanded = expanded,
            onToggle = onToggle,
        )
        // The stage list, details and note are animated in and out. The header stays visible with
        // the summary either way.
        AnimatedVisibility(visible = expanded) {
            Column(Modifier.fillMaxWidth()) {
                // Each stage becomes one row, in the report's order, with its duration or the
                // not-collected label on the right.
                SettingsGroup(
                    report.stages.map { stage ->
                        {
                            SettingsRow(
                                title = stage.label,
                                onClick = null,
                                trailing = { stageRowContent(stage) },
                            )
                        }
                    },
                )
                // Each optional field is added only when present, in a fixed order: model, format,
                // bytes, network, attempts, endpoint.
                val details = buildList {
                    report.model?.let { add("识别模型" to it) }
                    // The audio format is shown in upper case, using the default locale's case
                    // rules.
                    report.format?.let { add("音频格式" to it.uppercase(Locale.getDefault())) }
                    report.wireAudioBytes?.let { add("传输音频" to formatBytes(it)) }
                    report.networkType?.let { add("网络类型" to it) }
                    report.attempt?.let { attempt ->
                        val retryCount = report.retryCount ?: (attempt - 1).coerceAtLeast(0)
                        add("请求尝试" to "$attempt 次（重试 $retryCount 次）")
                    }
                    report.endpoint?.let { add("请求端点" to it) }
                }
                // The request-info heading and group appear only when at least one detail is
                // present.
                if (details.isNotEmpty()) {
                    Text(
                        text = "请求信息",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = EasyTypeTheme.type.caption,
                        modifier = Modifier.padding(
                            start = EasyTypeDimens.screenH,
                            end = EasyTypeDimens.screenH,
                            top = EasyTypeDimens.space12,
                            bottom = EasyTypeDimens.space8,
                        ),
                    )
                    SettingsGroup(
                        details.map { (label, value) ->
                            {
                                detailRowContent(label, value)
                            }
                        },
                    )
                }
                // slowestSliceIndex is the slice's sliceIndex, numbered from 1 as the slice list
                // shows it. With no index the note covers the whole recording chain instead.
                val summary = report.slowestSliceIndex?.let { index ->
                    "第 $index 段（最慢切片）"
                } ?: "录音总链路"
                // The note pairs the summary with an explanation chosen by the legacy flag. Legacy
                // logs hold only a total network time, so fine network stages are missing there.
                Text(
                    text = buildString {
                        append(summary)
                        append("；")
                        append(
                            if (report.hasLegacyNetworkOnly) {
                                "旧日志仅有网络总耗时，网络细阶段未采集"
                            } else {
                                "未采集表示当前链路未提供该阶段时点"
                            },
                        )
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = EasyTypeTheme.type.captionSmall,
                    modifier = Modifier.padding(
                        start = EasyTypeDimens.screenH,
                        end = EasyTypeDimens.screenH,
                        top = EasyTypeDimens.space8,
                        bottom = EasyTypeDimens.space8,
                    ),
                )
            }
        }
    }
}

@Composable
private fun stageRowContent(stage: RawTextLatencyStage) {
    // The accent colour is used only when the stage was collected, i.e. has a duration. Any other
    // stage is drawn muted as 未采集.
    Text(
        text = stage.durationMs?.let(::formatLatency) ?: "未采集",
        color = if (stage.durationMs != null) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.End,
    )
}

/**
 * Every detail row carries the same fixed trailing label. The value itself is shown as the
 * subtitle.
 */
@Composable
private fun detailRowContent(label: String, value: String) {
    SettingsRow(
        title = label,
        subtitle = value,
        onClick = null,
        trailing = {
            Text(
                text = "已记录",
                color = MaterialTheme.colorScheme.tertiary,
                style = EasyTypeTheme.type.captionSmall,
                textAlign = TextAlign.End
            )
        },
    )
}

/**
 * Uses three precision bands. Example: 999 prints as the whole number 999, 1500 as 1.50 and 12345
 * as 12.3, each followed by its unit. Decimals use the default locale, so some locales print a
 * comma.
 */
private fun formatLatency(durationMs: Long): String {
    return when {
        durationMs < 1_000L -> "$durationMs \u6beb\u79d2"
        durationMs < 10_000L -> "%.2f \u79d2".format(Locale.getDefault(), durationMs / 1_000.0)
        else -> "%.1f \u79d2".format(Locale.getDefault(), durationMs / 1_000.0)
    }
}

/**
 * Uses 1024-based steps. Example: 1023 prints as "1023 B", 1536 as "1.5 KB" and 3145728 as "3.00
 * MB", with the decimal separator taken from the default locale.
 */
private fun formatBytes(bytes: Long): String {
    return when {
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> "%.1f KB".format(Locale.getDefault(), bytes / 1024.0)
        else -> "%.2f MB".format(Locale.getDefault(), bytes / (1024.0 * 1024.0))
    }
}

/**
 * The whole row is the toggle and is padded to at least the minimum interactive size.
 */
@Composable
private fun DisclosureHeader(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
) {
    // The chevron animates between 90 degrees when collapsed and -90 when expanded, so its
    // direction flips as the section opens.
    val chevronAngle by animateFloatAsState(
        targetValue = if (expanded) -90f else 90f,
        label = "disclosureChevron",
    )
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .minimumInteractiveComponentSize()
            .clickable(onClick = onToggle)
            .padding(horizontal = EasyTypeDimens.screenH, vertical = EasyTypeDimens.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = EasyTypeTheme.icons.chevron,
            contentDescription = null,
            modifier = Modifier
                .size(EasyTypeDimens.iconSm)
                .rotate(chevronAngle),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(EasyTypeDimens.space8))
        Text(
            text = title,
            style = EasyTypeTheme.type.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Builds two caption lines. The first holds date, duration, character count and slice count, plus
 * a sync dot and label. The second holds origin device, provider and polish mode.
 */
@Composable
private fun MetaInfo(
    recording: Recording,
    currentText: String,
    sliceCount: Int,
    isCurrentDevice: Boolean,
) {
    // createdAt is passed to Date as milliseconds and formatted as month-day hour:minute in the
    // default locale.
    val dateFmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
    val line1 = buildString {
        append(dateFmt.format(Date(recording.createdAt)))
        val dur = recording.duration
        if (dur != null) {
            // The duration is truncated to whole seconds. For example, 12.7 shows as 12s.
            append(" · ").append(dur.toInt()).append("s")
        }
        // Counts String.length of the passed text, so characters outside the Basic Multilingual
        // Plane count as two.
        append(" · ").append(currentText.length).append(" 字")
        // Fall back to the stored slice count when none is passed in.
        val n = if (sliceCount > 0) sliceCount else recording.sliceCount
        // A count of zero, whether passed or stored, leaves the segment part out.
        if (n > 0) {
            append(" · ").append(n).append(" 段")
        }
    }

    val metaParts = buildList {
        // Whether the recording came from this device decides the first part of the second line.
        add(if (isCurrentDevice) "本机录制" else "其他设备")
        // The provider part is added only when the provider is present and not "null".
        nullDetail(recording.provider)?.let { add("$it 转写") }
        // The when has no else branch, so it must name every PolishMode entry to compile.
        add(
            when (recording.polishMode) {
                PolishMode.SIMPLE_RULE -> "简单规则润色"
                PolishMode.LLM -> "LLM 润色"
                PolishMode.NONE -> "未润色"
            },
        )
    }
    val line2 = metaParts.joinToString(" · ")
    // A dirty recording is labelled as pending sync. The status dot below uses the same flag for
    // its colour.
    val syncLabel = if (!recording.dirty) "已同步" else "待同步"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EasyTypeDimens.screenH, vertical = EasyTypeDimens.space8),
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = line1,
                style = EasyTypeTheme.type.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(EasyTypeDimens.space8))
            StatusDot(
                color = if (!recording.dirty) {
                    EasyTypeTheme.colors.complete
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            Spacer(Modifier.width(EasyTypeDimens.space4))
            Text(
                text = syncLabel,
                style = EasyTypeTheme.type.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        // The second line may wrap to two lines before being cut with an ellipsis.
        Text(
            text = line2,
            style = EasyTypeTheme.type.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Shows up to three cards, one each for raw and polished text, focus context and post-processing
 * output. Each card opens its own viewer dialog. Copying goes through the matching callback and
 * shows a toast.
 */
@Composable
private fun ProcessDetailSection(
    recording: Recording,
    onCopyAll: (String) -> Unit,
    onCopyContext: (String) -> Unit,
    onCopyOutput: (String) -> Unit,
    context: Context,
) {
    // Each card has its own dialog flag, held with plain remember.
    var showRawDialog by remember { mutableStateOf(false) }
    var showFocusDialog by remember { mutableStateOf(false) }
    var showOutputDialog by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
        modifier = Modifier.fillMaxWidth()
    ) {
        // This card checks with isNullOrBlank, not nullDetail, so a field holding "null" still
        // shows it. The dialog then shows the placeholder for that field.
        if (!recording.rawText.isNullOrBlank() || !recording.cleanedText.isNullOrBlank()) {
            Card(
                onClick = { showRawDialog = true },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) {
                Row(
                    modifier = Modifier.padding(EasyTypeDimens.space12).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                        Icon(Icons.Default.TextFields, contentDescription = null, tint = EasyTypeTheme.colors.accent, modifier = Modifier.size(EasyTypeDimens.iconSm))
                        Text("原文 & 润色", color = EasyTypeTheme.colors.accent, style = EasyTypeTheme.type.bodySmall)
                    }
                    Icon(Icons.Default.ContentCopy, contentDescription = "复制全部", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(EasyTypeDimens.iconSm))
                }
            }
        }

        // Shown when context text is present. The icon on the left reuses the copy glyph.
        if (!recording.contextText.isNullOrBlank()) {
            Card(
                onClick = { showFocusDialog = true },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) {
                Row(
                    modifier = Modifier.padding(EasyTypeDimens.space12).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                        Icon(Icons.Default.ContentCopy, contentDescription = null, tint = EasyTypeTheme.colors.accent, modifier = Modifier.size(EasyTypeDimens.iconSm))
                        Text("焦点上下文", color = EasyTypeTheme.colors.accent, style = EasyTypeTheme.type.bodySmall)
                    }
                    Icon(Icons.Default.ContentCopy, contentDescription = "复制焦点上下文", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(EasyTypeDimens.iconSm))
                }
            }
        }

        // The card appears for any non-null output, but a tap opens the dialog only when the
        // output is non-blank and not "null".
        if (recording.postProcessRawOutput != null) {
            Card(
                onClick = {
                    if (!nullDetail(recording.postProcessRawOutput).isNullOrBlank()) {
                        showOutputDialog = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)
            ) {
                Row(
                    modifier = Modifier.padding(EasyTypeDimens.space12).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                        Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = EasyTypeTheme.colors.accent, modifier = Modifier.size(EasyTypeDimens.iconSm))
                        Text("后处理 LLM 原始返回", color = EasyTypeTheme.colors.accent, style = EasyTypeTheme.type.bodySmall)
                    }
                    Icon(Icons.Default.ContentCopy, contentDescription = "复制输出", tint = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.size(EasyTypeDimens.iconSm))
                }
            }
        }
    }

    // Copy joins both texts under labelled headings separated by a blank line, with a placeholder
    // for each missing part.
    if (showRawDialog) {
        TextViewerDialog(
            title = "原文 & 润色",
            onDismiss = { showRawDialog = false },
            onCopy = {
                val rawStr = nullDetail(recording.rawText) ?: "（无）"
                val cleanedStr = nullDetail(recording.cleanedText) ?: "（无）"
                onCopyAll("原文：\n$rawStr\n\n润色：\n$cleanedStr")
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space12)) {
                Text("原文", style = EasyTypeTheme.type.titleSmall)
                Text(nullDetail(recording.rawText) ?: "（无）", style = EasyTypeTheme.type.bodySmall)
                HorizontalDivider()
                Text("润色", style = EasyTypeTheme.type.titleSmall)
                Text(nullDetail(recording.cleanedText) ?: "（无）", style = EasyTypeTheme.type.bodySmall)
            }
        }
    }

    // Copy here passes the stored context as it is, with null mapped to an empty string, while the
    // body uses the placeholder.
    if (showFocusDialog) {
        TextViewerDialog(
            title = "焦点上下文",
            onDismiss = { showFocusDialog = false },
            onCopy = {
                onCopyContext(recording.contextText ?: "")
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
        ) {
            Text(nullDetail(recording.contextText) ?: "（无）", style = EasyTypeTheme.type.bodySmall)
        }
    }

    // Same as the context dialog. The copy sends the stored output, with null mapped to an empty
    // string.
    if (showOutputDialog) {
        TextViewerDialog(
            title = "后处理 LLM 原始返回",
            onDismiss = { showOutputDialog = false },
            onCopy = {
                onCopyOutput(recording.postProcessRawOutput ?: "")
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
        ) {
            Text(nullDetail(recording.postProcessRawOutput) ?: "（无）", style = EasyTypeTheme.type.bodySmall)
        }
    }
}

/**
 * The confirm slot holds Close and the dismiss slot holds Copy. Copying does not close the dialog,
 * and the content scrolls vertically inside a selection container.
 */
@Composable
private fun TextViewerDialog(
    title: String,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    content: @Composable () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        dismissButton = {
            TextButton(onClick = onCopy) { Text("复制") }
        },
        title = { Text(title) },
        text = {
            SelectionContainer {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    content()
                }
            }
        }
    )
}

/**
 * A primary-styled close action built on the shared text action button.
 */
@Composable private fun textViewerCloseButton(onClick: () -> Unit) = TextActionButton(
    text = "关闭",
    onClick = onClick,
    primary = true,
)

/**
 * A copy action with the button's default style.
 */
@Composable private fun textViewerCopyButton(onClick: () -> Unit) = TextActionButton(
    text = "复制",
    onClick = onClick,
)

/**
 * A read-only alias for the state's current slice list.
 */
private val State<List<Slice>>.recordingDetailSlices: List<Slice>
    get() = value

/**
 * Reads and writes the wrapped value directly, so setting it triggers recomposition of readers
 * like any state write.
 */
private var MutableState<Int?>.selectedIndex: Int?
    get() = value
    set(value) { this.value = value }

/**
 * Same pass-through accessor for a string state.
 */
private var MutableState<String>.selectedText: String
    get() = value
    set(value) { this.value = value }

/**
 * Wraps DisposableEffect with a single key. The block re-runs, after the previous onDispose,
 * whenever the key changes.
 */
@Composable private fun recordingDetailContentEffect(key: Any, block: DisposableEffectScope.() -> DisposableEffectResult) =
        DisposableEffect(key, effect = block)

/**
 * Exposes the current value of an animated angle state.
 */
private val State<Float>.disclosureHeaderAngle: Float
    get() = value
