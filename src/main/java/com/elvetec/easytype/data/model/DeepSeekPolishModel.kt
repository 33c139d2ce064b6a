/*
 * Lists the single polish model, so fromId returns DEEPSEEK_V4_PRO for every stored id.
 */
package com.elvetec.easytype.data.model

/**
 * DeepSeek 润色模型。
 */
enum class DeepSeekPolishModel(val id: String) {
    DEEPSEEK_V4_PRO("deepseek-v4-pro");

    companion object {
        val DEFAULT = DEEPSEEK_V4_PRO

        /** 未知 id 回退为 [DEFAULT]。 */
        fun fromId(id: String): DeepSeekPolishModel =
            entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
