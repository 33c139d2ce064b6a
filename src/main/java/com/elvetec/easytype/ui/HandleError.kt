package com.elvetec.easytype.ui

import android.media.AudioRecord
import androidx.compose.runtime.MutableState

/**
 * Tears down capture like handleClosed, then shows the result view with the message and a fixed
 * error status.
 */
fun handleError(
    message: String,
    capturing: MutableState<Boolean>,
    recordRef: MutableState<AudioRecord?>,
    runningDelegate: MutableState<Boolean>,
    showResultDelegate: MutableState<Boolean>,
    errorDelegate: MutableState<String>,
    statusDelegate: MutableState<String>
) = run {
    stopCapture(capturing, recordRef)
    setRunning(runningDelegate, false)
    setShowResult(showResultDelegate, true)
    setError(errorDelegate, message)
    setStatus(statusDelegate, "出错")
}
