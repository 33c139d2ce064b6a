/*
 * Lists Mistral speech-recognition models by id string; the single entry is also the default.
 */
package com.elvetec.easytype.data.model

/**
 * Mistral ASR 模型枚举。未知 id 回退到 [DEFAULT]。
 */
enum class MistralAsrModel(val id: String) {
    VOXTRAL_MINI_LATEST("voxtral-mini-latest");

    companion object {
        /**
         * Uses exact matching, so "Voxtral-Mini-Latest" returns DEFAULT.
         */
        fun fromId(id: String): MistralAsrModel =
            entries.firstOrNull { it.id == id } ?: DEFAULT

        val DEFAULT = VOXTRAL_MINI_LATEST
    }
}
