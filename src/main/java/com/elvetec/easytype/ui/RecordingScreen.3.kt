/*
 * Shows the recording screen, choosing one body for each value of holder.recordingPhase and laying
 * a confirmation dialog and a connectivity-check bottom sheet over it when the holder's flags are
 * set. Every user action is a lambda parameter whose default calls the matching holder method, so
 * a caller or preview can replace any one action and leave the rest wired to the holder. The
 * holder is read on each recomposition, so the phase, the dialog flag and the sheet flag decide
 * what is drawn at that moment. The preview at the end builds a holder from PreviewData and passes
 * no callbacks.
 */
package com.elvetec.easytype.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.ui.state.AccountsStateHolder
import com.elvetec.easytype.ui.state.RecordingStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Several defaults call the same holder method: the cancel actions for the recording, analysis and
 * analyzing phases all call cancelRecording, and both note actions call
 * realtimeEngine.addCorrectionNote. The resume, stop and quick-finish actions come in two forms.
 * One form passes no argument. The Confirmed form passes the callback's String to the holder.
 * onSaveEditedText saves the text first and only then calls dismissConfirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingScreen(
    holder: RecordingStateHolder,
    context: Context,
    onStartRecording: () -> Unit = { holder.startRecording() },
    onCancelRecording: () -> Unit = { holder.cancelRecording() },
    onPauseRecording: () -> Unit = { holder.pauseRecording() },
    onStopRecording: () -> Unit = { holder.stopRecording() },
    onQuickFinish: () -> Unit = { holder.quickFinish() },
    onAddCorrectionNote: (String) -> Unit = { holder.realtimeEngine.addCorrectionNote(it) },
    onCancelAnalysis: () -> Unit = { holder.cancelRecording() },
    onResumeAnalysis: () -> Unit = { holder.resumeRecording() },
    onStopAnalysis: () -> Unit = { holder.stopRecording() },
    onQuickFinishAnalysis: () -> Unit = { holder.quickFinish() },
    onAddNoteAnalysis: (String) -> Unit = { holder.realtimeEngine.addCorrectionNote(it) },
    onCancelAnalysisAnalyzing: () -> Unit = { holder.cancelRecording() },
    onResumeConfirmed: (String) -> Unit = { holder.resumeRecording(it) },
    onStopConfirmed: (String) -> Unit = { holder.stopRecording(it) },
    onQuickFinishConfirmed: (String) -> Unit = { holder.quickFinish(it) },
    onRetryFailedSlices: () -> Unit = { holder.retryFailedSlices() },
    onCancelProcessing: () -> Unit = { holder.cancelProcessing() },
    onCopyToClipboard: (String) -> Unit = { holder.copyToClipboard(it) },
    onSaveEditedText: (String) -> Unit = {
        holder.saveEditedText(it)
        holder.dismissConfirmation()
    },
    onDeleteCurrentRecording: () -> Unit = { holder.deleteCurrentRecording() },
    onDismissConfirmation: () -> Unit = { holder.dismissConfirmation() },
    onConnectivityCheckHandled: () -> Unit = { holder.connectivityCheckHandled() },
    onRequestConnectivityCheck: () -> Unit = { holder.requestConnectivityCheck() },
) {
    // The outer Box lets the dialog and the sheet below be drawn on top of the phase column
    // instead of being laid out after it.
    Box(
        modifier = Modifier.fillMaxSize(),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(horizontal = EasyTypeDimens.screenPadding),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(modifier = Modifier.height(EasyTypeDimens.space16))

            // Each phase composable gets the Column's scope through scope = this, so it can lay
            // out its children inside this column.
            when (holder.recordingPhase) {
                // In the idle phase the start action is wired to onRequestConnectivityCheck, not
                // to onStartRecording. Tapping start therefore goes through the connectivity check
                // path first.
                RecordingPhase.IDLE -> IdleContent(
                    scope = this,
                    stats = holder.stats,
                    onStart = onRequestConnectivityCheck,
                )
                RecordingPhase.RECORDING -> RecordingContent(
                    holder = holder,
                    scope = this,
                    onCancel = onCancelRecording,
                    onPause = onPauseRecording,
                    onStop = onStopRecording,
                    onQuickFinish = onQuickFinish,
                    onAddNote = onAddCorrectionNote,
                )
                // The analysis phase gets its own callback set. By default, resume here calls
                // resumeRecording with no argument.
                RecordingPhase.ANALYSIS -> AnalysisContent(
                    holder = holder,
                    scope = this,
                    onCancel = onCancelAnalysis,
                    onResume = onResumeAnalysis,
                    onStop = onStopAnalysis,
                    onQuickFinish = onQuickFinishAnalysis,
                    onAddNote = onAddNoteAnalysis,
                )
                // Regenerate reuses onAddNoteAnalysis, so by default a regenerate request sends
                // its text to addCorrectionNote.
                RecordingPhase.ANALYZING -> AnalyzingContent(
                    holder = holder,
                    scope = this,
                    onCancel = onCancelAnalysisAnalyzing,
                    onCopy = onCopyToClipboard,
                    onRegenerate = onAddNoteAnalysis,
                    onSave = onSaveEditedText,
                    onDelete = onDeleteCurrentRecording,
                )
            }

            // The bottom spacer keeps a fixed gap under the phase content, matching the top
            // spacer.
            Spacer(modifier = Modifier.height(EasyTypeDimens.space32))
        }

        // onConfirm and onDismiss both get onDismissConfirmation, so either choice only closes the
        // dialog through the holder. Neither choice triggers a separate action here.
        if (holder.showConfirmation) {
            CancelConfirmationDialog(
                onConfirm = onDismissConfirmation,
                onDismiss = onDismissConfirmation,
            )
        }

        // The sheet stays on screen as long as connectivityCheckPending is true. Swiping it away
        // or tapping outside calls onConnectivityCheckHandled, which is expected to clear the
        // flag.
        if (holder.connectivityCheckPending) {
            // rememberModalBottomSheetState is called inside this if, so a new sheet state is
            // created each time the sheet reappears after the flag was false.
            ModalBottomSheet(
                onDismissRequest = onConnectivityCheckHandled,
                sheetState = rememberModalBottomSheetState(),
                containerColor = MaterialTheme.colorScheme.background,
            ) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = EasyTypeDimens.screenPadding)
                            .padding(bottom = EasyTypeDimens.space32),
                ) {
                    Text(
                        text = "检测录音环境",
                        style = EasyTypeTheme.type.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(modifier = Modifier.height(EasyTypeDimens.space8))
                    Text(
                        text = "因手机品牌录音机制不同，需检测是否能获取分钟录音权限。点击下方按钮开始检测，完成后请手动回到本应用。",
                        style = EasyTypeTheme.type.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(modifier = Modifier.height(EasyTypeDimens.space16))
                    // The button calls the same onRequestConnectivityCheck as the idle start
                    // action. Closing the sheet afterwards still depends on
                    // onConnectivityCheckHandled.
                    Button(
                        onClick = onRequestConnectivityCheck,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(EasyTypeDimens.radiusMd),
                    ) {
                        Text("开始检测")
                    }
                }
            }
        }
    }
}

