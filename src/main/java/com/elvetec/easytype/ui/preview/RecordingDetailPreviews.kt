/*
 * Renders the recording detail screen with fixed sample data by calling RecordingDetailContent
 * directly. There is a fully processed case and a partly failed case. Both share the sample
 * strings and the slice builder, so the two previews differ only in status, failure fields and the
 * slice outcome.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.ui.RecordingDetailContent

private const val DEVICE = "this-device"

/**
 * The three strings are stages of one utterance: raw without punctuation, cleaned, and corrected
 * with an extra trailing clause. This makes each text field visibly distinct.
 */
private const val SAMPLE_CLEANED =
    "今天我们来聊一聊 EasyType 的截图测试方案。核心思路是把界面拆成无状态的 Content 组件，这样预览就可以直接喂入假数据，不必启动真实的录音与转写流程。"
private const val SAMPLE_CORRECTED =
    "今天我们来聊一聊 EasyType 的截图测试方案。核心思路是把界面拆成无状态的 Content 组件，这样预览就可以直接喂入假数据，不必启动真实的录音与转写流程，出图也更稳定可控。"
private const val SAMPLE_RAW =
    "今天我们来聊一聊 easytype 的截图测试方案核心是把界面拆成无状态的 content 组件这样预览就能直接喂假数据不必启动录音和转写流程"

/**
 * Builds two slices of transcription "rec" whose durations of 38.0 and 35.0 sum to the recordings'
 * 73.0. With failedLast, slice index 1 becomes FAILED with null text and an error message.
 */
private fun sampleSlices(failedLast: Boolean = false): List<Slice> = listOf(
    Slice(
        transcriptionId = "rec",
        index = 0,
        fileName = "0.m4a",
        status = SliceStatus.COMPLETED,
        text = "今天我们来聊一聊 EasyType 的截图测试方案，",
        durationSec = 38.0,
        modelLabel = "DashScope",
    ),
    Slice(
        transcriptionId = "rec",
        index = 1,
        fileName = "1.m4a",
        status = if (failedLast) SliceStatus.FAILED else SliceStatus.COMPLETED,
        text = if (failedLast) null else "核心思路是把界面拆成无状态的 Content 组件。",
        durationSec = 35.0,
        modelLabel = "DashScope",
        errorMessage = if (failedLast) "网络连接超时" else null,
    ),
)

@Preview
@Composable
fun RecordingDetailPolishedPreview() {
    // Fills every optional field, including correctedText, IME context and raw VLM output, with
    // the same machineId on both recording and call.
    RecordingDetailContent(
        recording = Recording(
            id = "rec-polished",
            timestamp = 1_718_000_000_000L,
            duration = 73.0,
            status = RecordingStatus.COMPLETED,
            textLength = 2,
            text = SAMPLE_RAW,
            processedText = SAMPLE_CLEANED,
            model = "DashScope · qwen3-asr-flash",
            machineId = "this-device",
            hasFailedSlices = false,
            correctedText = SAMPLE_CORRECTED,
            imeContextAtRecording = "输入框：会议纪要草稿\n窗口 OCR：飞书 - 项目周报",
            vlmInferRaw = "{\"cleaned\":\"……\",\"reason\":\"修正口语化重复\"}",
        ),
        slices = sampleSlices(),
        machineId = "this-device",
    )
}

@Preview
@Composable
fun RecordingDetailFailedPreview() {
    // Keeps only slice 0's text and leaves processedText null, matching the sample slices where
    // the second segment failed.
    RecordingDetailContent(
        recording = Recording(
            id = "rec-failed",
            timestamp = 1_718_000_000_000L,
            duration = 73.0,
            status = RecordingStatus.FAILED,
            textLength = 2,
            text = "今天我们来聊一聊 EasyType 的截图测试方案，",
            processedText = null,
            model = "DashScope · qwen3-asr-flash",
            machineId = "this-device",
            errorMessage = "部分转写失败：第 2 段网络连接超时",
            hasFailedSlices = true,
        ),
        slices = sampleSlices(failedLast = true),
        machineId = "this-device",
    )
}
