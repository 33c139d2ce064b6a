/*
 * Packs the app's private files directory, the database directory and the shared_prefs directory
 * into one ZIP and publishes it to the shared Documents folder through MediaStore.
 * exportToDocuments first collects the directories, then inserts a MediaStore row to get a target
 * URI, then streams every regular file into the archive as "alias/relative path". If any step
 * after the insert throws, it tries to delete the inserted row and rethrows. The caller gets back
 * the file name, the number of files and their summed size.
 */
package com.elvetec.easytype.data.util

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 手动「全点位导出」— 把 app 私有目录（files / 数据库目录 / SharedPreferences）
 * 整体打包成 ZIP，写到 Documents 目录。
 */
class FullBackupExporter(private val context: Context) {

    data class Result(
        val displayName: String,
        val fileCount: Int,
        val bytes: Long
    )

    suspend fun exportToDocuments(): Result = withContext(Dispatchers.IO) {
        // 待打包的目录：别名前缀 + 目录引用，条目名形如 {别名}/{相对路径}
        val roots = buildList {
            add("files" to context.filesDir)
            val dbFile = context.getDatabasePath("easytype.db")
            // The database directory is found as the parent of the easytype.db path, and it is
            // added only if it exists.
            dbFile.parentFile?.takeIf { it.exists() }?.let { add("databases" to it) }
            File(context.dataDir, "shared_prefs").takeIf { it.exists() }
                ?.let { add("shared_prefs" to it) }
        }

        val displayName = "EasyType-backup-${stamp()}.zip"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS)
        }
        val resolver = context.contentResolver
        /**
         * A null URI means MediaStore created no row, so there is nothing to clean up and the call
         * fails before the try block.
         */
        val uri = resolver.insert(MediaStore.Files.getContentUri("external"), values)
            ?: error("无法在文档目录创建备份文件")

        var fileCount = 0
        var bytes = 0L
        try {
        // A null stream also throws inside the try, so the row that was just inserted is removed
        // as well.
        resolver.openOutputStream(uri)?.use { out ->
            ZipOutputStream(BufferedOutputStream(out)).use { zip ->
                zip.setLevel(ZipOutputStream.STORED) // 压缩级别 0：封包速度优先，备份无需再压缩
                for ((alias, root) in roots) {
                    val rootUri = root.toURI()
                    root.walkTopDown().filter { it.isFile }.forEach { file ->
                        val rel = rootUri.relativize(file.toURI()).path
                        zip.putNextEntry(ZipEntry("$alias/$rel"))
                        FileInputStream(file).use { it.copyTo(zip) }
                        zip.closeEntry()
                        fileCount++
                        bytes += file.length()
                    }
                }
            }
        } ?: error("无法写入备份文件")
        } catch (e: Throwable) {
            // runCatching keeps a failed delete from hiding the original exception.
            runCatching { resolver.delete(uri, null, null) }
            throw e
        }

        Result(displayName, fileCount, bytes)
    }

    /**
     * The name has one-second resolution and uses device local time. Locale.US keeps the digits
     * ASCII.
     */
    private fun stamp(): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
}
