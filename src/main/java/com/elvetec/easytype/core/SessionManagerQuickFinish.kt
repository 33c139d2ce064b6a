package com.elvetec.easytype.core

import com.elvetec.easytype.core.engine.ContinuationLogic
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.SimpleRulePolisher
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

/**
 * Finishes the active recording from RECORDING or PAUSED without waiting for full processing. It
 * assembles raw text from the confirmed text and completed slices, applies simple rule polishing,
 * then injects the result. The work runs on scope, so the call returns at once.
 */
fun SessionManager.quickFinish(editedText: String?) {
    scope.launch {
        if (editedText != null) {
            saveConfirmedText(editedText)
        }

        // Read after saveConfirmedText so that an edited text passed in is included in the
        // assembled result.
        val confirmedText = _confirmedText.value
        val confirmedMaxSliceIndex = _confirmedMaxSliceIndex.value
        var finalRecording: Recording? = null

        stateMutex.withLock {
            // Any other state returns, and PROCESSING is set under the same lock, so a second call
            // while finishing does nothing.
            if (_state.value != SessionState.RECORDING && _state.value != SessionState.PAUSED) return@launch
            _state.value = SessionState.PROCESSING

            finalRecording = _currentRecording.value ?: return@launch
        }
        // finalRecording is a var written inside the lambda, so it is rebound to a val for
        // smart-casting.
        val finalRec = finalRecording ?: return@launch

        val duration = audioRecorder.stop()
        restoreKeyboard()
        syncManager.resumeSync()

        logger.info("SessionManager", "quick finishing...")

        val stoppedRecording = finalRec.copy(
            status = RecordingStatus.RECORDED,
            duration = duration,
            updatedAt = System.currentTimeMillis(),
        )
        db.recordingDao().update(stoppedRecording)
        _currentRecording.value = stoppedRecording

        if (settings.isRealtimeTranscribe) {
            processingJob = scope.launch { transcribeRealtime(stoppedRecording) }
        } else {
            processingJob = scope.launch {
                try {
                    try {
                        // Waiting for slices is capped at 60 s. On timeout only the slices
                        // completed so far are used.
                        withTimeout(60_000) {
                            waitForSlices(finalRec)
                        }
                    } catch (e: TimeoutCancellationException) {
                        logger.error("SessionManager", "quickFinish: timeout waiting for slices")
                        // Continue with whatever slices have completed so far
                    }

                    val finalSlices = db.sliceDao().getByRecordingId(finalRec.id)
                    val completed = finalSlices
                        .filter { it.status == SliceStatus.COMPLETED }
                        .sortedBy { it.sliceIndex }
                    val priors = completed.map {
                        ContinuationLogic.PriorSlice(
                            it.sliceIndex,
                            it.status == SliceStatus.FAILED,
                            it.rawText,
                            it.error,
                        )
                    }

                    val rawText = ContinuationLogic.assembleQuickRawText(confirmedText, confirmedMaxSliceIndex, priors)
                    val polishedText = SimpleRulePolisher.fromRawText(rawText)
                    val updatedRecording = stoppedRecording.copy(
                        status = RecordingStatus.COMPLETED,
                        rawText = rawText,
                        polishedText = polishedText,
                        polishMode = PolishMode.SIMPLE_RULE,
                        sliceCount = completed.size,
                        updatedAt = System.currentTimeMillis(),
                    )
                    db.recordingDao().update(updatedRecording)
                    _currentRecording.value = updatedRecording
                    syncManager.schedulePush()
                    logger.info("SessionManager", "quick finish: ${rawText.length} chars, ${completed.size} slices")

                    // Quick path: inject the cleaned raw text directly
                    val cleanedText = ContinuationLogic.stripForInjection(rawText)
                    _cleanedText.value = cleanedText
                    if (cleanedText.isBlank()) {
                        enterConfirming()
                    } else {
                        val injected = textInjector.inject(cleanedText)
                        // This copy is a fallback for failed injection and is skipped when
                        // alwaysCopyToClipboard is set.
                        if (!injected && !settings.alwaysCopyToClipboard) {
                            textInjector.copyToClipboard(cleanedText)
                        }
                        if (shouldKeepConfirming()) {
                            logger.info("SessionManager", "quickFinish: injected=$injected \u2192 CONFIRMING")
                            enterConfirming()
                        } else if (injected) {
                            logger.info("SessionManager", "quickFinish: injected, auto-confirm (no panel) \u2192 IDLE")
                            // The reset to idle takes stateMutex, the same lock that guards the
                            // state check above.
                            stateMutex.withLock {
                                resetToIdleLocked()
                            }
                        } else {
                            logger.info("SessionManager", "quickFinish: copied to clipboard, auto-confirm (no panel) \u2192 IDLE")
                            onUserNotice?.invoke("\u5df2\u8f6c\u5199\uff0c\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f")
                            stateMutex.withLock {
                                resetToIdleLocked()
                            }
                        }
                    }
                } catch (e: Exception) {
                    logger.error("SessionManager", "quickFinish exception: ${e.message}")
                    handleProcessingError(e.message ?: "Transcription failed")
                }
            }
        }
    }
}
