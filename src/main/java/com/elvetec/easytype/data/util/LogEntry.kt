/*
 * Holds one log record, whose formatted text joins its timestamp, padded level label and message.
 */
package com.elvetec.easytype.data.util

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 单条日志
 */
data class LogEntry(
    val id: String = UUID.randomUUID().toString(),
    val timestamp: Date = Date(),
    val level: LogLevel,
    val message: String
) {
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * padEnd(5) widens INFO and WARN to five characters so messages line up.
     */
    val formatted: String get() = "[${dateFormat.format(timestamp)}] ${level.label.padEnd(5)} $message"
}
