/*
 * Compose settings UI for on-device speech-recognition models. It has two parts: a list section
 * with one row per model spec, and a detail panel with an intro, a file area that depends on the
 * download status, a parameter editor and a local test area. Everything comes in as parameters
 * (specs, a status map keyed by spec id, config, test flags and results), and every user action
 * goes back out through callbacks. The composables keep no state of their own apart from the chip
 * row's scroll position. A config edit only emits a changed copy, so the caller must store it and
 * pass it back before the screen shows the change.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elvetec.easytype.data.model.EdgeAsrConfig
import com.elvetec.easytype.data.model.EdgeAsrModelSpec
import com.elvetec.easytype.data.service.EdgeAsrManager
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// 端侧大模型（EdgeASR）的通用 UI：模型列表分组 + 详情面板。

private fun fmtBytes(b: Long): String {
    // Uses binary units: bytes are divided by 1024 twice. For example, 2147483648 bytes is 2048 MB
    // and prints "2.0 GB", while 1572864 bytes is 1.5 MB and rounds half-up to "2 MB".
    // String.format uses the default locale, so the decimal separator can differ between devices.
    val mb = b / 1024.0 / 1024.0
    return if (mb >= 1024) "%.1f GB".format(mb / 1024) else "%.0f MB".format(mb)
}

/**
 * A null status, and any status not matched above (including a model that is absent from the map),
 * falls to the "not downloaded" label with the spec's full size. The Ready label also shows
 * spec.totalBytes, not bytes taken from the status.
 */
private fun statusLabel(status: EdgeAsrManager.Status?, spec: EdgeAsrModelSpec): String = when (status) {
    is EdgeAsrManager.Status.Ready -> "已下载 · ${fmtBytes(spec.totalBytes)}"
    is EdgeAsrManager.Status.Downloading -> "下载中 ${status.percent}%"
    is EdgeAsrManager.Status.Partial -> "已下 ${status.percent}% · 可续传"
    is EdgeAsrManager.Status.Verifying -> "校验中…"
    is EdgeAsrManager.Status.Error -> "失败 · 可重试"
    else -> "未下载 · ${fmtBytes(spec.totalBytes)}"
}

/**
 * 端侧大模型分组（section header + container）。
 * 点一行 → onOpen(spec)，由调用方决定怎么展开详情。
 */
@Composable
fun EdgeAsrSection(
    specs: List<EdgeAsrModelSpec>,
    statuses: Map<String, EdgeAsrManager.Status>,
    onOpen: (EdgeAsrModelSpec) -> Unit,
    extraRows: @Composable () -> Unit = {},
) {
    // Renders a header plus one container, with a clickable row per spec in list order. An empty
    // specs list leaves only extraRows in the container.
    SettingsSectionHeader("端侧大模型")
    SettingsGroupContainer {
        specs.forEachIndexed { i, spec ->
            if (i > 0) SettingsDivider()
            SettingsRow(
                icon = null,
                title = "${spec.displayName} · ${spec.vendorLabel}",
                subtitle = statusLabel(statuses[spec.id], spec),
                onClick = { onOpen(spec) },
            )
        }
        // Caller-supplied rows are drawn after the model rows in the same container, and no
        // divider is added before them.
        extraRows()
    }
}

/**
 * 端侧大模型详情面板：简介 → 模型文件（下载/删除）→ 调试参数 → 本地测试。
 */
