package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.core.SessionState
import com.elvetec.easytype.ui.components.keyboardLiftPadding
import com.elvetec.easytype.ui.state.AccountsStateHolder
import com.elvetec.easytype.ui.state.RecordingStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens

// ── Recording Hub ─────────────────────────────────────────────────────────────

@Composable
private fun RecordingScreen(
    holder: RecordingStateHolder,
    ocrState: OcrUiState,
    stats: AccountsStateHolder.Stats?
) {
    val sessionState by holder.state.collectAsState()
    val elapsed by holder.elapsedTime.collectAsState()
    val cleaned by holder.cleanedText.collectAsState()
    val error by holder.errorMessage.collectAsState()
    val progress by holder.progress.collectAsState()
    // These flows take an explicit initial value, so the UI shows "" or false until the first
    // emission.
    val liveTranscription by holder.liveTranscription.collectAsState("")
    val slicePending by holder.slicePending.collectAsState(false)
    val hasFailedSlice by holder.hasFailedSlice.collectAsState(false)
    val asrConnectivity by holder.connectivity.collectAsState()
    val llmConnectivity by holder.llmConnectivity.collectAsState()
    val ocrConnectivity by holder.ocrConnectivity.collectAsState()

    // keyboardLiftPadding() sits between clipToBounds and the outer padding.
    val baseModifier = Modifier
        .fillMaxSize()
        .clipToBounds()
        .keyboardLiftPadding()
        .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space12)

    Column(
        modifier = baseModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Connectivity indicator, pushed to the end: compact dot in IDLE/PROCESSING/CONFIRMING,
        // OCR chip plus full pill otherwise
        val showConnIndicator = sessionState == SessionState.IDLE ||
            sessionState == SessionState.PROCESSING ||
            sessionState == SessionState.CONFIRMING
        // The whole row is left out unless connectivityNeedsAttention says so, so
        // showConnIndicator only matters when some connection needs attention.
        if (connectivityNeedsAttention(asrConnectivity, llmConnectivity, ocrConnectivity)) {
            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)
            ) {
                // IDLE, PROCESSING and CONFIRMING get the compact dot. RECORDING and PAUSED get
                // the OCR chip plus the full pill.
                if (showConnIndicator) {
                    ConnectivityDot(
                        asrState = asrConnectivity,
                        llmState = llmConnectivity,
                        ocrState = ocrConnectivity,
                        ocrUiState = ocrState,
                        onRecheck = { holder.recheckConnectivity() }
                    )
                } else {
                    OcrStatusChip(ocrUiState = ocrState)
                    ConnectivityPill(
                        asrState = asrConnectivity,
                        llmState = llmConnectivity,
                        ocrState = ocrConnectivity,
                        onRecheck = { holder.recheckConnectivity() }
                    )
                }
            }
        }

        when (sessionState) {
            SessionState.IDLE -> IdleContent(
                accountsStats = stats,
                onStart = { holder.startSession() }
            )
            // isPaused is not passed here, so RecordingContent uses its default. onPause is wired
            // only in this branch and onResume only in the PAUSED branch.
            SessionState.RECORDING -> RecordingContent(
                elapsed = elapsed,
                transcription = liveTranscription,
                isRealtime = holder.isRealtime,
                selectedEngine = holder.realtimeEngine,
                onStop = { holder.stopSession() },
                onPause = { holder.pauseSession() },
                onToggleEngine = { holder.toggleRealtimeEngine() },
                onRetryStream = { holder.retryStream() },
                onRetryText = { text -> holder.retryText(text) }
            )
            // A realtime session reuses RecordingContent with isPaused = true, keeping the live
            // transcript and engine toggle. A non-realtime session gets PausedContent with its
            // slice controls instead.
            SessionState.PAUSED -> if (holder.isRealtime) {
                RecordingContent(
                    elapsed = elapsed,
                    transcription = liveTranscription,
                    isPaused = true,
                    isRealtime = true,
                    selectedEngine = holder.realtimeEngine,
                    onStop = { holder.stopSession() },
                    onResume = { holder.resumeSession() },
                    onToggleEngine = { holder.toggleRealtimeEngine() },
                    onRetryStream = { holder.retryStream() },
                    onRetryText = { text -> holder.retryText(text) }
                )
            } else {
                // Preview is wired to stopSession, so previewing from pause ends the recording
                // rather than peeking at it.
                PausedContent(
                    elapsed = elapsed,
                    transcription = liveTranscription,
                    slicePending = slicePending,
                    hasFailedSlice = hasFailedSlice,
                    onPreview = { holder.stopSession() },
                    onRetryText = { text -> holder.retryText(text) },
                    onDeleteText = { text -> holder.deleteText(text) },
                    onDeleteAll = { holder.deleteAllTexts() },
                    onResume = { holder.resumeSession() }
                )
            }
            // Cancelling goes through cancelProcessing; this screen only reacts to the resulting
            // sessionState change.
            SessionState.PROCESSING -> ProcessingContent(
                progress = progress,
                onCancel = { holder.cancelProcessing() }
            )
            // onSend forwards its lambda argument to confirmSend rather than reading cleaned
            // again.
            SessionState.CONFIRMING -> ConfirmingContent(
                text = cleaned,
                error = error,
                onSend = { holder.confirmSend(it) },
                onEdit = { /* Text editor updates holder */ holder.editText(it) },
                onReRecord = { holder.reRecord() },
                onDiscard = { holder.discard() }
            )
        }
    }
}
