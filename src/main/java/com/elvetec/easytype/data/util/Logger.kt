/*
 * Records messages at four levels and appends each formatted entry to a per-day file in the logs
 * directory on one background thread. It also keeps the newest 1000 entries in memory. Each call
 * writes into a ring buffer under a lock, rebuilds a chronological snapshot and publishes it
 * through the entries StateFlow for observers. ASR calls also append the same entry to a second
 * daily file whose name starts with asr-. clear() empties only the in-memory view.
 */
package com.elvetec.easytype.data.util

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Logger(private val logsDirectory: File) {
    companion object {
        private const val ASR_LOG_PREFIX = "asr-"
        private const val MAX_ENTRIES = 1000
    }

    /**
     * Creates the directory tree up front so later appends can open files inside it.
     */
    init {
        if (!logsDirectory.exists()) {
            logsDirectory.mkdirs()
        }
    }

    /**
     * A single thread runs the queued appends in submission order, so writes to the same daily
     * file never interleave.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    // 固定容量环形缓冲区，UI 读取其按时间顺序的快照
    private val ring = arrayOfNulls<LogEntry>(MAX_ENTRIES)
    /**
     * writeIndex is the slot the next entry fills; count is how many slots hold entries, capped at
     * MAX_ENTRIES.
     */
    private var writeIndex = 0
    private var count = 0
    /**
     * Guards ring, writeIndex and count together; _entries is assigned outside it.
     */
    private val lock = Any()

    private val _entries = MutableStateFlow<List<LogEntry>>(emptyList())
    val entries: StateFlow<List<LogEntry>> = _entries

    fun info(message: String) = log(LogLevel.INFO, message)
    fun info(tag: String, message: String) = log(LogLevel.INFO, "$tag: $message")
    fun warning(message: String) = log(LogLevel.WARN, message)
    fun warn(message: String) = log(LogLevel.WARN, message)
    fun warn(tag: String, message: String) = log(LogLevel.WARN, "$tag: $message")
    fun error(message: String) = log(LogLevel.ERROR, message)
    fun error(tag: String, message: String) = log(LogLevel.ERROR, "$tag: $message")
    fun debug(message: String) = log(LogLevel.DEBUG, message)
    fun debug(tag: String, message: String) = log(LogLevel.DEBUG, "$tag: $message")

    /**
     * The entry lands in both the general daily file and the asr-prefixed one.
     */
    fun asr(tag: String, message: String) {
        log(LogLevel.INFO, "$tag: $message", alsoFilePrefix = ASR_LOG_PREFIX)
    }

    fun asrWarn(tag: String, message: String) {
        log(LogLevel.WARN, "$tag: $message", alsoFilePrefix = ASR_LOG_PREFIX)
    }

    fun asrError(tag: String, message: String) {
        log(LogLevel.ERROR, "$tag: $message", alsoFilePrefix = ASR_LOG_PREFIX)
    }

    /**
     * Log files already written stay on disk.
     */
    fun clear() {
        synchronized(lock) {
            ring.fill(null)
            writeIndex = 0
            count = 0
        }
        _entries.value = emptyList()
    }

    private fun log(level: LogLevel, message: String, alsoFilePrefix: String? = null) {
        val entry = LogEntry(level = level, message = message)

        // File writes are only queued here, so the caller never waits on disk I/O.
        executor.execute {
            writeToFile(entry)
        }

        if (alsoFilePrefix != null) {
            executor.execute {
                writeToFile(entry, alsoFilePrefix)
            }
        }

        // Insertion and snapshot share one critical section so the published list reflects a
        // consistent ring; once full, each write overwrites the oldest entry.
        val snapshot = synchronized(lock) {
            ring[writeIndex] = entry
            writeIndex = (writeIndex + 1) % MAX_ENTRIES
            if (count < MAX_ENTRIES) count++
            buildSnapshot()
        }
        _entries.value = snapshot
    }

    private fun buildSnapshot(): List<LogEntry> {
        if (count == 0) return emptyList()
        val result = ArrayList<LogEntry>(count)
        // Adding MAX_ENTRIES keeps the value non-negative: count 1000, writeIndex 3 gives start 3,
        // read as slots 3..999 then 0..2; count 5, writeIndex 5 gives start 0.
        val start = (writeIndex - count + MAX_ENTRIES) % MAX_ENTRIES
        for (i in 0 until count) {
            // The count slots ending just before writeIndex are always filled, so the non-null
            // assertion holds.
            result.add(ring[(start + i) % MAX_ENTRIES]!!)
        }
        return result
    }

    private fun writeToFile(entry: LogEntry, prefix: String = "") {
        try {
            val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(entry.timestamp)
            // With prefix "asr-" the name becomes asr-yyyy-MM-dd.log; without it just
            // yyyy-MM-dd.log.
            val file = File(logsDirectory, "$prefix$dateStr.log")
            file.appendText("${entry.formatted}\n")
        } catch (e: Exception) {
            // Ignore file write errors
        }
    }
}
