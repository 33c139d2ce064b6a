/*
 * Ties each chat role to its wire string and parses wire strings back into roles.
 */
package com.elvetec.easytype.data.model

/** 聊天消息角色。 */
enum class ChatRole(val wire: String) {
    SYSTEM("system"),
    USER("user"),
    ASSISTANT("assistant"),
    TOOL("tool");

    /**
     * Matching is exact and case-sensitive, so "Tool" or "" also yields USER.
     */
    companion object {
        /** 未知取值回退为 [USER]。 */
        fun fromWire(value: String): ChatRole = entries.firstOrNull { it.wire == value } ?: USER
    }
}
