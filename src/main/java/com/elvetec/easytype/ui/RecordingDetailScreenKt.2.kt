package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import java.text.SimpleDateFormat

// The SliceRow composable draws one slice row with its time range, transcript
// text and retry or retranscribe control; the helper formats seconds as mm:ss.

@Composable
private fun SliceRow(
    slice: Slice,
    timeFmt: SimpleDateFormat,
    startSec: Double,
    endSec: Double,
    isCurrentDevice: Boolean,
    onRetryFailed: () -> Unit,
    onRetranscribe: () -> Unit = {},
) {
    // A failed status decides both the text shown and which click handler the trailing button
    // gets.
    val failed = slice.status == SliceStatus.FAILED
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space10),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 序号
        Text(
            text = "${slice.sliceIndex + 1}",
            modifier = Modifier.width(EasyTypeDimens.iconLg),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = EasyTypeTheme.type.statValue,
        )
        Spacer(Modifier.width(EasyTypeDimens.space8))

        // Weight 1 gives this column all the width left over, so the index cell and the trailing
        // control keep their fixed widths.
        Column(Modifier.weight(1f)) {
            Text(
                text = "${formatSeconds(startSec)}–${formatSeconds(endSec)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.captionSmall,
            )

            if (failed) {
                // The suffix is added only when nullDetail yields a value, so the label can end at
                // "转写失败".
                val errSuffix = slice.error.nullDetail()?.let { "：$it" } ?: ""
                Text(
                    text = "⚠ 转写失败$errSuffix",
                    color = EasyTypeTheme.colors.danger,
                    style = EasyTypeTheme.type.bodySmall,
                    maxLines = 2, overflow = TextOverflow.Ellipsis,
                )
            } else {
                // When nullDetail yields null, the row shows the "（无文本）" placeholder.
                Text(
                    text = slice.rawText.nullDetail() ?: "（无文本）",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = EasyTypeTheme.type.bodySmall,
                    maxLines = 3, overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // Failure is checked first, so a failed slice on this device gets the retry handler. Other
        // devices get a dimmed icon with no click handler, whatever the status.
        Spacer(Modifier.width(EasyTypeDimens.space8))
        // 仅当前设备显示按钮：failed → 重试；!failed → 重新转写
        if (failed && isCurrentDevice) {
            IconButton(onClick = onRetryFailed, modifier = Modifier.size(EasyTypeDimens.iconButton)) {
            }
        } else if (isCurrentDevice) {
            IconButton(onClick = onRetranscribe, modifier = Modifier.size(EasyTypeDimens.iconButton)) {
            }
        } else {
            // 其它设备：灰色 Resume 占位图标
            Icon(
                imageVector = EasyTypeTheme.icons.resume,
                contentDescription = "播放（未来增强）",
                modifier = Modifier.size(EasyTypeDimens.iconMd),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f),
            )
        }
    }
}

/**
 * Formats whole seconds as mm:ss. Minutes never roll into hours, so 3725.9 becomes "62:05".
 */
private fun formatSeconds(seconds: Double): String {
    // toInt truncates the fraction, so 59.9 shows as 00:59 rather than rounding up to 01:00.
    val s = seconds.toInt()
    return "%02d:%02d".format(s / 60, s % 60)
}
