package com.elvetec.easytype.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elvetec.easytype.ui.components.BusySpinner
import com.elvetec.easytype.ui.components.EasyTypeOutlinedButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * A ColumnScope receiver is needed so the transcription area can take the remaining height with
 * Modifier.weight.
 */
@Composable
private fun ColumnScope.PausedContent(
    elapsedTime: Double,
    liveTranscription: String,
    slicePending: Boolean,
    hasFailedSlice: Boolean,
    onCancel: () -> Unit = {},
    /** called with the (edited) paused text. */
    onResume: (String) -> Unit = {},
    /** called with the (edited) paused text. */
    onStop: (String) -> Unit = {},
    /** called with the (edited) paused text. Triggered by the 速记 button. */
    onQuickFinish: (String) -> Unit = {},
    onRetry: () -> Unit = {}
) {
    // Editable local text, pre-filled with liveTranscription. The paused
    // state shows this editable buffer, not raw `liveTranscription`.
    // Only re-sync from the live buffer if the user hasn't started editing.
    var editedText by remember { mutableStateOf(liveTranscription) }
    // Set only by typing in the editable area and never reset here, so one keystroke stops all
    // further re-syncing for as long as this composable stays in composition.
    var userEdited by remember { mutableStateOf(false) }
    // Keyed on liveTranscription, so this runs once on entry and again each time the live text
    // changes. Once the user has typed, later live updates are ignored and their edits are kept.
    androidx.compose.runtime.LaunchedEffect(liveTranscription) {
        if (!userEdited) editedText = liveTranscription
    }
    // showCorrection is local UI state. It survives recomposition but resets whenever this
    // composable leaves composition.
    var showCorrection by remember { mutableStateOf(false) }

    // Resume / Stop / QuickFinish are disabled while a slice is pending.
    val resumeEnabled = !slicePending

    // Compact pause status row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (slicePending) {
            // Transcribing indicator
            BusySpinner(
                modifier = Modifier.size(EasyTypeDimens.spinnerSm),
                strokeWidth = EasyTypeDimens.strokeThin,
                color = EasyTypeTheme.colors.paused
            )
            Spacer(Modifier.width(EasyTypeDimens.space6))
            Text(
                text = "转写中",
                color = EasyTypeTheme.colors.paused,
                style = EasyTypeTheme.type.statusMedium
            )
        } else {
            // Pause indicator
            Icon(
                imageVector = EasyTypeTheme.icons.pause,
                contentDescription = null,
                modifier = Modifier.size(EasyTypeDimens.iconSm),
                tint = EasyTypeTheme.colors.paused
            )
            Spacer(Modifier.width(EasyTypeDimens.space6))
            Text(
                text = "已暂停",
                color = EasyTypeTheme.colors.paused,
                style = EasyTypeTheme.type.statusMedium
            )
        }
        Spacer(Modifier.width(EasyTypeDimens.space12))
        // elapsedTime is in seconds, and minutes are not wrapped into hours: 125.7 gives "02:05",
        // and 3725 gives "62:05". The fractional part is truncated rather than rounded.
        Text(
            text = "%02d:%02d".format((elapsedTime / 60).toInt(), (elapsedTime % 60).toInt()),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = EasyTypeTheme.type.pausedTimer
        )
    }
    Spacer(Modifier.height(EasyTypeDimens.space8))

    // Transcription area — editable once settled; read-only while pending.
    if (!slicePending) {
        // Edits go to the local buffer only. The caller sees them only through the text passed to
        // 继续, 完成 or 速记, not through 取消.
        EditableTranscriptionArea(
            text = editedText,
            onTextChange = { editedText = it; userEdited = true },
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    } else {
        // While a slice is pending, the raw live text is shown instead of editedText. editedText
        // itself is left untouched, so any earlier edits reappear once the slice settles.
        LiveTranscriptionArea(
            text = liveTranscription,
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    }

    // Failed-slice indicator + retry shortcut.
    if (hasFailedSlice && !slicePending) {
        // This row only appears when the slice has settled, so a retry cannot be started while
        // another slice is still pending.
        Spacer(Modifier.height(EasyTypeDimens.space4))
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space8), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = EasyTypeTheme.icons.warning, contentDescription = null, modifier = Modifier.size(EasyTypeDimens.iconSm), tint = EasyTypeTheme.colors.danger)
            Spacer(Modifier.width(EasyTypeDimens.space4))
            Text("部分片段转写失败", color = EasyTypeTheme.colors.danger, style = EasyTypeTheme.type.bodySmall)
            Spacer(Modifier.weight(1f))
            EasyTypeOutlinedButton(
                onClick = onRetry,
                shape = MaterialTheme.shapes.small,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                border = BorderStroke(EasyTypeDimens.hairline, MaterialTheme.colorScheme.outlineVariant),
                contentPadding = PaddingValues(horizontal = EasyTypeDimens.space10, vertical = EasyTypeDimens.space4)
            ) { Text("重新录制", fontSize = EasyTypeTheme.type.bodySmall.fontSize) }
        }
    }
    Spacer(Modifier.height(EasyTypeDimens.space6))

    // AI correct button.
    if (!slicePending) {
        // Hidden while a slice is pending, so a correction always starts from a settled buffer.
        EasyTypeOutlinedButton(
            onClick = { showCorrection = true },
            modifier = Modifier.fillMaxWidth().height(EasyTypeDimens.correctButtonHeight),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant)
        ) {
            Icon(imageVector = EasyTypeTheme.icons.sparkle, contentDescription = null, modifier = Modifier.size(EasyTypeDimens.iconSm))
            Spacer(Modifier.width(EasyTypeDimens.space6))
            Text("AI 纠正", style = EasyTypeTheme.type.body)
        }
        Spacer(Modifier.height(EasyTypeDimens.space6))
    }

    // Bottom action row — 取消 / 继续 / 完成 / 速记, evenly split.
    // 继续 / 完成 / 速记 pass editedText to the caller.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
        verticalAlignment = Alignment.Top
    ) {
        // 取消
        RecordingActionButton(
            onClick = onCancel,
            icon = EasyTypeTheme.icons.close,
            label = "取消",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
        // 继续
        RecordingActionButton(
            onClick = { onResume(editedText) },
            icon = EasyTypeTheme.icons.resume,
            label = "继续",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            enabled = resumeEnabled
        )
        // 完成（subtle primary emphasis → emphasized = true）
        RecordingActionButton(
            onClick = { onStop(editedText) },
            icon = EasyTypeTheme.icons.confirm,
            label = "完成",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            enabled = resumeEnabled,
            emphasized = true
        )
        // 速记
        RecordingActionButton(
            onClick = { onQuickFinish(editedText) },
            icon = EasyTypeTheme.icons.archive,
            label = "速记",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            enabled = resumeEnabled
        )
    }

    // AI correction dialog
    if (showCorrection) {
        // A saved correction replaces the whole editable buffer. showCorrection is not cleared
        // when slicePending turns true, so an open dialog stays up even while the button that
        // opens it is hidden.
        CorrectionDialog(
            onDismiss = { showCorrection = false },
            onSave = { corrected ->
                editedText = corrected
                showCorrection = false
            }
        )
    }
}
