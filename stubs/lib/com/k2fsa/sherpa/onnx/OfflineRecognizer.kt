// Stand-in for the sherpa-onnx offline recognizer (the on-device engine, not served by any registry here):
// the members EdgeAsrManager calls, recognising the waveform with Debian's pocketsphinx
// (pocketsphinx_continuous, 16 kHz s16le) instead of the ONNX models, which it does not load.
package com.k2fsa.sherpa.onnx

import java.io.File

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)
data class OfflineSenseVoiceModelConfig(val model: String = "", val language: String = "", val useInverseTextNormalization: Boolean = true)
data class OfflineFireRedAsrModelConfig(val encoder: String = "", val decoder: String = "")
data class OfflineModelConfig(
    val senseVoice: OfflineSenseVoiceModelConfig = OfflineSenseVoiceModelConfig(),
    val fireRedAsr: OfflineFireRedAsrModelConfig = OfflineFireRedAsrModelConfig(),
    val tokens: String = "",
    val numThreads: Int = 1,
    val provider: String = "cpu",
)
data class OfflineRecognizerConfig(val featConfig: FeatureConfig = FeatureConfig(), val modelConfig: OfflineModelConfig = OfflineModelConfig())
data class OfflineRecognizerResult(val text: String, val lang: String)

class OfflineStream {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var result = OfflineRecognizerResult("", "")

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {}
}

class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    fun createStream() = OfflineStream()

    fun decode(stream: OfflineStream) {
        val raw = File.createTempFile("sherpa_", ".raw")
        try {
            val pcm = ByteArray(stream.samples.size * 2)
            stream.samples.forEachIndexed { i, s ->
                val v = (s.coerceIn(-1f, 1f) * 32767f).toInt()
                pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
            }
            raw.writeBytes(pcm)
            val p = ProcessBuilder("pocketsphinx_continuous", "-infile", raw.path, "-samprate", "${stream.sampleRate}", "-logfn", "/dev/null")
                .redirectErrorStream(false).start()
            val text = p.inputStream.bufferedReader().readLines().filter { it.isNotBlank() }.joinToString(" ").trim()
            p.waitFor()
            // The lang is always "en" here, whatever the audio, where the library reports the
            // language its model detects.
            stream.result = OfflineRecognizerResult(text, "en")
        } finally {
            raw.delete()
        }
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = stream.result

    /**
     * Frees nothing here, unlike the library, whose release frees the native recognizer.
     */
    fun release() {}
}
