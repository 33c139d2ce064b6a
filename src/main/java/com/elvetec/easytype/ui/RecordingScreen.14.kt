package com.elvetec.easytype.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import com.elvetec.easytype.data.service.AsrConnectivity
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.data.service.LlmConnectivity
import com.elvetec.easytype.data.service.LlmConnectivityState
import com.elvetec.easytype.data.service.OcrConnectivity
import com.elvetec.easytype.data.service.OcrConnectivityState
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

@Composable
internal fun ConnectivityPillMenuContent(
    asr: AsrConnectivityState,
    llm: LlmConnectivityState,
    ocr: OcrConnectivityState,
    onlineColor: Color,
    offlineColor: Color,
    unknownColor: Color,
) {
    Column(
        modifier = Modifier
            .widthIn(max = EasyTypeDimens.menuMaxWidth)
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8),
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space10),
    ) {
        // ASR 行
        run {
            val c = asrDot(asr, onlineColor, offlineColor, unknownColor)
            // This flag only decides filled versus hollow. The colour comes from asrDot.
            val online = asr.status == AsrConnectivity.ONLINE
            val msg = when (asr.status) {
                // The latency suffix appears only when latencyMs is non-null, e.g. "畅通 · 120ms".
                // Otherwise the text is just "畅通".
                AsrConnectivity.ONLINE -> "畅通" + (asr.latencyMs?.let { " · ${it}ms" } ?: "")
                AsrConnectivity.OFFLINE -> asr.message
                AsrConnectivity.UNCONFIGURED -> "未配置"
                AsrConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(c, online, "语音识别", asr.providerLabel, msg)
        }
        // LLM 行
        run {
            val c = llmDot(llm, onlineColor, offlineColor, unknownColor)
            val online = llm.status == LlmConnectivity.ONLINE
            val msg = when (llm.status) {
                LlmConnectivity.ONLINE -> "畅通" + (llm.latencyMs?.let { " · ${it}ms" } ?: "")
                LlmConnectivity.OFFLINE -> llm.message
                LlmConnectivity.UNCONFIGURED -> "未配置"
                LlmConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(c, online, "润色", llm.providerLabel, msg)
        }
        // OCR 行
        run {
            val c = ocrDot(ocr, onlineColor, offlineColor, unknownColor)
            val online = ocr.status == OcrConnectivity.ONLINE
            val msg = when (ocr.status) {
                OcrConnectivity.ONLINE -> "畅通" + (ocr.latencyMs?.let { " · ${it}ms" } ?: "")
                OcrConnectivity.OFFLINE -> ocr.message
                OcrConnectivity.UNCONFIGURED -> "未配置"
                // Only OCR has a DISABLED state. Each `when` lists every status, so a new status
                // fails to compile until it is given text here.
                OcrConnectivity.DISABLED -> "未启用"
                OcrConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(c, online, "屏幕 OCR", ocr.providerLabel, msg)
        }
    }
}

@Composable
private fun StatusDot(color: Color, filled: Boolean, modifier: Modifier = Modifier) {
    val size = modifier.size(EasyTypeDimens.connectivityDot)
    if (filled) {
        Box(size.clip(CircleShape).background(color))
    } else {
        Box(
            size.drawBehind {
                drawCircle(
                    color = color,
                    radius = (this.size.minDimension - EasyTypeDimens.hairline.toPx()) / 2f,
                    style = Stroke(width = EasyTypeDimens.hairline.toPx()),
                )
            }
        )
    }
}

@Composable
private fun ConnectivityDotLabel(dotColor: Color, online: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(dotColor, online)
        Spacer(Modifier.width(EasyTypeDimens.space4))
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = EasyTypeTheme.type.caption,
        )
    }
}
