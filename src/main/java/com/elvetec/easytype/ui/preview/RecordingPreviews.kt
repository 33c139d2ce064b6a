/*
 * Feeds the stateless recording-screen content functions fixed strings and flags, with one preview
 * function for each state or variant. The active and paused previews share SAMPLE_LIVE and the
 * positional 73.0. The confirming previews get either SAMPLE_CLEANED or an error string.
 * allOnlineConn returns null, so the confirming error preview is the only one that passes a
 * concrete AsrConnectivityState.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import com.elvetec.easytype.data.service.AsrConnectivity
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.ui.RecordingActivePreviewContent
import com.elvetec.easytype.ui.RecordingConfirmingPreviewContent
import com.elvetec.easytype.ui.RecordingIdlePreviewContent
import com.elvetec.easytype.ui.RecordingPausedPreviewContent

/**
 * 在 Android Studio 中直接预览「录音屏五态」的 UI，无需装机也无需触发
 * 真实录音 / 转写 / 引擎调用 —— Preview 直接用假数据（[AsrConnectivityState] / 字符串 /
 * 时长）填充无状态的 RecordingContent 系列函数，迭代 UI 时立刻可见效果。
 *
 * 全部用纯构造的数据（无 ViewModel/Repository），可在 Android Studio 的 Preview 面板
 * 直接渲染。
 */

@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true, widthDp = 320, heightDp = 600, name = "V1_3 录音中")
fun RecordingRecordingPreview() {
    // 73.0 binds to the first parameter of RecordingActivePreviewContent by position, while the
    // other arguments are named; the paused previews pass the same value the same way.
    RecordingActivePreviewContent(
        73.0,
        translatedPreview = SAMPLE_LIVE,
        conn = allOnlineConn(),
    )
}

@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true, widthDp = 320, heightDp = 600, name = "V1_3 就绪")
fun RecordingIdlePreview() {
    // 注：ready 态仅渲染上排 header，无 live preview block / 无底 bar，其余参数取默认值。
    RecordingIdlePreviewContent(conn = allOnlineConn())
}

@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true, widthDp = 320, heightDp = 600, name = "V1_3 已暂停")
fun RecordingPausedPreview() {
    RecordingPausedPreviewContent(
        73.0,
        translatedPreview = SAMPLE_LIVE,
        isTranscribing = false,
        isPostProcessing = false,
        conn = allOnlineConn(),
    )
}

@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true, widthDp = 320, heightDp = 600, name = "V1_3 已暂停 · 后处理失败")
fun RecordingPausedFailedPreview() {
    // This matches RecordingPausedPreview except that isPostProcessing is true, so the two
    // previews differ in that one flag.
    RecordingPausedPreviewContent(
        73.0,
        translatedPreview = SAMPLE_LIVE,
        isTranscribing = false,
        isPostProcessing = true,
        conn = allOnlineConn(),
    )
}

@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true, widthDp = 320, heightDp = 600, name = "V1_3 完成页 · 后处理中")
fun RecordingConfirmingPreview() {
    // finalText is set and error is null; the error preview below reverses both, with finalText
    // null and error set.
    RecordingConfirmingPreviewContent(
        finalText = SAMPLE_CLEANED,
        error = null,
        conn = allOnlineConn(),
    )
}

@Composable
@androidx.compose.ui.tooling.preview.Preview(showBackground = true, widthDp = 320, heightDp = 600, name = "V1_3 完成页 · 失败降级")
fun RecordingConfirmingErrorPreview() {
    // This is the only preview with a non-null connectivity state: OFFLINE, the provider label
    // "DashScope", and its own errorMessage, kept separate from the error text above.
    RecordingConfirmingPreviewContent(
        finalText = null,
        error = "转写失败：网络连接超时，请检查 ASR 服务配置后重试。",
        conn = AsrConnectivityState(AsrConnectivity.OFFLINE, "DashScope", errorMessage = "连接超时"),
    )
}

private const val SAMPLE_LIVE = "今天我们来聊一聊 EasyType 的截图测试方案，核心是把界面拆成无状态的 Content 组件，这样预览就能直接喂假数据，不必启动录音和转写流程。"

/**
 * A punctuated, lightly reworded form of SAMPLE_LIVE, used only by the confirming preview.
 */
private const val SAMPLE_CLEANED = "今天我们来聊一聊 EasyType 的截图测试方案。核心思路是把界面拆成无状态的 Content 组件，这样预览就可以直接喂入假数据，不必启动真实的录音与转写流程。"

/** 预览用的连通态；不提供具体状态，返回 null。 */
private fun allOnlineConn(): AsrConnectivityState? = null
