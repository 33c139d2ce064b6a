/*
 * Stops audio capture, then clears the running flag, when the recognition session closes.
 */
package com.elvetec.easytype.ui

import android.media.AudioRecord
import androidx.compose.runtime.MutableState

fun handleClosed(
    capturing: MutableState<Boolean>,
    recordRef: MutableState<AudioRecord?>,
    running: MutableState<Boolean>
) = run {
    stopCapture(capturing, recordRef)
    setRunning(running, false)
}
