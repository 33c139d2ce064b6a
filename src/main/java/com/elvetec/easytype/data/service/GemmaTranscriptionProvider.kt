package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.GemmaModelSpec

/**
 * Drive Gemma (via [GemmaManager]) directly as the *transcription* backend.
 *
 * The recorded audio is decoded to mono float PCM, wrapped as WAV and handed
 * to the local model through [GemmaManager.transcribeForPipeline]. The
 * provider name is `gemma_<spec id>`.
 */
class GemmaTranscriptionProvider(
    private val manager: GemmaManager,
    private val spec: GemmaModelSpec,
) : TranscriptionProvider {

    override val name: String = "gemma_${spec.id}"

    override suspend fun transcribe(
        audioData: ByteArray,
        language: String?,
        prompt: String?,
        screenOcr: String?,
    ): String {
        val decoded = EdgeAsrAudio.decodeM4aToMonoFloat(audioData)
        // An empty decode returns an empty transcript without calling the model, so silent or
        // undecodable audio never reaches the model.
        if (decoded.samples.isEmpty()) return ""
        val wav = GemmaMedia.floatPcmToWav(decoded.samples, decoded.sampleRate)
        return manager.transcribeForPipeline(spec, wav)
    }
}
