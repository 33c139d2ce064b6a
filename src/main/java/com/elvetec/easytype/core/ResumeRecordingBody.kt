package com.elvetec.easytype.core

import kotlinx.coroutines.yield
import kotlinx.coroutines.sync.withLock

/**
 * Body of [SessionManager.resumeRecording]. Resume is the inverse of pauseRecording():
 *
 *  0. If [editedText] is non-null, persist it as the new confirmed-text baseline first, then
 *     `yield()` before touching the state.
 *  1. Only legal from PAUSED. Any other state returns immediately.
 *  2. Flip state PAUSED -> RECORDING.
 *  3. Resume the recorder (audioRecorder.resume) and, when realtime transcription is enabled,
 *     the realtime engine.
 *
 * The existing confirmedText is kept; it is only replaced when [editedText] is given.
 */
internal suspend fun SessionManager.resumeRecordingBody(editedText: String?) {
    // The edit is saved even when the state check below then returns early, so a call outside
    // PAUSED still replaces the baseline.
    if (editedText != null) {
        // 0. Save the edit as the new baseline before anything else changes.
        saveConfirmedText(editedText)
        // 0b. Give the save a chance to settle before recording resumes.
        yield()
    }
    // 1 + 2. One locked section so a concurrent state change can't interleave mid-flip.
    stateMutex.withLock {
        // Only a paused session can be resumed.
        if (_state.value != SessionState.PAUSED) return
        _state.value = SessionState.RECORDING
    }
    // 3. Recorder restart outside the mutex.
    audioRecorder.resume(scope)
    // Re-attach the realtime engine only when realtime transcription is on.
    if (settings.isRealtimeTranscribe) {
        realtimeEngine.resume()
    }
    // Reached only after a PAUSED to RECORDING flip; an early return skips the recorder, the
    // engine and this log.
    logger.info(
        "SessionManager",
        "resumed with confirmedText=${_confirmedText.value.length} chars, " +
            "confirmedMaxSliceIndex=${_confirmedMaxSliceIndex.value}",
    )
}
