/*
 * Renders the recording list screen in Android Studio previews by passing the stateless
 * RecordingListContent two hand-built RecordingListUiState values, one with rows and one empty.
 * Both states use PREVIEW_DEVICE_ID as currentDeviceId and the same recordingsDir, so the two
 * previews differ only in the recordings list and the statsEnabled flag. sampleRecordings builds
 * the rows in memory: three carry PREVIEW_DEVICE_ID and one carries a different device id, so the
 * preview holds rows from both the current device and another one.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.ui.RecordingListContent
import com.elvetec.easytype.ui.RecordingListUiState

/**
 * 录音列表 UI Preview：覆盖「远程录音列表的渲染」。
 *
 * 用 Preview 把无状态的 [RecordingListContent] 喂一份有行、一份空态 —— 免装机预览列表
 * 的排版（行信息布局）与空态文案，迭代 UI 不必每次登眼镜端。
 *
 * 全部使用纯构造的数据（无 Repository/网络），可直接在 Android Studio 预览：
 *  - [RecordingListPopulatedPreview]：一组横跨四种状态的录音行；
 *  - [RecordingListEmptyPreview]：从未录过，主体显示空态文案与「如何录音」指引。
 */

@Composable
@Preview(showBackground = true, widthDp = 360, heightDp = 640, name = "V1_3 录音列表 · 有行")
fun RecordingListPopulatedPreview() {
    // statsEnabled is set to true only here; the empty preview leaves it at the
    // RecordingListUiState default.
    RecordingListContent(
        state = RecordingListUiState(
            recordings = sampleRecordings(),
            currentDeviceId = PREVIEW_DEVICE_ID,
            recordingsDir = "/data/preview/recordings",
            statsEnabled = true,
        ),
    )
}

/** 空态：本机从未录过（远程列表为空），主体显示「尚未录音」与如何开始录制的指引。 */
@Composable
@Preview(showBackground = true, widthDp = 360, heightDp = 640, name = "V1_3 录音列表 · 空态")
fun RecordingListEmptyPreview() {
    // The device id and directory match the populated preview, so only the empty list and the
    // default statsEnabled change between the two renders.
    RecordingListContent(
        state = RecordingListUiState(
            recordings = emptyList(),
            currentDeviceId = PREVIEW_DEVICE_ID,
            recordingsDir = "/data/preview/recordings",
        ),
    )
}

/**
 * Used by the UI state and by three of the four sample rows; the fourth row has its own id, so
 * changing this value keeps that split intact.
 */
private const val PREVIEW_DEVICE_ID = "preview-device"

/** 构造一组横跨四种状态的假录音：已完成（有 summary）/ 转写中 / 失败 / 他机设备。 */
private fun sampleRecordings(): List<Recording> = listOf(
    // 本机 · 已完成，带 AI 总结预览。
    Recording(
        id = "rec-completed",
        source = "local",
        createdAt = 1_717_000_000_000,
        durationSeconds = 12.0,
        status = RecordingStatus.COMPLETED,
        transcript = "今天开会讨论了截图测试系统的方案",
        cleanedText = "今天开会讨论了截图测试系统的方案。",
        asrProvider = "dashscope",
        deviceId = PREVIEW_DEVICE_ID,
        summary = "今天开会讨论了截图测试系统的方案。",
    ),
    // 本机 · 转写中（后台处理中），无总结 → 摘要回退到时间戳，状态色偏金。
    Recording(
        id = "rec-transcribing",
        source = "local",
        createdAt = 1_717_000_100_000,
        durationSeconds = 5.0,
        status = RecordingStatus.TRANSCRIBED,
        transcript = "正在做后处理的一段录音",
        asrProvider = "openai",
        deviceId = PREVIEW_DEVICE_ID,
    ),
    // 本机 · 失败，展示原始错误，状态色偏红。
    Recording(
        id = "rec-failed",
        source = "local",
        createdAt = 1_717_000_200_000,
        durationSeconds = 3.0,
        status = RecordingStatus.FAILED,
        deviceId = PREVIEW_DEVICE_ID,
        errorMessage = "转写失败：网络超时",
    ),
    // 他机设备 · 已完成（智能过滤下不显示，预览便于对照 currentDeviceId 的过滤）。
    Recording(
        id = "rec-other-device",
        source = "local",
        createdAt = 1_717_000_300_000,
        durationSeconds = 8.0,
        status = RecordingStatus.COMPLETED,
        deviceId = "some-other-device",
        title = "来自另一台设备的录音",
    ),
)
