package com.elvetec.easytype.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import com.elvetec.easytype.core.realtime.RtSeg
import com.elvetec.easytype.core.realtime.RtSegState
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// ── 中间分段行 ────────────────────────────────────────────────────────────────

@Composable
private fun RtSegmentRow(seg: RtSeg, flickerAlpha: Float, bps: Int) {
    // 已确认段修正：独立一行展示“纠正：xxx”
    if (seg.isNote) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = EasyTypeDimens.space8, vertical = EasyTypeDimens.space8)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = "✎ 纠正：",
                    color = EasyTypeTheme.colors.accent,
                    style = EasyTypeTheme.type.caption
                )
                // The weight lets the note text wrap in the width left after the fixed label.
                Text(
                    text = seg.text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = EasyTypeTheme.type.transcription,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // Note rows end here, so they never show a time range, byte sizes or a state badge.
        return
    }
    // 已提交但文字为空的段显示占位行
    if (seg.text.isBlank() && (seg.state == RtSegState.BATCH || seg.state == RtSegState.REALTIME)) {
        // Only committed states reach this placeholder; a blank PENDING or FAILED segment falls
        // through to the full row with its badge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = EasyTypeDimens.space8, vertical = EasyTypeDimens.space4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = rtRangeStr(seg.startByte, seg.endByte, bps),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.captionSmall,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = RealtimeDisplayText.committedEmptySegmentLabel(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.caption
            )
        }
        return
    }

    val isPending = seg.state == RtSegState.PENDING
    // Pending rows get an accent tint scaled by flickerAlpha; at flickerAlpha 1 the tint alpha is
    // 0.22, at 0.5 it is 0.11. Other states add no background.
    val bgModifier = if (isPending) {
        Modifier.background(
            EasyTypeTheme.colors.accent.copy(alpha = flickerAlpha * 0.22f)
        )
    } else {
        Modifier
    }
    // Order matters: clip comes before the background so the tint follows the small shape's
    // corners, and padding comes after it so the tint also covers the padded area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .then(bgModifier)
            .padding(horizontal = EasyTypeDimens.space8, vertical = EasyTypeDimens.space4),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = rtRangeStr(seg.startByte, seg.endByte, bps),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = EasyTypeTheme.type.captionSmall
                )
                // 理论 → 实际 上传字节，以强调色与时间戳区分
                if (seg.theoryBytes > 0) {
                    // Byte sizes are shown only when theoryBytes is positive, so segments without
                    // that figure show just the time range.
                    Text(
                        text = "  理论 ${rtFmtMB(seg.theoryBytes)} → 实际 ${rtFmtMB(seg.uploadBytes)}",
                        color = EasyTypeTheme.colors.accent,
                        style = EasyTypeTheme.type.captionSmall
                    )
                }
                // The weighted spacer pushes the state badge to the row's end.
                Spacer(Modifier.weight(1f))
                // 状态徽章
                when (seg.state) {
                    RtSegState.REALTIME, RtSegState.BATCH ->
                        Text("✓", color = EasyTypeTheme.colors.complete, style = EasyTypeTheme.type.caption)
                    RtSegState.FAILED ->
                        Text("✗ 失败", color = EasyTypeTheme.colors.danger, style = EasyTypeTheme.type.caption)
                    RtSegState.PENDING ->
                        Text("处理中…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.caption)
                }
            }
            Text(
                text = seg.text,
                color = MaterialTheme.colorScheme.onSurface,
                style = EasyTypeTheme.type.transcription
            )
        }
    }
}
