package com.elvetec.easytype.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.data.service.AsrConnectivity
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.data.service.LlmConnectivity
import com.elvetec.easytype.data.service.LlmConnectivityState
import com.elvetec.easytype.data.service.OcrConnectivity
import com.elvetec.easytype.data.service.OcrConnectivityState
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

@Composable
private fun CorrectionConfirmButton(onConfirm: (String) -> Unit, state: MutableState<String>) {
    PrimaryButton("确认", { submitCorrection(onConfirm, state) }, enabled = correctionText(state).isNotBlank())
}

private fun submitCorrection(onConfirm: (String) -> Unit, state: MutableState<String>) {
    // Checked again here so onConfirm never gets blank text, whatever the button's enabled state.
    if (correctionText(state).isNotBlank()) onConfirm(correctionText(state))
}

@Composable
private fun CorrectionCancelButton(onCancel: () -> Unit) {
    TextActionButton("取消", onCancel, Modifier, true, true)
}

/**
 * Unlike the dot colour, UNCONFIGURED counts here too, and every service, OCR included, is weighed
 * the same.
 */
private fun connectivityNeedsAttention(
    asr: AsrConnectivityState,
    llm: LlmConnectivityState,
    ocr: OcrConnectivityState,
): Boolean =
    asr.status == AsrConnectivity.OFFLINE ||
        asr.status == AsrConnectivity.UNCONFIGURED ||
        llm.status == LlmConnectivity.OFFLINE ||
        llm.status == LlmConnectivity.UNCONFIGURED ||
        ocr.status == OcrConnectivity.OFFLINE ||
        ocr.status == OcrConnectivity.UNCONFIGURED

@Composable
private fun ConnectivityDot(
    asr: AsrConnectivityState,
    llm: LlmConnectivityState,
    ocr: OcrConnectivityState,
    ocrState: OcrUiState,
    onRequestCheck: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Remembered so the open state survives recomposition. The dropdown dismiss and the dot click
    // are the only writers.
    val menuOpen = remember { mutableStateOf(false) }
    val online = EasyTypeTheme.colors.connectivityOnline
    val offline = EasyTypeTheme.colors.connectivityOffline
    val neutral = EasyTypeTheme.colors.connectivityNeutral
    // Offline is checked before online, so one offline service (OCR included) turns the dot
    // offline even when ASR and LLM are both online.
    val anyOffline = asr.status == AsrConnectivity.OFFLINE ||
        llm.status == LlmConnectivity.OFFLINE ||
        ocr.status == OcrConnectivity.OFFLINE
    // OCR is not required for the dot to show as online
    val allOnline = asr.status == AsrConnectivity.ONLINE &&
        llm.status == LlmConnectivity.ONLINE
    // Any mix that is neither offline nor fully online, such as an UNCONFIGURED service, shows as
    // neutral.
    val dotColor = when {
        anyOffline -> offline
        allOnline -> online
        else -> neutral
    }
    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .clickable {
                    // The menu opens and a new check is requested in the same click. The menu
                    // first lists the states passed in now and shows newer ones only after they
                    // arrive as new parameters.
                    menuOpen.setMenuOpen(true)
                    onRequestCheck()
                }
                .padding(EasyTypeDimens.space8),
            contentAlignment = Alignment.Center,
        ) {
            StatusDot(dotColor, allOnline, Modifier.size(EasyTypeDimens.statusDotMd))
        }
        DropdownMenu(
            expanded = menuOpen.isMenuOpen(),
            onDismissRequest = { menuOpen.setMenuOpen(false) },
        ) {
            connectivityMenuContent(
                asr, llm, ocr, ocrState,
                online, offline, neutral,
            )
        }
    }
}

/**
 * Every status besides ONLINE and OFFLINE, such as UNCONFIGURED, falls to neutral. The LLM and OCR
 * versions below follow the same rule.
 */
private fun asrDotColor(state: AsrConnectivityState, online: Color, offline: Color, neutral: Color): Color =
    when (state.status) {
        AsrConnectivity.ONLINE -> online
        AsrConnectivity.OFFLINE -> offline
        else -> neutral
    }

private fun llmDotColor(state: LlmConnectivityState, online: Color, offline: Color, neutral: Color): Color =
    when (state.status) {
        LlmConnectivity.ONLINE -> online
        LlmConnectivity.OFFLINE -> offline
        else -> neutral
    }

private fun ocrDotColor(state: OcrConnectivityState, online: Color, offline: Color, neutral: Color): Color =
    when (state.status) {
        OcrConnectivity.ONLINE -> online
        OcrConnectivity.OFFLINE -> offline
        else -> neutral
    }

private fun MutableState<Boolean>.isMenuOpen(): Boolean = value

private fun MutableState<Boolean>.setMenuOpen(open: Boolean) {
    value = open
}
