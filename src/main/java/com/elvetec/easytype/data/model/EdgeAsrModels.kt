/*
 * Holds the fixed catalogue of on-device ASR models, each spec pairing an engine type with the
 * files it needs, their expected byte sizes and lowercase SHA-256 hashes. Each file URL is one of
 * two HuggingFace base paths plus the file name, so the stored name matches the URL tail. Lookups
 * go through all, which byId scans by id.
 */
package com.elvetec.easytype.data.model

/**
 * 内置的本地 ASR 模型列表，文件托管在 HuggingFace。
 */
object EdgeAsrModels {

    /** 本地 ASR provider 的 id。 */
    const val PROVIDER_ID = "edge"

    /**
     * Base path for SenseVoice files; each url below is this value, a slash and the file name.
     */
    private const val SV_BASE =
        "https://huggingface.co/csukuangfj/sherpa-onnx-sense-voice-zh-en-ja-ko-yue-int8-2025-09-09/resolve/main"
    /**
     * Base path for FireRedASR files, joined with file names the same way.
     */
    private const val FR_BASE =
        "https://huggingface.co/csukuangfj2/sherpa-onnx-fire-red-asr2-zh_en-int8-2026-02-26/resolve/main"

    /**
     * Model plus tokens: totalBytes is 237,115,547 + 315,894 = 237,431,441 bytes.
     */
    val SENSE_VOICE: EdgeAsrModelSpec = EdgeAsrModelSpec(
        id = "sense-voice",
        displayName = "SenseVoice",
        vendorLabel = "阿里",
        engine = EdgeAsrEngine.SENSE_VOICE,
        blurb = "阿里 FunAudioLLM 出品，2.3 亿参数非自回归模型。又快又小，30s 切片几乎瞬出，端侧首选。约 230 MB。",
        files = listOf(
            EdgeModelFile(
                name = "model.int8.onnx",
                url = "$SV_BASE/model.int8.onnx",
                sizeBytes = 237_115_547L,
                sha256 = "12ca1a2ae7ecf3e0019ef2822307ee0b5cadc9196569e379b4c4026f8205276d",
            ),
            EdgeModelFile(
                name = "tokens.txt",
                url = "$SV_BASE/tokens.txt",
                sizeBytes = 315_894L,
                sha256 = "f449eb28dc567533d7fa59be34e2abca8784f771850c78a47fb731a31429a1dc",
            ),
        ),
    )

    /**
     * Encoder, decoder and tokens: totalBytes is 817,286,833 + 417,291,928 + 79,172 =
     * 1,234,657,933 bytes.
     */
    val FIRE_RED: EdgeAsrModelSpec = EdgeAsrModelSpec(
        id = "fire-red-asr",
        displayName = "FireRedASR",
        vendorLabel = "小红书",
        engine = EdgeAsrEngine.FIRE_RED_ASR,
        blurb = "小红书出品工业级普通话 ASR（AED 编解码）。准确率天花板，代价是约 1.2 GB、自回归解码较慢——是否值得请真机实测。",
        files = listOf(
            EdgeModelFile(
                name = "encoder.int8.onnx",
                url = "$FR_BASE/encoder.int8.onnx",
                sizeBytes = 817_286_833L,
                sha256 = "54048d66b6e8f3c80ea7ce95efe794587b0fd81d7271651d0decd3803852ae82",
            ),
            EdgeModelFile(
                name = "decoder.int8.onnx",
                url = "$FR_BASE/decoder.int8.onnx",
                sizeBytes = 417_291_928L,
                sha256 = "b840ce7196ae4a14d05ae84bbf56082b6b61ccec5610fda907dddbcea37354ff",
            ),
            EdgeModelFile(
                name = "tokens.txt",
                url = "$FR_BASE/tokens.txt",
                sizeBytes = 79_172L,
                sha256 = "1bc613de2112d257e61a349c3e72d1b1a9cf19c33d3ca954197ad2171e5ea07b",
            ),
        ),
    )

    /**
     * byId returns the first spec in this order whose id matches.
     */
    val all: List<EdgeAsrModelSpec> = listOf(SENSE_VOICE, FIRE_RED)

    /**
     * The match is exact and case-sensitive, so "Sense-Voice" or an unknown id yields null.
     */
    fun byId(id: String): EdgeAsrModelSpec? = all.firstOrNull { it.id == id }
}
