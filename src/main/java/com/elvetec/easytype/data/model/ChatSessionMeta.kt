package com.elvetec.easytype.data.model

/** 聊天会话元信息。 */
data class ChatSessionMeta(
    val id: String,
    val title: String,
    val updatedAt: Long,
)
