package com.elvetec.easytype.ui

import androidx.compose.runtime.Composable
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.ui.state.AccountsStateHolder

/**
 * Every parameter has a default, so this can be called with no arguments.
 */
@Composable
fun RecordingOcrChipPreviewContent(
    state: OcrUiState = OcrUiState.Ready("EasyType OCR 测试 123\nFinalContextBuilder"),
    elapsedTime: Double = 12.0,
    liveTranscription: String = "这是一段示例转写文本",
) {
    // Only the OCR state goes to the scaffold here; no connectivity state is passed.
    RecordingPreviewScaffold(ocrState = state) {
        RecordingContent(
            elapsedTime = elapsedTime,
            liveTranscription = liveTranscription,
        )
    }
}

/**
 * All parameters are optional; stats and state default to null.
 */
@Composable
fun RecordingIdlePreviewContent(
    state: AsrConnectivityState? = null,
    stats: AccountsStateHolder.Stats? = null,
    onStart: () -> Unit = {},
) {
    RecordingPreviewScaffold(state = state) {
        IdleContent(stats, onStart)
    }
}

@Composable
fun RecordingActivePreviewContent(
    elapsedTime: Double,
    liveTranscription: String,
    state: AsrConnectivityState? = null,
) {
    RecordingPreviewScaffold(state = state) {
        RecordingContent(elapsedTime, liveTranscription)
    }
}

/**
 * Both slice flags default to false, so callers need only the elapsed time and transcription.
 */
@Composable
fun RecordingPausedPreviewContent(
    elapsedTime: Double,
    liveTranscription: String,
    slicePending: Boolean = false,
    hasFailedSlice: Boolean = false,
    state: AsrConnectivityState? = null,
) {
    RecordingPreviewScaffold(state = state) {
        PausedContent(elapsedTime, liveTranscription, slicePending, hasFailedSlice)
    }
}

@Composable
fun RecordingProcessingPreviewContent(progress: Pair<Int, Int>, state: AsrConnectivityState? = null) {
    RecordingPreviewScaffold(state = state) {
        ProcessingContent(progress)
    }
}
