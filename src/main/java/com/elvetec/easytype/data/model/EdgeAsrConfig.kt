package com.elvetec.easytype.data.model

/** 本地 sherpa-onnx ASR 的推理参数（双 ASR 统一）。 */
data class EdgeAsrConfig(
    val numThreads: Int = 2,
    /** 语言提示：auto/zh/en/ja/ko/yue。 */
    val language: String = "auto",
    /** 是否启用逆文本规范化（把"二零二六年"整理成"2026年"）。false 则保留原始口播形式。 */
    val useItn: Boolean = true,
) {
    companion object {
        /**
         * Allowed language hints. The default "auto" comes first, and the list matches the values
         * noted on language.
         */
        val SENSE_VOICE_LANGS: List<String> = listOf("auto", "zh", "en", "ja", "ko", "yue")
    }
}
