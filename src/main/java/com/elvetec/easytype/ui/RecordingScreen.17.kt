package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.data.service.AsrConnectivity
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.data.service.LlmConnectivity
import com.elvetec.easytype.data.service.LlmConnectivityState
import com.elvetec.easytype.data.service.OcrConnectivity
import com.elvetec.easytype.data.service.OcrConnectivityState
import com.elvetec.easytype.ui.theme.EasyTypeDimens

// ── Preview scaffolding ────────────────────────────────────────────────────

@Composable
private fun RecordingPreviewScaffold(
    conn: AsrConnectivityState? = null,
    ocr: com.elvetec.easytype.app.OcrUiState = com.elvetec.easytype.app.OcrUiState.Disabled,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = EasyTypeDimens.space16,
                vertical = EasyTypeDimens.space12,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only show the top-row pills when there's anything to display.
        val showTopRow = !(conn == null && ocr is com.elvetec.easytype.app.OcrUiState.Disabled)
        if (showTopRow) {
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chip renders whenever the row shows, even for a Disabled `ocr` when only
                // `conn` is set.
                OcrStatusChip(ocr)
                // The LLM part copies the ASR status, latency and message, so both services appear
                // in the same state. The pill's OCR part is always disabled, whatever `ocr` holds.
                if (conn != null) ConnectivityPill(
                    conn,
                    LlmConnectivityState(
                        when (conn.status) {
                            // This `when` has no else branch, so adding an AsrConnectivity value
                            // won't compile until it is mapped here.
                            AsrConnectivity.ONLINE -> LlmConnectivity.ONLINE
                            AsrConnectivity.OFFLINE -> LlmConnectivity.OFFLINE
                            AsrConnectivity.UNCONFIGURED -> LlmConnectivity.UNCONFIGURED
                            AsrConnectivity.UNKNOWN -> LlmConnectivity.UNKNOWN
                        },
                        "DeepSeek",
                        conn.latencyMs,
                        conn.message,
                    ),
                    OcrConnectivityState(
                        status = OcrConnectivity.DISABLED,
                        message = "未启用",
                    ),
                )
            }
        }
        // Content is placed after the row, so it always sits beneath the status pills.
        content()
    }
}
