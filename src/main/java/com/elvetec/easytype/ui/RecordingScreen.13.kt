package com.elvetec.easytype.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.elvetec.easytype.data.service.AsrConnectivity
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.data.service.LlmConnectivity
import com.elvetec.easytype.data.service.LlmConnectivityState
import com.elvetec.easytype.data.service.OcrConnectivity
import com.elvetec.easytype.data.service.OcrConnectivityState
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// Connectivity pill of the recording screen: a clickable row of three status
// dots for the recognition, polishing and screen services, with a dropdown
// menu behind it. Declared elsewhere in this file:
//   private fun ConnectivityDotLabel(color: Color, isOnline: Boolean, label: String)
//   private fun connectivityMenuContent(asrState, llmState, ocrState, onlineColor, offlineColor, neutralColor, scope)
@Composable
private fun ConnectivityPill(
    asrState: AsrConnectivityState,
    llmState: LlmConnectivityState,
    ocrState: OcrConnectivityState,
    onRequestCheck: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The expanded state resets to closed whenever the pill leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // These colours are read once and shared by the dots and the menu so both always match.
    val onlineColor = EasyTypeTheme.colors.connectivityOnline
    val offlineColor = EasyTypeTheme.colors.connectivityOffline
    val neutralColor = EasyTypeTheme.colors.connectivityNeutral

    Box(modifier = modifier) {
        // Modifier order matters. The clip comes first so the ripple and background follow the
        // pill shape, and the padding comes last so the whole padded pill is clickable.
        Row(
            modifier = Modifier
                .clip(EasyTypeShapeTokens.pill)
                .clickable {
                    // Opening the menu and requesting a check in the same tap shows the current
                    // states at once. Any updated states arrive as new parameters and recompose
                    // the open menu.
                    expanded = true
                    onRequestCheck()
                }
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .padding(horizontal = EasyTypeDimens.space10, vertical = EasyTypeDimens.space4),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
        ) {
            ConnectivityDotLabel(asrDotColor(asrState, onlineColor, offlineColor, neutralColor), asrState.status == AsrConnectivity.ONLINE, "识别")
            ConnectivityDotLabel(llmDotColor(llmState, onlineColor, offlineColor, neutralColor), llmState.status == LlmConnectivity.ONLINE, "润色")
            ConnectivityDotLabel(ocrDotColor(ocrState, onlineColor, offlineColor, neutralColor), ocrState.status == OcrConnectivity.ONLINE, "屏幕")
        }

        // Placed inside the Box, the menu anchors to the pill.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // The DropdownMenu's column scope is passed on so the menu items can be laid out
            // inside it.
            connectivityMenuContent(
                asrState, llmState, ocrState,
                onlineColor, offlineColor, neutralColor,
                this,
            )
        }
    }
}

/**
 * Only ONLINE and OFFLINE get their own colours. Every other status falls back to the neutral
 * colour.
 */
private fun asrDotColor(s: AsrConnectivityState, on: Color, off: Color, n: Color) = when (s.status) {
    AsrConnectivity.ONLINE -> on; AsrConnectivity.OFFLINE -> off; else -> n
}
private fun llmDotColor(s: LlmConnectivityState, on: Color, off: Color, n: Color) = when (s.status) {
    LlmConnectivity.ONLINE -> on; LlmConnectivity.OFFLINE -> off; else -> n
}
private fun ocrDotColor(s: OcrConnectivityState, on: Color, off: Color, n: Color) = when (s.status) {
    OcrConnectivity.ONLINE -> on; OcrConnectivity.OFFLINE -> off; else -> n
}
