/*
 * Runs the given edge speech-recognition model on a bundled WAV asset instead of a live recording.
 * Results and errors go into the same spec-id-keyed state maps as the recording test.
 */
package com.elvetec.easytype.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.data.model.EdgeAsrModelSpec
import com.elvetec.easytype.data.service.EdgeAsrAudio
import com.elvetec.easytype.data.service.EdgeAsrManager

internal suspend fun runEdgeAsrSampleTest(
    context: Context,
    edgeManager: EdgeAsrManager,
    spec: EdgeAsrModelSpec,
    edgeTestResults: MutableState<Map<String, EdgeAsrManager.TestResult>>,
    edgeTestErrors: MutableState<Map<String, String>>
) {
    try {
        // The asset name must match a file packaged with the app. Otherwise loading throws and the
        // error path below records it.
        val samples = EdgeAsrAudio.loadWavAsset(context, "edge_asr_sample.wav")
        val result = edgeManager.runTest(spec, samples)
        // A repeated run for the same spec overwrites its previous result.
        edgeTestResults.value = edgeTestResults.value + (spec.id to result)
    } catch (error: Exception) {
        // A failure adds an error entry but does not remove a stale result for this id.
        edgeTestErrors.value = edgeTestErrors.value + (spec.id to (error.message ?: "测试失败"))
    }
}
