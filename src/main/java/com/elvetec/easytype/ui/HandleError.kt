/*
 * Tears down capture and the running flag the same way the close path does, then shows the result
 * area with the given message and an error status text.
 */
package com.elvetec.easytype.ui

import android.media.AudioRecord
import androidx.compose.runtime.MutableState

fun handleError(
    message: String,
    capturing: MutableState<Boolean>,
    recordRef: MutableState<AudioRecord?>,
    running: MutableState<Boolean>,
    showResult: MutableState<Boolean>,
    error: MutableState<String>,
    status: MutableState<String>
) = run {
    stopCapture(capturing, recordRef)
    setRunning(running, false)
    setShowResult(showResult, true)
    setError(error, message)
    setStatus(status, "出错")
}
