package com.elvetec.easytype.data.service.chat

/** One streamed chunk of an assistant turn. */
internal data class ChatStreamDelta(val content: String?, val toolCalls: List<ToolCallDelta>)
