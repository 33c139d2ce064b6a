/*
 * Runs on-device speech recognition behind the TranscriptionProvider interface by decoding the
 * audio bytes and passing the samples to EdgeAsrManager.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.EdgeAsrModelSpec

/** 端侧 ASR 走 TranscriptionProvider 接口：解码 → 调 EdgeAsrManager.transcribeForPipeline。 */
class EdgeTranscriptionProvider(
    private val manager: EdgeAsrManager,
    private val spec: EdgeAsrModelSpec,
) : TranscriptionProvider {

    override val name: String = "edge_${spec.id}"

    override suspend fun transcribe(
        audioData: ByteArray,
        language: String?,
        prompt: String?,
        screenOcr: String?,
    ): String {
        val decoded = EdgeAsrAudio.decodeM4aToMonoFloat(audioData)
        // An empty result, including a failed decode, returns an empty transcript without calling
        // the manager. language, prompt and screenOcr are not used.
        if (decoded.samples.isEmpty()) return ""
        return manager.transcribeForPipeline(spec, decoded.samples, decoded.sampleRate)
    }
}
