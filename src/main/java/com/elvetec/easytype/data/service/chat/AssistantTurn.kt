package com.elvetec.easytype.data.service.chat

import com.elvetec.easytype.data.model.ChatToolCall

/** Outcome of one assistant LLM turn. */
data class AssistantTurn(val content: String, val toolCalls: List<ChatToolCall>)
