/*
 * Enumerates the app's tabs, each with its Chinese display label.
 */
package com.elvetec.easytype

enum class Tab(val label: String) {
    RECORD("记录"), HISTORY("历史"), CHAT("聊天"), GLOSSARY("词汇表"), SETTINGS("设置"),
    DEBUG("调试")
}
