package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.data.service.AsrConnectivity
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.data.service.LlmConnectivity
import com.elvetec.easytype.data.service.LlmConnectivityState
import com.elvetec.easytype.data.service.OcrConnectivity
import com.elvetec.easytype.data.service.OcrConnectivityState
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// Content of the connectivity dot menu: one row each for ASR, LLM and OCR connectivity,
// followed by the recognized OCR text when it is ready.
@Composable
private fun ColumnScope.connectivityDotMenuContent(
    asr: AsrConnectivityState,
    llm: LlmConnectivityState,
    ocr: OcrConnectivityState,
    ocrUi: OcrUiState,
    onlineColor: Long,
    offlineColor: Long,
    idleColor: Long,
) {
    // The max width makes long status messages wrap instead of widening the menu.
    Column(
        modifier = Modifier
            .widthIn(max = EasyTypeDimens.menuMaxWidth)
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8),
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space10),
    ) {
        // ── 语音识别 ──
        run {
            val dotColor = connectivityDotAsr(asr, onlineColor, offlineColor, idleColor)
            // Only ONLINE counts as online; UNKNOWN and UNCONFIGURED are passed as false.
            val online = asr.status == AsrConnectivity.ONLINE
            val provider = asr.providerLabel
            val status = when (asr.status) {
                // The latency suffix appears only when latencyMs is non-null: 120 gives "畅通 ·
                // 120ms", null gives plain "畅通".
                AsrConnectivity.ONLINE -> "畅通${asr.latencyMs?.let { " · ${it}ms" } ?: ""}"
                // Offline rows show the state's own message text as the status.
                AsrConnectivity.OFFLINE -> asr.message
                AsrConnectivity.UNCONFIGURED -> "未配置"
                AsrConnectivity.UNKNOWN -> "检测中…"
            }
            connectivityDetailRow(dotColor, online, "语音识别", provider, status)
        }

        // ── 润色 ──
        run {
            val dotColor = connectivityDotLlm(llm, onlineColor, offlineColor, idleColor)
            val online = llm.status == LlmConnectivity.ONLINE
            val provider = llm.providerLabel
            val status = when (llm.status) {
                LlmConnectivity.ONLINE -> "畅通${llm.latencyMs?.let { " · ${it}ms" } ?: ""}"
                LlmConnectivity.OFFLINE -> llm.message
                LlmConnectivity.UNCONFIGURED -> "未配置"
                LlmConnectivity.UNKNOWN -> "检测中…"
            }
            connectivityDetailRow(dotColor, online, "润色", provider, status)
        }

        // ── 屏幕 OCR ──
        run {
            val dotColor = connectivityDotOcr(ocr, onlineColor, offlineColor, idleColor)
            val online = ocr.status == OcrConnectivity.ONLINE
            val provider = ocr.providerLabel
            // This `when` has no else branch, so it must cover every status. OCR alone has
            // DISABLED, which the other two rows don't handle.
            val status = when (ocr.status) {
                OcrConnectivity.ONLINE -> "畅通${ocr.latencyMs?.let { " · ${it}ms" } ?: ""}"
                OcrConnectivity.OFFLINE -> ocr.message
                OcrConnectivity.UNCONFIGURED -> "未配置"
                OcrConnectivity.DISABLED -> "未启用"
                OcrConnectivity.UNKNOWN -> "检测中…"
            }
            connectivityDetailRow(dotColor, online, "屏幕 OCR", provider, status)
        }

        // Only the Ready state adds a preview; every other OCR state leaves the menu as the three
        // rows alone.
        val readyOcr = ocrUi as? OcrUiState.Ready
        if (readyOcr != null) {
            // Blank text, including whitespace only, is replaced with a placeholder so an empty
            // OCR result still shows as a visible line.
            val preview = readyOcr.text.ifBlank { "（未识别到文字）" }
            Text(
                text = preview,
                style = EasyTypeTheme.type.captionSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
