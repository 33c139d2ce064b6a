/*
 * Runs one audio test of the model. It reads the trimmed prompt and the WAV bytes from UI state,
 * which may be null, and writes the test result or the exception message back into state.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.runtime.MutableState
import com.elvetec.easytype.data.model.GemmaModality
import com.elvetec.easytype.data.model.GemmaModelSpec
import com.elvetec.easytype.data.service.GemmaManager

suspend fun runAudioTest(
    manager: GemmaManager,
    spec: GemmaModelSpec,
    prompt: MutableState<String>,
    wavBytes: MutableState<ByteArray?>,
    result: MutableState<GemmaManager.TestResult?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val audioPrompt = prompt.value.trim()
        val wav = wavBytes.value
        result.value = manager.runTest(spec, GemmaModality.AUDIO, audioPrompt, audioWavBytes = wav)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // Set in finally so that success, failure and cancellation all end the busy state.
        busy.value = false
    }
}
