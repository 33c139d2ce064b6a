/*
 * Builds the detail section of one recording: a settings group of five rows showing the
 * recognition provider, the polish model, the original-vs-polish comparison, the context snapshot
 * and the raw LLM output, followed by up to three text dialogs. Three remembered booleans link the
 * last three rows to their dialogs. A row's onClick sets its flag to true, the matching dialog is
 * composed while the flag holds, and its onDismiss clears it. Each dialog's copy action builds a
 * string, hands it to copyExact together with the captured context, and reports "已复制" through the
 * caller's onCopy. The flags are independent of one another.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.ui.components.SettingsGroup
import com.elvetec.easytype.ui.components.SettingsRow
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * 把这条记录从"收到语音"到"输入完成"经过的每个环节用结构化 key-info 列出来
 * （provider / polishMode / contextText / postProcessRawOutput）。
 */
@Composable
private fun ProcessDetailSection(recording: Recording, onCopy: (String) -> Unit) {
    // The context is read here during composition because the copy lambdas run later from click
    // handlers, where LocalContext.current cannot be read.
    val context = LocalContext.current
    // remember is not keyed on recording, so a dialog that is open stays open if a different
    // recording is passed in on recomposition.
    var showingOriginalVsPolish by remember { mutableStateOf(false) }
    var showingContext by remember { mutableStateOf(false) }
    var showingRawOutput by remember { mutableStateOf(false) }

    // These flags come from the nullDetail() result, while the dialogs below test the raw fields
    // with isNullOrBlank(). Each flag sets the row's label and also decides whether tapping the
    // row opens its dialog.
    val hasContext = !recording.contextText.nullDetail().isNullOrBlank()
    val hasRawOutput = !recording.postProcessRawOutput.nullDetail().isNullOrBlank()

    // The list order is the display order of the rows. Only the last three rows get an onClick;
    // the first two pass showChevron = false.
    SettingsGroup(
        listOf<@Composable () -> Unit>(
            {
                // 1) 识别模型
                SettingsRow(
                    icon = EasyTypeTheme.icons.record,
                    title = "识别模型",
                    value = recording.provider.nullDetail() ?: "—",
                    showChevron = false,
                )
            },
            {
                // 2) 润色模型 — 取决于 polishMode
                val polishLabel = when (recording.polishMode) {
                    // The when is used as an expression with no else branch, so each PolishMode
                    // value needs its own branch here.
                    PolishMode.NONE -> "未润色"
                    PolishMode.SIMPLE_RULE -> "简单规则润色"
                    // For LLM polishing the row shows the model reference and falls back to the
                    // generic "LLM 润色" label when nullDetail() yields null.
                    PolishMode.LLM -> recording.polishModelRef.nullDetail() ?: "LLM 润色"
                }
                SettingsRow(
                    icon = EasyTypeTheme.icons.enhance,
                    title = "润色模型",
                    value = polishLabel,
                    showChevron = false,
                )
            },
            {
                // 3) 原文 vs 润色，点击打开对照
                SettingsRow(
                    icon = EasyTypeTheme.icons.description,
                    title = "原文 vs 润色",
                    value = "对照查看",
                    onClick = { showingOriginalVsPolish = true },
                )
            },
            {
                // 4) 上下文快照 — 简洁来源提示，有上下文时点击看收集到的那段文本
                SettingsRow(
                    icon = EasyTypeTheme.icons.screen,
                    title = "上下文",
                    value = if (hasContext) "输入框文本 + 窗口 OCR" else "无",
                    onClick = { if (hasContext) showingContext = true },
                )
            },
            {
                // 5) LLM 原始输出 — 有 raw output 时才能点开
                SettingsRow(
                    icon = EasyTypeTheme.icons.info,
                    title = "LLM 原始输出",
                    value = if (hasRawOutput) "查看" else "无",
                    onClick = { if (hasRawOutput) showingRawOutput = true },
                )
            },
        )
    )

    // 原文 vs 润色：对照展示原文与写入文本
    if (showingOriginalVsPolish) {
        // The copy action and the dialog body follow the same rule: the original block is included
        // only when the transcript is non-blank.
        TextViewerDialog(
            title = "原文 vs 润色",
            onDismiss = { showingOriginalVsPolish = false },
            onCopy = {
                val text = buildString {
                    // For example, with originalTranscript "你好" and finalText "您好" the copied text
                    // is "【原文】\n你好\n\n【写入】\n您好". With a blank transcript it is only "【写入】\n您好".
                    if (!recording.originalTranscript.isNullOrBlank()) {
                        append("【原文】\n")
                        append(recording.originalTranscript)
                        append("\n\n")
                    }
                    append("【写入】\n")
                    append(recording.finalText)
                }
                copyExact(
                    context = context,
                    label = "原文 vs 润色",
                    text = text,
                    onCopy = { onCopy("已复制") },
                )
            },
        ) {
            // When there is no original transcript, only a notice is shown and finalText is not
            // displayed, although the copy action still copies it.
            if (recording.originalTranscript.isNullOrBlank()) {
                Text(
                    text = "本次没有保存原始转写文本。",
                    style = EasyTypeTheme.typography.bodyMedium,
                    color = EasyTypeTheme.statusColors.info,
                )
            } else {
                Text(
                    text = "原文",
                    style = EasyTypeTheme.typography.labelMedium,
                    color = EasyTypeTheme.colors.onSurfaceVariant,
                )
                // SelectionContainer lets the user select part of the text, in addition to copying
                // the whole text through the dialog.
                SelectionContainer {
                    Text(
                        text = recording.originalTranscript,
                        style = EasyTypeTheme.typography.bodyMedium,
                        color = EasyTypeTheme.colors.onSurface,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp)
                            .clip(EasyTypeTheme.shapes.small)
                            .background(EasyTypeTheme.colors.surfaceContainerLowest)
                            .padding(10.dp),
                    )
                }
                // The 12dp gap and the primary-coloured label visually separate the written text
                // from the original above it.
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "写入 ✨",
                    style = EasyTypeTheme.typography.labelMedium,
                    color = EasyTypeTheme.colors.primary,
                )
                SelectionContainer {
                    // 写入区用 primaryContainer 铺底，与原文区分
                    Text(
                        text = recording.finalText,
                        style = EasyTypeTheme.typography.bodyMedium,
                        color = EasyTypeTheme.colors.onPrimaryContainer,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 4.dp)
                            .clip(EasyTypeTheme.shapes.small)
                            .background(EasyTypeTheme.colors.primaryContainer)
                            .padding(10.dp),
                    )
                }
            }
        }
    }

    // The context dialog opens only through a row whose click is guarded by hasContext.
    if (showingContext) {
        // orEmpty() in the copy action means a null contextText copies an empty string rather than
        // failing.
        TextViewerDialog(
            title = "上下文",
            onDismiss = { showingContext = false },
            onCopy = { copyExact(context, "上下文", recording.contextText.orEmpty(), onCopy = { onCopy("已复制") }) },
        ) {
            // The blank check repeats here on the raw field, and the notice lists possible reasons
            // why nothing was captured.
            if (recording.contextText.isNullOrBlank()) {
                Text(
                    text = "这次录音没有采集到上下文。可能原因：开启前窗口无文本输入框、OCR 失败、或 previousText 长度超过注入窗口被截断。",
                    style = EasyTypeTheme.typography.bodyMedium,
                    color = EasyTypeTheme.statusColors.info,
                )
            } else {
                // The caption says that this text served as reference input for the LLM rewrite,
                // and the full text follows below it.
                Text(
                    text = "开启录音那一刻采集到的文本，会作为 LLM 改写时的「上下文参考」输入。以下为完整内容。",
                    style = EasyTypeTheme.typography.bodySmall,
                    color = EasyTypeTheme.colors.onSurfaceVariant,
                )
                SelectionContainer {
                    Text(
                        text = recording.contextText,
                        style = EasyTypeTheme.typography.bodyMedium,
                        color = EasyTypeTheme.colors.onSurface,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(EasyTypeTheme.shapes.small)
                            .background(EasyTypeTheme.colors.surfaceContainerLowest)
                            .padding(10.dp),
                    )
                }
            }
        }
    }

    // The raw-output dialog follows the same flag, copy and blank-check pattern as the context
    // dialog.
    if (showingRawOutput) {
        TextViewerDialog(
            title = "LLM 原始输出",
            onDismiss = { showingRawOutput = false },
            onCopy = { copyExact(context, "LLM 原始输出", recording.postProcessRawOutput.orEmpty(), onCopy = { onCopy("已复制") }) },
        ) {
            // A blank or null postProcessRawOutput shows an explanatory notice instead of an empty
            // box.
            if (recording.postProcessRawOutput.isNullOrBlank()) {
                Text(
                    text = "这次没有保存 LLM 原始输出。可能是旧记录、未使用 LLM 重写，或模型没有返回可保存的文本。",
                    style = EasyTypeTheme.typography.bodyMedium,
                    color = EasyTypeTheme.statusColors.info,
                )
            } else {
                // The raw output is shown without extra padding at the top, unlike the comparison
                // blocks, because no label precedes it.
                SelectionContainer {
                    Text(
                        text = recording.postProcessRawOutput,
                        style = EasyTypeTheme.typography.bodyMedium,
                        color = EasyTypeTheme.colors.onSurface,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(EasyTypeTheme.shapes.small)
                            .background(EasyTypeTheme.colors.surfaceContainerLowest)
                            .padding(10.dp),
                    )
                }
            }
        }
    }
}
