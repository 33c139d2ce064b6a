/*
 * Exports the recordings, slices and glossary tables into one .xlsx placed in shared Documents
 * through MediaStore. exportToDocuments creates the MediaStore entry, opens a buffered stream on
 * it and writes three worksheets in turn. writeSheet fills each one from paged DAO queries,
 * bounded by that table's export count. If anything throws, the half-made entry is deleted before
 * the error is rethrown; on success the file name and per-sheet row counts are returned.
 */
package com.elvetec.easytype.data.util

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.BufferedOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.dhatim.fastexcel.Workbook
import org.dhatim.fastexcel.Worksheet

/**
 * 表格导出：把库里全部录音、切片、术语（所有账户，含软删除行）写成一个 .xlsx，
 * 每类一个工作表，放到 Documents 目录。
 */
class DataExporter(private val context: Context, private val db: AppDatabase) {

    data class Result(
        val displayName: String,
        val recordings: Int,
        val slices: Int,
        val glossary: Int,
    )

    /** Runs on the IO dispatcher. Throws IllegalStateException when MediaStore cannot create or open the file. */
    suspend fun exportToDocuments(): Result = withContext(Dispatchers.IO) {
        /**
         * The name carries the export time to the second, and Locale.US keeps the digits ASCII
         * whatever the device language.
         */
        val displayName = "EasyType-export-${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.xlsx"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS)
        }
        val resolver = context.contentResolver
        /**
         * A null uri ends the export with IllegalStateException before any rows are read.
         */
        val uri = resolver.insert(MediaStore.Files.getContentUri("external"), values)
            ?: error("无法在文档目录创建导出文件")

        var recordings = 0
        var slices = 0
        var glossary = 0
        try {
        // Workbook.finish() completes the zip but does not close or flush the stream it was given.
        resolver.openOutputStream(uri)?.let(::BufferedOutputStream)?.use { out ->
            val wb = Workbook(out, "EasyType", "1.0")
            recordings = writeSheet(wb.newWorksheet("recordings"), RECORDING_COLUMNS, db.recordingDao().countAllForExport()) { limit, offset ->
                db.recordingDao().getExportPage(limit, offset).map {
                    // Each row list must follow RECORDING_COLUMNS position by position, because
                    // writeSheet puts value i under header i; the same holds for the slice and
                    // glossary lists.
                    listOf(it.id, it.userId, it.createdAt, it.duration, it.status.name, it.sliceCount, it.rawText, it.cleanedText,
                        it.provider, it.deviceId, it.error, it.deletedAt, it.updatedAt, it.dirty, it.contextText,
                        it.postProcessRawOutput, it.humanCorrectedText)
                }
            }
            slices = writeSheet(wb.newWorksheet("slices"), SLICE_COLUMNS, db.sliceDao().countAllForExport()) { limit, offset ->
                db.sliceDao().getExportPage(limit, offset).map {
                    listOf(it.id, it.userId, it.recordingId, it.sliceIndex, it.filename, it.status.name, it.rawText, it.duration,
                        it.provider, it.error, it.deletedAt, it.updatedAt, it.dirty)
                }
            }
            glossary = writeSheet(wb.newWorksheet("glossary"), GLOSSARY_COLUMNS, db.glossaryDao().countAllForExport()) { limit, offset ->
                db.glossaryDao().getExportPage(limit, offset).map {
                    listOf(it.id, it.userId, it.content, it.deletedAt, it.createdAt, it.updatedAt, it.dirty)
                }
            }
            wb.finish()
        } ?: error("无法写入导出文件")
        } catch (e: Throwable) {
            // Any failure, cancellation included, removes the partly written entry; a failing
            // delete is ignored so that the original error is the one thrown.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }

        Result(displayName, recordings, slices, glossary)
    }

    /** Header row, then the rows page by page (flushed after each page); returns the rows written. */
    private suspend fun writeSheet(
        ws: Worksheet,
        columns: List<String>,
        total: Int,
        page: suspend (limit: Int, offset: Int) -> List<List<Any?>>,
    ): Int {
        columns.forEachIndexed { c, name -> ws.value(0, c, name) }
        var written = 0
        // Paging stops at the count taken before the sheet started or at the first empty page,
        // whichever comes first, so rows added meanwhile are left out. For example, a total of
        // 1200 with PAGE_SIZE 500 asks for offsets 0, 500 and 1000 and ends at 1200.
        while (written < total) {
            val rows = page(PAGE_SIZE, written)
            if (rows.isEmpty()) break
            for (row in rows) {
                // Incremented before the cells are written, so data starts at row 1, below the
                // header in row 0.
                written++
                row.forEachIndexed { c, v ->
                    when (v) {
                        // Nulls leave the cell empty; numbers and booleans keep their cell type,
                        // and anything else is written as text.
                        null -> Unit
                        is Number -> ws.value(written, c, v)
                        is Boolean -> ws.value(written, c, v)
                        else -> ws.value(written, c, v.toString())
                    }
                }
            }
            // Flushing after each page writes that page out instead of holding the whole sheet in
            // memory.
            ws.flush()
        }
        ws.finish()
        return written
    }

    private companion object {
        const val PAGE_SIZE = 500
        val RECORDING_COLUMNS = listOf("id", "userId", "createdAt", "duration", "status", "sliceCount", "rawText", "cleanedText",
            "provider", "deviceId", "error", "deletedAt", "updatedAt", "dirty", "contextText", "postProcessRawOutput", "humanCorrectedText")
        val SLICE_COLUMNS = listOf("id", "userId", "recordingId", "sliceIndex", "filename", "status", "rawText", "duration",
            "provider", "error", "deletedAt", "updatedAt", "dirty")
        val GLOSSARY_COLUMNS = listOf("id", "userId", "content", "deletedAt", "createdAt", "updatedAt", "dirty")
    }
}
