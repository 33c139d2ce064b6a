/*
 * Runs one image test of the model. It takes the trimmed prompt and the image bytes, which may be
 * null, from UI state and stores either the test result or the exception message.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.runtime.MutableState
import com.elvetec.easytype.data.model.GemmaModality
import com.elvetec.easytype.data.model.GemmaModelSpec
import com.elvetec.easytype.data.service.GemmaManager

suspend fun runImageTest(
    manager: GemmaManager,
    spec: GemmaModelSpec,
    prompt: MutableState<String>,
    imageBytes: MutableState<ByteArray?>,
    result: MutableState<GemmaManager.TestResult?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    try {
        val imagePrompt = prompt.value.trim()
        val bytes = imageBytes.value
        result.value = manager.runTest(spec, GemmaModality.IMAGE, imagePrompt, imageBytes = bytes)
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // The busy flag drops whether the test returned or threw, because it is reset in finally.
        busy.value = false
    }
}