@Composable
fun EdgeAsrModelDetail(
    spec: EdgeAsrModelSpec,
    status: EdgeAsrManager.Status?,
    testing: Boolean,
    isRecording: Boolean,
    lastResult: EdgeAsrManager.TestResult?,
    lastError: String?,
    config: EdgeAsrConfig,
    onConfigChange: (EdgeAsrConfig) -> Unit,
    onDownload: () -> Unit,
    onCancelDownload: () -> Unit,
    onDelete: () -> Unit,
    onTestSample: () -> Unit,
    onToggleRecord: () -> Unit,
) {
    // Computed once per composition. It decides only whether the test section shows its buttons or
    // a hint, while the file section branches on status by itself.
    val ready = status is EdgeAsrManager.Status.Ready

    // 1) 简介
    SettingsGroupContainer {
        Column(
            modifier = Modifier
                .padding(EasyTypeDimens.space16),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = spec.blurb,
                style = EasyTypeTheme.type.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // This line is fixed for every spec. Only the size changes, taken from
            // spec.totalBytes.
            Text(
                text = "体积约 ${fmtBytes(spec.totalBytes)} · 引擎 sherpa-onnx · CPU 推理",
                style = EasyTypeTheme.type.captionSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = EasyTypeDimens.space6),
            )
        }
    }

    // 2) 模型文件
    SettingsSectionHeader("模型文件")
    SettingsGroupContainer {
        // There are four explicit states. Error, null and any other status all fall to the else
        // branch, which offers a download.
        when (status) {
            is EdgeAsrManager.Status.Downloading -> {
                Column(
                    modifier = Modifier
                        .padding(EasyTypeDimens.space16),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "下载中 ${status.percent}% · ${status.currentFile}",
                        style = EasyTypeTheme.type.caption,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // Maps percent to a 0–1 fraction, so 50 becomes 0.5f. It reads status.percent
                    // directly, so it follows each new status value the caller passes in.
                    LinearProgressIndicator(
                        progress = { status.percent / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = EasyTypeDimens.space8),
                    )
                    // This shows the status's own byte counts, while the summary lines elsewhere
                    // use spec.totalBytes.
                    Text(
                        text = "${fmtBytes(status.downloadedBytes)} / ${fmtBytes(status.totalBytes)}",
                        style = EasyTypeTheme.type.tiny,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Cancel appears only while the status is Downloading. No other state offers
                    // it.
                    TextActionButton(
                        text = "取消",
                        onClick = onCancelDownload,
                        modifier = Modifier.padding(top = EasyTypeDimens.space8),
                        compact = true,
                    )
                }
            }
            is EdgeAsrManager.Status.Partial -> {
                Column(
                    modifier = Modifier
                        .padding(EasyTypeDimens.space16),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "已下载 ${status.percent}%（${fmtBytes(status.downloadedBytes)} / ${fmtBytes(status.totalBytes)}）",
                        style = EasyTypeTheme.type.caption,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Text(
                        text = "上次没下完。继续下载会从断点续传，不会重抓已下的部分。",
                        style = EasyTypeTheme.type.captionSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = EasyTypeDimens.space8),
                    )
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Resume calls the same onDownload as a fresh download, so the caller
                        // decides from its own state whether to continue from the partial files.
                        PrimaryButton(text = "继续下载", onClick = onDownload)
                        // This only calls onDelete. It does not start a new download, so the user
                        // must press download again after the status resets.
                        TextActionButton(text = "删除重下", onClick = onDelete, danger = true)
                    }
                }
            }
            is EdgeAsrManager.Status.Verifying -> {
                // No buttons appear during verification, so the user cannot delete or restart
                // until the status moves on.
                Text(
                    text = "校验文件完整性…",
                    style = EasyTypeTheme.type.caption,
                    modifier = Modifier.padding(EasyTypeDimens.space16),
                )
            }
            is EdgeAsrManager.Status.Ready -> {
                // Shows spec.totalBytes as the size, not the measured size on disk.
                SettingsRow(
                    icon = null,
                    title = "已下载",
                    showChevron = false,
                    trailing = {
                        Text(
                            text = fmtBytes(spec.totalBytes),
                            style = EasyTypeTheme.type.caption,
                            color = EasyTypeTheme.colors.complete,
                        )
                    },
                )
                SettingsDivider()
                // Delete is the only action in the Ready state. What happens next depends on the
                // status the caller passes back.
                SettingsRow(
                    icon = null,
                    title = "删除模型文件",
                    danger = true,
                    showChevron = false,
                    onClick = onDelete,
                )
            }
            else -> {
                // The message comes only from an Error status. When err is null (for a null status
                // or a non-error one), this branch is the plain first-download prompt.
                val err = (status as? EdgeAsrManager.Status.Error)?.message
                Column(
                    modifier = Modifier
                        .padding(EasyTypeDimens.space16),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (err != null) {
                        Text(
                            text = "下载失败：$err",
                            style = EasyTypeTheme.type.caption,
                            color = EasyTypeTheme.colors.danger,
                            modifier = Modifier.padding(bottom = EasyTypeDimens.space8),
                        )
                    }
                    Text(
                        text = "点下方按钮下载到本机（约 ${fmtBytes(spec.totalBytes)}，支持断点续传）。",
                        style = EasyTypeTheme.type.captionSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = EasyTypeDimens.space8),
                    )
                    // The label changes to a retry wording only when an error message exists. The
                    // callback is the same in both cases.
                    PrimaryButton(
                        text = if (err != null) "重新下载" else "下载模型",
                        onClick = onDownload,
                    )
                }
            }
        }
    }

    // 3) 调试参数
    SettingsSectionHeader("调试参数")
    // Parameters are always editable, even before the model is downloaded.
    EdgeAsrConfigSection(spec = spec, config = config, onChange = onConfigChange)

    // 4) 本地测试：内置样本 + 真实录音
    SettingsSectionHeader("本地测试")
    SettingsGroupContainer {
        Column(
            modifier = Modifier
                .padding(EasyTypeDimens.space16),
            verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
            horizontalAlignment = Alignment.Start,
        ) {
            // Until the status is Ready, only an explanatory hint is shown and no test can start.
            if (!ready) {
                Text(
                    text = "下载完成后可在此做本地识别测试（看识别文本 + 耗时 + 实时率 RTF）。",
                    style = EasyTypeTheme.type.captionSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The sample test is disabled while a test is running or a recording is in
                    // progress, so the two tests never overlap from this UI.
                    SecondaryButton(
                        text = "内置样本测试",
                        onClick = onTestSample,
                        enabled = !testing && !isRecording,
                    )
                    // Start and stop share onToggleRecord. isRecording only swaps the button's
                    // style and label, and the caller owns the actual toggle.
                    if (isRecording) {
                        PrimaryButton(
                            text = "● 停止并识别",
                            onClick = onToggleRecord,
                        )
                    } else {
                        // Starting a recording is blocked while testing, but the stop button above
                        // is never disabled, so a recording can always be ended.
                        SecondaryButton(
                            text = "🎙 录音测试",
                            onClick = onToggleRecord,
                            enabled = !testing,
                        )
                    }
                }
                // The testing, recording and error notes are independent, so several of them can
                // show at once.
                if (testing) {
                    Text(
                        text = "识别中…",
                        style = EasyTypeTheme.type.caption,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                if (isRecording) {
                    Text(
                        text = "录音中，说一句话后点「停止并识别」。",
                        style = EasyTypeTheme.type.caption,
                        color = EasyTypeTheme.colors.accent,
                    )
                }
                if (lastError != null) {
                    Text(
                        text = "测试出错：$lastError",
                        style = EasyTypeTheme.type.caption,
                        color = EasyTypeTheme.colors.danger,
                    )
                }
                // The last result stays visible next to any new error until the caller replaces or
                // clears it.
                if (lastResult != null) {
                    SettingsDivider()
                    Column(
                        modifier = Modifier.padding(top = EasyTypeDimens.space8),
                        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space4),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("识别结果", style = EasyTypeTheme.type.captionSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        Text(
                            lastResult.text.ifBlank { "（无语音 / 空）" },
                            style = EasyTypeTheme.type.bodySmall,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        // Audio length prints with 1 decimal and RTF with 3. For example, audioSec
                        // 3.25 prints "3.3s" and rtf 0.12345 prints "0.123". The language suffix
                        // is added only when lang is non-null.
                        Text(
                            "音频 ${"%.1f".format(lastResult.audioSec)}s · 加载 ${lastResult.loadMs}ms · 推理 ${lastResult.inferMs}ms · RTF ${"%.3f".format(lastResult.rtf)}${lastResult.lang?.let { " · $it" } ?: ""}",
                            style = EasyTypeTheme.type.monoCaption,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * 可调识别参数面板。
 * language 与 ITN 仅 SenseVoice 暴露；其它模型显示只读提示。
 */
@Composable
private fun EdgeAsrConfigSection(
    spec: EdgeAsrModelSpec,
    config: EdgeAsrConfig,
    onChange: (EdgeAsrConfig) -> Unit,
) {
    SettingsGroupContainer {
        Column(
            modifier = Modifier
                .padding(EasyTypeDimens.space16),
            verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space12),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only specs with isSenseVoice get the language chips and ITN switch. For other models
            // those fields stay in the config unchanged, and only a note is shown.
            if (spec.isSenseVoice) {
                ConfigLabel(title = "识别语种 language", hint = "中英混说先试 auto，再试 zh 对比效果")
                // A chip is highlighted by plain string equality. If config.language is not in
                // SENSE_VOICE_LANGS, no chip appears selected until one is tapped.
                ConfigChips(
                    options = EdgeAsrConfig.SENSE_VOICE_LANGS,
                    selected = config.language,
                    onSelect = { onChange(config.copy(language = it)) },
                )
                // 逆文本规整（ITN）开关
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "逆文本规整 ITN（数字/标点）",
                        modifier = Modifier.weight(1f),
                        style = EasyTypeTheme.type.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    // The switch emits a copy with only useItn changed. It redraws only after the
                    // caller passes the new config back.
                    EasyTypeSwitch(
                        checked = config.useItn,
                        onCheckedChange = { onChange(config.copy(useItn = it)) },
                    )
                }
            } else {
                // 非 SenseVoice 模型：不提供语种选择
                Text(
                    text = "该模型本就 中/英 双语，无需选语种。",
                    style = EasyTypeTheme.type.captionSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // The stepper limits edits to the range 1–8, but an out-of-range value from the config
            // is shown as it is. For example, 10 shows "10": "+" does nothing and "−" emits 9.
            ConfigStepper(
                label = "推理线程 numThreads",
                value = config.numThreads,
                min = 1,
                max = 8,
                onChange = { onChange(config.copy(numThreads = it)) },
            )

            // Resets every field to the EdgeAsrConfig() defaults, including the language and ITN
            // values that are hidden for non-SenseVoice models.
            TextActionButton(
                text = "恢复默认参数",
                onClick = { onChange(EdgeAsrConfig()) },
                compact = true,
            )
        }
    }
}

/**
 * Stacks a title above a smaller hint line in secondary colour.
 */
@Composable
private fun ConfigLabel(title: String, hint: String) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(title, style = EasyTypeTheme.type.bodySmall, color = MaterialTheme.colorScheme.onSurface)
        Text(hint, style = EasyTypeTheme.type.captionSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Draws one FilterChip per option in a row that scrolls sideways, so long lists don't wrap.
 * labelOf defaults to showing the raw value.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ConfigChips(
    options: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    labelOf: (String) -> String = { it },
) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space6),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEach { opt ->
            val isSelected = opt == selected
            // Tapping the chip that is already selected still calls onSelect with the same value,
            // so the caller receives a config equal to the current one.
            FilterChip(
                selected = isSelected,
                onClick = { onSelect(opt) },
                label = {
                    Text(
                        text = labelOf(opt),
                        style = EasyTypeTheme.type.captionSmall,
                    )
                },
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = EasyTypeTheme.colors.accentDim,
                    selectedLabelColor = EasyTypeTheme.colors.onAccentContainer,
                ),
            )
        }
    }
}

/**
 * Stateless plus/minus control. Each tap checks the bounds against the value passed in and emits
 * only value±1 within [min, max]. The caller must feed the new value back, or the next tap works
 * from the old one.
 */
@Composable
private fun ConfigStepper(label: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = EasyTypeTheme.type.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // At the minimum, a tap does nothing and emits no callback.
        TextActionButton(text = "−", onClick = { if (value > min) onChange(value - 1) }, compact = true)
        Text(
            text = value.toString(),
            style = EasyTypeTheme.type.bodySmall,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(horizontal = EasyTypeDimens.space12),
        )
        // At the maximum, a tap does nothing, so the emitted values never go above max.
        TextActionButton(text = "+", onClick = { if (value < max) onChange(value + 1) }, compact = true)
    }
}
