/*
 * Owns the app-private folder tree for recordings, logs and contexts, maps slice names to files in
 * it, and reports storage use. The constructor creates all four folders, and contextDirectory
 * creates per-recording folders on demand.
 */
package com.elvetec.easytype.data.util

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RecordingFileManager(context: Context) {

    val baseDirectory = File(context.filesDir, "easytype")
    val recordingsDirectory = File(baseDirectory, "recordings")
    val logsDirectory = File(baseDirectory, "logs")
    val contextsDirectory = File(baseDirectory, "contexts")

    private val diskWarningThresholdBytes = 10L * 1024 * 1024 * 1024 // 10GB

    init {
        listOf(baseDirectory, recordingsDirectory, logsDirectory, contextsDirectory)
            .forEach { dir -> if (!dir.exists()) dir.mkdirs() }
    }

    /**
     * Time stamp first, then id, then a zero-padded index: index 7 ends in _007.m4a, while index
     * 1234 keeps all four digits.
     */
    fun generateSliceFilename(recordingId: String, sliceIndex: Int, date: Date = Date()): String {
        val dateStr = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date)
        val indexStr = String.format(Locale.US, "%03d", sliceIndex)
        return "${dateStr}_${recordingId}_${indexStr}.m4a"
    }

    fun fileForSlice(filename: String): File {
        // Only the last name segment is used, so a stored name never leads outside the folder.
        return File(recordingsDirectory, File(filename).name)
    }

    fun sliceFileExists(filename: String): Boolean {
        return fileForSlice(filename).exists()
    }

    fun contextDirectory(recordingId: String): File {
        return File(contextsDirectory, recordingId).also { dir ->
            if (!dir.exists()) dir.mkdirs()
        }
    }

    /**
     * Counts files in subfolders too, and walks the whole tree again on every call.
     */
    fun recordingsDirectorySize(): Long {
        return recordingsDirectory.walkTopDown()
            .filter { it.isFile }
            .map { it.length() }
            .sum()
    }

    /**
     * The threshold is 10 × 1024³ = 10,737,418,240 bytes, and reaching it exactly counts.
     */
    fun isDiskSpaceWarningNeeded(): Boolean {
        return recordingsDirectorySize() >= diskWarningThresholdBytes
    }

    /**
     * Removes entries last modified more than 30 days ago; if the folder is missing, listFiles
     * returns null and nothing happens.
     */
    fun cleanOldLogs() {
        val cutoff = Calendar.getInstance().apply {
            add(Calendar.DAY_OF_YEAR, -30)
        }.time
        logsDirectory.listFiles()
            ?.filter { it.lastModified() < cutoff.time }
            ?.forEach { it.delete() }
    }
}
