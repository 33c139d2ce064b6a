package com.elvetec.easytype.data.model

/**
 * 一个完整的本地 ASR 模型规格 — id / 显示名 / 引擎类型 / 文件列表 + 校验信息。
 */
data class EdgeAsrModelSpec(
    /** 模型的稳定 id。 */
    val id: String,
    /** UI 显示名："SenseVoice" / "FireRedASR"。 */
    val displayName: String,
    /** 模型提供方中文标签："阿里" / "小红书"。 */
    val vendorLabel: String,
    /** 引擎类型。 */
    val engine: EdgeAsrEngine,
    /** 一两句话介绍。 */
    val blurb: String,
    /** 本模型包含的所有文件 */
    val files: List<EdgeModelFile>,
) {
    /**
     * Sum of the expected sizes of all files. For example, SenseVoice totals 237,115,547 + 315,894
     * = 237,431,441 bytes.
     */
    val totalBytes: Long get() = files.sumOf { it.sizeBytes }
    val isSenseVoice: Boolean get() = engine == EdgeAsrEngine.SENSE_VOICE
}
