/*
 * Shows the debug console in two previews. One gets six sample log entries across four levels. The
 * other gets an empty list.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.elvetec.easytype.data.util.LogEntry
import com.elvetec.easytype.data.util.LogLevel
import com.elvetec.easytype.ui.DebugConsoleContent

import java.util.Date

/**
 * [DebugConsoleContent] — 预览。
 */
private fun entry(level: LogLevel, message: String, epochMillis: Long): LogEntry =
    LogEntry(timestamp = Date(epochMillis), level = level, message = message)

/** 固定时间基准。 */
private const val T0: Long = 1717700000000L

/** 多条不同级别的示例日志。 */
private fun sampleLogs(): List<LogEntry> = listOf(
    entry(LogLevel.INFO, "SessionManager: 状态切换 IDLE → RECORDING", T0),
    entry(LogLevel.DEBUG, "AudioRecorder: 采样率 16000Hz, 单声道", T0 + 1000),
    entry(LogLevel.INFO, "ASR: 上传音频片段 (3.2s)", T0 + 2000),
    entry(LogLevel.WARN, "ASR: 请求超时，重试第 1 次", T0 + 3000),
    entry(LogLevel.INFO, "ASR: 转写完成，识别到 12 个字", T0 + 4000),
    entry(LogLevel.ERROR, "TextInjector: 无障碍服务未连接，注入失败", T0 + 5000),
)

@Preview
@Composable
fun DebugConsolePopulatedPreview() {
    // sampleLogs() builds a new list on each call. Timestamps start from the fixed base T0 and are
    // spaced 1000 ms apart, so the sixth entry is at T0 + 5000. The rendered times therefore come
    // out the same every time instead of following the clock.
    DebugConsoleContent(entries = sampleLogs())
}

@Preview
@Composable
fun DebugConsoleEmptyPreview() {
    // This checks how the console renders when it has no entries.
    DebugConsoleContent(entries = emptyList())
}
