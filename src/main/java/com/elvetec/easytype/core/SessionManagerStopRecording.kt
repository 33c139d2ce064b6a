package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Stop recording: stop audio, persist state, launch processing pipeline.
 * @param editedText If non-null, saved as the confirmed text before the confirmed text is read.
 */
internal suspend fun SessionManager.stopRecordingInternal(editedText: String?) {
    // Flush any pending user text edits before reading confirmedText
    if (editedText != null) {
        saveConfirmedText(editedText)
    }
    // Capture confirmed text before state changes
    val prevConfirmedText = _confirmedText.value
    // Both values are read before the state changes and passed to finalizeRecording as the
    // confirmed prefix and its slice index.
    val maxConfirmedIdx = _confirmedMaxSliceIndex.value

    val recording: Recording
    stateMutex.withLock {
        // Only RECORDING or PAUSED can stop. The check and the switch to PROCESSING share one
        // lock, so a second concurrent call sees PROCESSING and returns.
        if (_state.value != SessionState.RECORDING &&
            _state.value != SessionState.PAUSED) {
            return
        }
        _state.value = SessionState.PROCESSING
        recording = _currentRecording.value ?: return
    }

    // The duration returned by the recorder replaces the stored one in the finalized copy.
    val duration = audioRecorder.stop()
    restoreKeyboard()
    syncManager.resumeSync()
    logger.info("SessionManager", "stopping recording...")

    // Update recording with real duration
    val finalizedRecording = recording.copy(
        durationSeconds = duration,
        status = RecordingStatus.RECORDED,
        updatedAt = System.currentTimeMillis()
    )
    db.recordingDao().update(finalizedRecording)
    _currentRecording.value = finalizedRecording

    logger.info("SessionManager", "state → PROCESSING, duration=${"%.1f".format(duration)}s, confirmedText=${prevConfirmedText.length} chars")

    if (settings.isRealtimeTranscribe) {
        // Realtime path
        processingJob = scope.launch { processRealtimeRecording(finalizedRecording) }
    } else {
        // Normal path: full post-processing
        processingJob = scope.launch {
            try {
                // Wait for any in-flight context extraction
                contextJob?.let { job ->
                    logger.info("SessionManager", "waiting for context extraction...")
                    // Joining first means currentContextResult is read only after extraction has
                    // finished.
                    job.join()
                    logger.info("SessionManager", "context extraction joined")
                }

                logger.info("SessionManager", "calling orchestrator.finalizeRecording()")
                val result = orchestrator.finalizeRecording(
                    recording = finalizedRecording,
                    contextResult = currentContextResult,
                    confirmedPrefix = prevConfirmedText,
                    confirmedMaxSliceIndex = maxConfirmedIdx
                )

                _currentRecording.value = result
                logger.info("SessionManager", "finalize result: status=${result.status}, cleanedText=${result.cleanedText?.take(50) ?: "(null)"}")
                syncManager.schedulePush()

                val text = result.cleanedText
                // A non-COMPLETED status or blank text goes to the error path, with a fallback
                // message when result.error is null.
                if (result.status == RecordingStatus.COMPLETED && !text.isNullOrBlank()) {
                    _cleanedText.value = text
                    logger.info("SessionManager", "trying to inject text (${text.length} chars)")

                    val injected = textInjector.inject(text)
                    if (injected) {
                        // Injection succeeded — dismiss panel immediately
                        logger.info("SessionManager", "text injected successfully, dismissing immediately")
                        stateMutex.withLock { resetToIdleLocked() }
                    } else if (!settings.alwaysCopyToClipboard) {
                        textInjector.copyToClipboard(text)
                    }

                    // A successful injection has already reset to IDLE, so neither branch runs
                    // then.
                    if (!injected && shouldKeepConfirming()) {
                        logger.info("SessionManager", "injection failed, copied to clipboard, state → CONFIRMING")
                        enterConfirming()
                    } else if (!injected) {
                        // No confirmation panel: notify the user and go back to idle
                        logger.info("SessionManager", "injection failed, copied to clipboard, auto-confirm (no panel) → IDLE")
                        onUserNotice?.invoke("已转写，已复制到剪贴板")
                        stateMutex.withLock {
                            resetToIdleLocked()
                        }
                    }
                } else {
                    val error = result.error ?: "Transcription failed"
                    logger.error("SessionManager", "transcription/post-processing failed: $error")
                    handleProcessingError(error)
                }
            } catch (e: Exception) {
                // Any exception from join, finalize or injection goes through the same error
                // handling as a failed result.
                logger.error("SessionManager", "processing exception: ${e.message}")
                handleProcessingError(e.message ?: "Transcription failed")
            }
        }
    }
}
