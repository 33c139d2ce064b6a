/*
 * Supplies the cleanup that a Compose DisposableEffect runs when it leaves composition: it stops
 * capture, releases the audio recorder, cancels the live client and cancels the coroutine scope.
 */
package com.elvetec.easytype.ui

import android.media.AudioRecord
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.data.service.realtime.RtLiveAsrClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

class RecordingDisposer(
    private val capturing: MutableState<Boolean>,
    private val recordRef: MutableState<AudioRecord?>,
    private val clientRef: MutableState<RtLiveAsrClient?>,
    private val scope: CoroutineScope,
    private val disposableEffectScope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        capturing.value = false
        recordRef.value?.let {
            // Stop and release each run in their own runCatching, so a failing stop still lets
            // release run.
            runCatching { it.stop() }
            runCatching { it.release() }
        }
        recordRef.value = null
        clientRef.value?.cancel()
        scope.cancel()
    }
}
