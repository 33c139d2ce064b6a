/*
 * Holds one complete chat session and derives its title from the first user message, falling back
 * to the default title when there is none.
 */
package com.elvetec.easytype.data.model

import java.util.UUID

/**
 * 聊天会话完整记录：标题、时间戳与全部 [messages]。
 */
data class ChatSession(
    val id: String = UUID.randomUUID().toString(),
    val title: String = DEFAULT_TITLE,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val messages: List<ChatMessage> = emptyList(),
) {
    companion object {
        const val DEFAULT_TITLE = "新会话"

        /** 由首条用户消息生成标题（截断到 20 字）。 */
        fun titleFrom(messages: List<ChatMessage>): String {
            // Only the first USER message is used. If it is blank, the default title is returned
            // even when later user messages have text.
            val firstUser = messages.firstOrNull { it.role == ChatRole.USER }?.content?.trim().orEmpty()
            if (firstUser.isBlank()) return DEFAULT_TITLE
            val clean = firstUser.replace(Regex("\\s+"), " ")
            // Example: a 25-character text becomes its first 20 characters plus "…", while one of
            // exactly 20 stays unchanged.
            return if (clean.length <= 20) clean else clean.take(20) + "…"
        }
    }
}
