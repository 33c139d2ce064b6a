/*
 * Describes one on-device Gemma model: its display text, its Hugging Face download source pinned
 * to a commit, its byte size, and the input kinds it accepts. The URL and modality list are
 * rebuilt on each read.
 */
package com.elvetec.easytype.data.model

/**
 * Gemma 端侧模型描述：展示信息、下载来源（HF repo / 文件 / commit）与字节大小。
 */
data class GemmaModelSpec(
    val id: String,
    val displayName: String,
    val sizeLabel: String,
    val blurb: String,
    val repo: String,
    val file: String,
    val commit: String,
    val sizeBytes: Long,
    // 多模态开关，[modalities] 由此裁列
    val supportImage: Boolean = true,
    val supportAudio: Boolean = true,
) {
    /**
     * Resolving by commit hash rather than a branch keeps the downloaded file fixed for a given
     * spec.
     */
    val url: String
        get() = "https://huggingface.co/$repo/resolve/$commit/$file?download=true"

    val modalities: List<GemmaModality>
        get() = buildList {
            add(GemmaModality.TEXT)
            if (supportImage) add(GemmaModality.IMAGE)
            if (supportAudio) add(GemmaModality.AUDIO)
        }
}
