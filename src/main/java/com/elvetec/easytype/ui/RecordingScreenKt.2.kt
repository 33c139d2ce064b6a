package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elvetec.easytype.core.realtime.RealtimeEngine
import com.elvetec.easytype.core.realtime.RtSeg
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// Live area of the realtime transcription: prior text, finished segments and the current tail.
@Composable
private fun RealtimeLiveAreaContent(
    engine: RealtimeEngine,
    segments: List<RtSeg>,
    progress: State<Number>,
    bps: Int,
    lines: List<String>,
    liveText: String,
    tailHint: String,
    endByte: Int,
    pending: Boolean,
) {
    Column(
        verticalArrangement   = Arrangement.spacedBy(EasyTypeDimens.space8),
        horizontalAlignment   = Alignment.Start,
    ) {
        // Whitespace-only prior text counts as absent, so neither the header nor the divider is
        // shown.
        if (engine.priorText.isNotBlank()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space8),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("历史记录（继续在其后追加）", style = EasyTypeTheme.type.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(engine.priorText, style = EasyTypeTheme.type.transcription, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("———— 以下为本次新增 ————",
                    style = EasyTypeTheme.type.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = EasyTypeDimens.space8))
            }
        }
        // Reading progress.value here ties recomposition of this area to progress changes, and
        // every segment row gets the same value as a Float.
        segments.forEach { seg -> RtSegmentRow(seg, progress.value.toFloat(), bps) }
        // The placeholder shows only when neither window lines nor a live line exist, so it never
        // appears beside transcribed text.
        val showPlaceholder = lines.isEmpty() && liveText.isEmpty()
        val tailStatus = RealtimeDisplayText.tailStatusLabel(
            hasActiveWindow = lines.isNotEmpty(),
            hasLiveLine = liveText.isNotEmpty(),
            tailHint = tailHint,
        )
        // True only when endByte is strictly past segStart; equal values mean the current tail has
        // no audio yet.
        val hasStartedLater = endByte > engine.segStart
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space8),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The range label takes weight(1f), so the status label keeps its natural width at
                // the end of the row.
                Text(rtRangeStr(engine.segStart, endByte, bps),
                    style = EasyTypeTheme.type.captionSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f))
                // A null label means no status text for the current tail.
                if (tailStatus != null) {
                    Text(tailStatus, style = EasyTypeTheme.type.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (lines.isNotEmpty()) {
                // Window lines use onSurface while the live line below uses onSurfaceVariant,
                // which sets them apart.
                Text(lines.joinToString("\n"), style = EasyTypeTheme.type.transcription, color = MaterialTheme.colorScheme.onSurface)
            }
            if (liveText.isNotEmpty()) {
                Text(liveText, style = EasyTypeTheme.type.transcription, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (showPlaceholder) {
                Text(
                    text = RealtimeDisplayText.tailPlaceholder(
                        hasSegments = segments.isNotEmpty(),
                        hasStartedLater = hasStartedLater,
                        pending = pending,
                        tailHint = tailHint,
                    ),
                    style = EasyTypeTheme.type.transcription,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
