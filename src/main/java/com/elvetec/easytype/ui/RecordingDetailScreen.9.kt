package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.ui.components.StatusDot
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
private fun MetaInfo(
    recording: Recording,
    currentText: String,
    sliceCount: Int,
    isCurrentDevice: Boolean,
) {
    // Remembered so the formatter is not rebuilt on every recomposition; the pattern has no year.
    val dateFmt = remember { SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()) }
    val line1 = buildString {
        append(dateFmt.format(Date(recording.createdAt)))
        val dur = recording.duration
        if (dur != null) {
            append(" · ").append(dur.toInt()).append("s")
        }
        // Counts UTF-16 chars of the current text rather than the stored one, so edits show at
        // once.
        append(" · ").append(currentText.length).append(" 字")
        // Fall back to the stored slice count when none is passed in.
        val n = if (sliceCount > 0) sliceCount else recording.sliceCount
        // The slice segment is left out when both counts are zero or negative.
        if (n > 0) {
            append(" · ").append(n).append(" 段")
        }
    }

    val metaParts = buildList {
        add(if (isCurrentDevice) "本机录制" else "其他设备")
        // The provider segment only appears when nullDetail() gives a non-null value.
        recording.provider.nullDetail()?.let { add("$it 转写") }
        add(
            when (recording.polishMode) {
                PolishMode.SIMPLE_RULE -> "简单规则润色"
                PolishMode.LLM -> "LLM 润色"
                PolishMode.NONE -> "未润色"
            },
        )
    }
    val line2 = metaParts.joinToString(" · ")
    val syncLabel = if (!recording.dirty) "已同步" else "待同步"

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = EasyTypeDimens.screenH, vertical = EasyTypeDimens.space8),
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space2),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = line1,
                style = EasyTypeTheme.type.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(EasyTypeDimens.space8))
            StatusDot(
                color = if (!recording.dirty) {
                    EasyTypeTheme.colors.complete
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            Spacer(Modifier.width(EasyTypeDimens.space4))
            Text(
                text = syncLabel,
                style = EasyTypeTheme.type.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        Text(
            text = line2,
            style = EasyTypeTheme.type.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
