/*
 * Lists the selectable speech-recognition model ids and resolves a stored id back to an entry,
 * falling back to the default.
 */
package com.elvetec.easytype.data.model

/**
 * 阿里云百炼（DashScope）语音识别模型。
 */
enum class DashScopeAsrModel(val id: String) {
    QWEN3_ASR_FLASH("qwen3-asr-flash"),
    QWEN3_ASR_FLASH_2026_02_10("qwen3-asr-flash-2026-02-10");

    companion object {
        val DEFAULT = QWEN3_ASR_FLASH

        /** 未知 id 回退为 [DEFAULT]。 */
        fun fromId(id: String): DashScopeAsrModel =
            entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