// ── Stats (IDLE phase) ──────────────────────────────────────────




// ── IDLE: Record button (128dp primary circle) ──────────────────

@Composable
private fun RecordButton(onClick: () -> Unit) {
    // This is a fixed 128dp circle in the primary color. Its elevation is zero when resting,
    // pressed and focused, so the button never shows a shadow.
    Button(
        onClick = onClick,
        modifier = Modifier.size(128.dp),
        shape = CircleShape,
        colors =
            ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = Color.White,
            ),
        elevation = ButtonDefaults.buttonElevation(defaultElevation = 0.dp, pressedElevation = 0.dp, focusedElevation = 0.dp),
    ) {
        // contentDescription gives the icon-only button a label for accessibility services.
        Icon(
            imageVector = Icons.Outlined.Mic,
            contentDescription = "开始录音",
            modifier = Modifier.size(48.dp),
            tint = Color.White,
        )
    }
}

/**
 * Only the holder and the context are passed, so every action runs its default holder method. The
 * phase shown is whatever phase previewRecordingStateHolder starts in.
 */
@Preview(showBackground = true)
@Composable
private fun RecordingScreenIdlePreview() {
    val previewCtx = PreviewData.previewContext()
    val previewHolder = PreviewData.previewRecordingStateHolder(previewCtx)
    EasyTypeTheme {
        RecordingScreen(
            holder = previewHolder,
            context = previewCtx,
        )
    }
}
