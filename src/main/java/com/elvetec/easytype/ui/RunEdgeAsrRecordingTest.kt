/*
 * Stops a live recording and runs the given edge speech-recognition model on the captured samples.
 * The outcome is written into one of two Compose state maps, keyed by the spec id.
 */
package com.elvetec.easytype.ui

import androidx.compose.runtime.MutableState
import com.elvetec.easytype.data.model.EdgeAsrModelSpec
import com.elvetec.easytype.data.service.EdgeAsrAudio
import com.elvetec.easytype.data.service.EdgeAsrManager

internal suspend fun runEdgeAsrRecordingTest(
    edgeRecorder: EdgeAsrAudio.PcmRecorder,
    edgeManager: EdgeAsrManager,
    spec: EdgeAsrModelSpec,
    edgeTestResults: MutableState<Map<String, EdgeAsrManager.TestResult>>,
    edgeTestErrors: MutableState<Map<String, String>>
) {
    try {
        val samples = edgeRecorder.stop()
        val result = edgeManager.runTest(spec, samples)
        // Adding the pair builds a new map that replaces any earlier result for this id. The new
        // state value triggers recomposition.
        edgeTestResults.value = edgeTestResults.value + (spec.id to result)
    } catch (error: Exception) {
        // Any failure, including from stopping the recorder, is stored here with a fixed fallback
        // text when there is no message. An older result for the same id is left in place.
        edgeTestErrors.value = edgeTestErrors.value + (spec.id to (error.message ?: "测试失败"))
    }
}
