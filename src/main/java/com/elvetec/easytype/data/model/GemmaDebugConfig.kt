package com.elvetec.easytype.data.model

/**
 * LiteRT-LM 端侧 Gemma 推理配置：音频链路 + debug picker。
 */
data class GemmaDebugConfig(
    val temperature: Float = 1.0f,
    val topK: Int = 64,
    val topP: Float = 0.95f,
    val maxTokens: Int = 4096,
    /** CPU 推理线程数（1-8，默认 4）。 */
    val numThreads: Int = 4,
    /** GPU 加速开关（默认 false）。 */
    val useGpu: Boolean = false,
) {
    /** Engine 相关字段的 fingerprint：maxTokens、线程数、GPU 开关。 */
    val engineFingerprint: String get() = "$maxTokens|$numThreads|$useGpu"

    /**
     * The constructor does not check these bounds. The defaults sit inside them, for example
     * temperature 1.0 within 0–2 and topK 64 within 1–128.
     */
    companion object {
        const val TEMP_MIN = 0f
        const val TEMP_MAX = 2f
        const val TOPK_MIN = 1
        const val TOPK_MAX = 128
        const val TOPP_MIN = 0f
        const val TOPP_MAX = 1f
        const val THREADS_MIN = 1
        const val THREADS_MAX = 8

        /** Picker 候选值 */
        val MAX_TOKENS_CHOICES: List<Int> = listOf(2048, 4096, 8192)
    }
}
