/*
 * Lists the supported speech-to-text model ids; fromId maps any unmatched id to
 * GPT4O_MINI_TRANSCRIBE.
 */
package com.elvetec.easytype.data.model

/** 支持的 OpenAI ASR 模型。 */
enum class OpenAIAsrModel(val id: String) {
    GPT4O_MINI_TRANSCRIBE("gpt-4o-mini-transcribe"),
    GPT4O_TRANSCRIBE("gpt-4o-transcribe"),
    WHISPER_1("whisper-1");

    companion object {
        val DEFAULT = GPT4O_MINI_TRANSCRIBE
        fun fromId(id: String): OpenAIAsrModel = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
