package com.elvetec.easytype.data.model

import java.util.UUID

/**
 * 聊天消息：
 * - [ChatRole.SYSTEM]/[ChatRole.USER]/[ChatRole.ASSISTANT]：文本内容，assistant 可附带 [toolCalls]
 * - [ChatRole.TOOL]：工具执行结果，[toolCallId] 指向对应的工具调用
 */
data class ChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: ChatRole,
    val content: String = "",
    val toolCalls: List<ChatToolCall> = emptyList(),
    val toolCallId: String? = null,
    /** tool 消息：本次返回的结果条数。 */
    val toolResultCount: Int? = null,
    val timestamp: Long = System.currentTimeMillis(),
)
