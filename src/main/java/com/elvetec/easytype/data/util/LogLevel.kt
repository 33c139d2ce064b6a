/*
 * Severity levels whose label text appears in formatted log lines.
 */
package com.elvetec.easytype.data.util

/**
 * 日志级别
 */
enum class LogLevel(val label: String) {
    INFO("INFO"),
    WARN("WARN"),
    ERROR("ERROR"),
    DEBUG("DEBUG")
}
