package com.elvetec.easytype.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.ui.components.BusySpinner
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * OCR 引擎就绪状态胶囊。
 * [Disabled] 不展示；[NotReady] 非可点击胶囊；
 * [Ready] 在线色胶囊，可点击打开下拉菜单；
 * [Running] 暂停色胶囊 + [BusySpinner]。Caption 文字，半透明 surfaceVariant 背景。
 */
@Composable
private fun OcrStatusChip(state: OcrUiState) {
    // Disabled renders nothing at all, so no menu state is created for it.
    if (state is OcrUiState.Disabled) return

    // Held with remember, so the open flag survives recomposition but not removal of the chip from
    // composition.
    val menuOpen = remember { mutableStateOf(false) }
    val onlineColor = EasyTypeTheme.colors.connectivityOnline
    val runningColor = EasyTypeTheme.colors.paused
    val notReadyColor = EasyTypeTheme.colors.connectivityNeutral

    // Only Ready is clickable; NotReady and any other state fall to the neutral branch.
    val (dotColor, label, clickable) = when {
        state is OcrUiState.Ready -> Triple(onlineColor, "OCR 已就绪", true)
        state is OcrUiState.Running -> Triple(runningColor, "OCR 识别中", false)
        else -> Triple(notReadyColor, "OCR 未就绪", false)
    }

    // The Box holds the chip and the DropdownMenu together so the menu anchors to the chip.
    Box {
        // The pill is clipped before clickable, so the ripple stays inside the pill shape.
        Row(
            modifier = Modifier
                .clip(EasyTypeShapeTokens.pill)
                .then(if (clickable) Modifier.clickable { menuOpen.value = true } else Modifier)
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .padding(horizontal = EasyTypeDimens.space10, vertical = EasyTypeDimens.space4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 识别中显示 BusySpinner；其余状态显示圆点
            if (state is OcrUiState.Running) {
                BusySpinner(
                    modifier = Modifier.size(EasyTypeDimens.connectivityDot),
                    strokeWidth = EasyTypeDimens.strokeThin,
                    color = dotColor
                )
            } else {
                StatusDot(color = dotColor, isReady = state is OcrUiState.Ready)
            }
            Spacer(Modifier.width(EasyTypeDimens.space6))
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.caption
            )
        }

        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false }
        ) {
            // Passes the menu's column scope on as `this`.
            ocrStatusChipDropdownContent(state, this)
        }
    }
}
