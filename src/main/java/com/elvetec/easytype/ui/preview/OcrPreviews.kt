/*
 * Previews the recording OCR chip on a dark background in three states. Ready carries recognised
 * text, while Running and Idle have none, and each state is passed straight to
 * RecordingOcrChipPreviewContent.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.ui.RecordingOcrChipPreviewContent

@Preview(name = "Chip · Ready", showBackground = true, backgroundColor = 0xFF0E1116)
@Composable
fun OcrChipReadyPreview() {
    RecordingOcrChipPreviewContent(
        state = OcrUiState.Ready("EasyType OCR 测试 123\nFinalContextBuilder · qwen-vl-ocr"),
    )
}

@Preview(name = "Chip · Running", showBackground = true, backgroundColor = 0xFF0E1116)
@Composable
fun OcrChipRunningPreview() {
    RecordingOcrChipPreviewContent(state = OcrUiState.Running)
}

@Preview(name = "Chip · Idle", showBackground = true, backgroundColor = 0xFF0E1116)
@Composable
fun OcrChipIdlePreview() {
    RecordingOcrChipPreviewContent(state = OcrUiState.Idle)
}
