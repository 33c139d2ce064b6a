/*
 * Lists the text-polishing model ids; fromId maps any unmatched id to GPT4O_MINI.
 */
package com.elvetec.easytype.data.model

/** OpenAI 润色/对话补全模型。 */
enum class OpenAIPolishModel(val id: String) {
    GPT4O_MINI("gpt-4o-mini"),
    GPT4O("gpt-4o");

    companion object {
        val DEFAULT = GPT4O_MINI
        fun fromId(id: String): OpenAIPolishModel = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
