/*
 * Holds the two built-in Gemma 4 specs. Both leave image and audio at their defaults, so each one
 * reports text, image and audio. Lookups by id search only this fixed list.
 */
package com.elvetec.easytype.data.model

/**
 * Gemma 4 端侧模型注册表。
 */
object GemmaModels {

    const val PROVIDER_ID = "gemma4"
    const val PROVIDER_NAME = "Gemma 4"

    /** E2B（约 2.5 GB）——轻量档。 */
    val E2B = GemmaModelSpec(
        id = "gemma-4-e2b",
        displayName = "Gemma 4 · E2B",
        sizeLabel = "E2B（轻，约 2.5 GB）",
        blurb = "Google Gemma 4 端侧多模态（文本/图片/音频）。E2B 为轻量档，约 2.5 GB，多数旗舰可跑。",
        repo = "litert-community/gemma-4-E2B-it-litert-lm",
        file = "gemma-4-E2B-it.litertlm",
        commit = "361a4010ad6d88fc5c86e148e333c0342b99763d",
        sizeBytes = 2_588_147_712L,
    )

    /** E4B（约 3.5 GB）——更强档。 */
    val E4B = GemmaModelSpec(
        id = "gemma-4-e4b",
        displayName = "Gemma 4 · E4B",
        sizeLabel = "E4B（更强，约 3.5 GB）",
        blurb = "Google Gemma 4 端侧多模态更强档（约 3.5 GB），效果更好、更吃内存/算力。",
        repo = "litert-community/gemma-4-E4B-it-litert-lm",
        file = "gemma-4-E4B-it.litertlm",
        commit = "f7ad3343bd6ebc9607f4dc3bc4f2398bd5749bc5",
        sizeBytes = 3_659_530_240L,
    )

    /** 所有内置 Gemma 4 模型 */
    val all: List<GemmaModelSpec> = listOf(E2B, E4B)

    /**
     * Matching is exact and case-sensitive, so an unknown id such as "gemma-4-E2B" returns null.
     */
    fun byId(id: String): GemmaModelSpec? = all.firstOrNull { it.id == id }
}
