package com.elvetec.easytype.data.service.chat

import com.elvetec.easytype.data.model.ChatMessage
import com.elvetec.easytype.data.model.ChatToolCall

/**
 * Receives conversation events reported during a chat.
 */
interface ChatSink {
    /** Create an assistant message and return its id so chunks can update it. */
    suspend fun startAssistant(): String
    /**
     * Takes the id returned by startAssistant for the message being updated.
     */
    suspend fun updateAssistant(id: String, content: String)
    /**
     * toolCalls is nullable, so sinks must accept a finish without a list.
     */
    suspend fun finishAssistant(id: String, content: String, toolCalls: List<ChatToolCall>?)
    /** A tool message produced during the conversation. */
    suspend fun toolResult(message: ChatMessage)
}
