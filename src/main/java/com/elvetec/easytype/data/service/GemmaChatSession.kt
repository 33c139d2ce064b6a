package com.elvetec.easytype.data.service

import com.google.ai.edge.litertlm.Conversation
import kotlinx.coroutines.sync.Mutex

/** A multi-turn conversation with the on-device Gemma model; [engineMutex] serialises it with the shared engine. */
class GemmaChatSession(
    private val conversation: Conversation,
    private val engineMutex: Mutex,
    private val tokenCount: (Conversation) -> Int?,
) {
    fun close() {
        runCatching { conversation.close() }
    }
}
