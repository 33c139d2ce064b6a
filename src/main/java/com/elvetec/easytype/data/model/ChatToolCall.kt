package com.elvetec.easytype.data.model

/** 模型发起的一次工具调用。 */
data class ChatToolCall(
    val id: String,
    val name: String,
    /** 工具入参 JSON 字符串。 */
    val arguments: String,
)
