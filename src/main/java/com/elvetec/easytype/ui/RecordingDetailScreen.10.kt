package com.elvetec.easytype.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.elvetec.easytype.data.util.RawTextLatencyReport
import com.elvetec.easytype.data.util.RawTextLatencyStage
import com.elvetec.easytype.ui.components.SettingsGroup
import com.elvetec.easytype.ui.components.SettingsRow
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import java.util.Locale

// This file holds one part of the recording detail screen's latency section. It draws the
// collapsible latency header, the per-stage rows, the request details and the closing summary
// line. The members below are declared in other parts of the same file and are used here:
//   private fun formatLatency(durationMs: Long): String
//   private fun formatBytes(bytes: Long): String
//   @Composable private fun DisclosureHeader(title: String, expanded: Boolean, onToggle: () -> Unit)
@Composable
private fun RawTextLatencySection(report: RawTextLatencyReport, expanded: Boolean, onToggle: () -> Unit) {
    val totalDuration = report.totalMs?.let(::formatLatency) ?: "未完整采集"
    // The upload stage is found only by its exact label. If no stage carries it, the upload part
    // is dropped from the header.
    val uploadStage = report.stages.firstOrNull { it.label == "上传请求" }
    // listOfNotNull drops parts whose data is missing. The total part always stays, with a
    // fallback text when totalMs is null.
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
        AnimatedVisibility(visible = expanded) {
            Column(Modifier.fillMaxWidth()) {
                SettingsGroup(
                    report.stages.map { stage ->
                        {
                            SettingsRow(
                                label = stage.label,
                                onClick = null,
                            ) { stageRowContent(stage) }
                        }
                    },
                )
                // Only non-null report fields become rows, and the order of the add calls is the
                // row order.
                val details = buildList {
                    report.model?.let { add("识别模型" to it) }
                    report.format?.let { add("音频格式" to it.uppercase(Locale.getDefault())) }
                    report.wireAudioBytes?.let { add("传输音频" to formatBytes(it)) }
                    report.networkType?.let { add("网络类型" to it) }
                    report.attempt?.let { attempt ->
                        val retryCount = report.retryCount ?: (attempt - 1).coerceAtLeast(0)
                        add("请求尝试" to "$attempt 次（重试 $retryCount 次）")
                    }
                    report.endpoint?.let { add("请求端点" to it) }
                }
                // The caption and its group are skipped entirely when no field produced a row.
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
                // slowestSliceIndex is zero-based but shown one-based, so index 2 reads as slice
                // 3. With no index the note covers the whole recording chain instead.
                val summary = report.slowestSliceIndex?.let { index ->
                    "第 ${index + 1} 段（最慢切片）"
                } ?: "录音总链路"
                Text(
                    text = buildString {
                        append(summary)
                        append("；")
                        // The footnote wording depends on whether the report holds only a legacy
                        // total network time.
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
    // The accent colour is used only when the stage was collected and has a duration. Any other
    // stage is drawn muted.
    Text(
        text = stage.value,
        color = if (stage.collected&&stage.durationMs != null) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        textAlign = TextAlign.End,
    )
}

@Composable
private fun detailRowContent(label: String, value: String) {
    SettingsRow(
        label = label,
        subtitle = value,
        onClick = null,
    ) {
        // Every row reaching here came from a non-null field, so the marker is constant.
        Text(
            text = "已记录",
            color = MaterialTheme.colorScheme.tertiary,
            style = EasyTypeTheme.type.captionSmall,
            textAlign = TextAlign.End
        )
    }
}
