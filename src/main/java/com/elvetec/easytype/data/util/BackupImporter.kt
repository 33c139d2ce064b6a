/*
 * Merges a zip backup into the local database by appending its data. The backup's .m4a files are
 * unpacked into a cache folder and its database files into a temporary database. Undeleted
 * recordings, slices and glossary rows are then read from that copy and inserted for the target
 * user. Rows owned by another user get ids derived from the target user and the source id, and
 * slice audio is placed where the file manager expects the new filename. The temporary database
 * and audio folder are removed on both success and failure.
 */
package com.elvetec.easytype.data.util

import android.content.Context
import androidx.room.withTransaction
import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BackupImporter(
    private val context: Context,
    private val db: AppDatabase,
    private val fileManager: RecordingFileManager,
    private val logger: Logger,
) {
    /**
     * Counts of inserted recordings, slices and glossary rows, plus audio files moved or copied
     * into place.
     */
    data class Result(val recordings: Int, val slices: Int, val glossary: Int, val audioFiles: Int)

    /**
     * 把 zip 备份合并导入当前本地库（追加语义）。
     * 非当前用户名下的数据导入为当前用户：id 派生、filename 中的录音 id 替换为新 id、音频文件重命名复用。
     */
    suspend fun importZip(input: InputStream, targetUserId: String): Result = withContext(Dispatchers.IO) {
        /**
         * Cleared first so files left by an earlier import cannot be matched to this backup's
         * slices.
         */
        val audioDir = File(context.cacheDir, "import_audio").apply { deleteRecursively(); mkdirs() }
        deleteTempDb()

        ZipInputStream(input.buffered()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val name = entry.name
                if (!entry.isDirectory) {
                    when {
                        name.startsWith("files/easytype/recordings/") && name.endsWith(".m4a") -> {
                            // Only the last path segment is kept, so
                            // "files/easytype/recordings/a/b.m4a" is written as "b.m4a" directly
                            // in audioDir.
                            File(audioDir, File(name).name).outputStream().use { zis.copyTo(it) }
                        }
                        name.startsWith("databases/easytype.db") -> {
                            // The suffix carries the main file and its companions:
                            // "databases/easytype.db-wal" gives "-wal" and is written as
                            // "import_temp.db-wal". Suffixes containing a separator are skipped.
                            val suffix = name.removePrefix("databases/easytype.db")
                            if (!suffix.contains('/') && !suffix.contains('\\')) {
                                val out = context.getDatabasePath(tempDbName + suffix)
                                out.parentFile?.mkdirs()
                                out.outputStream().use { zis.copyTo(it) }
                            }
                        }
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }

        /**
         * Only the main file is required; -wal and -shm files are optional.
         */
        if (!context.getDatabasePath(tempDbName).exists()) {
            audioDir.deleteRecursively()
            error("备份中未找到数据库（databases/easytype.db），无法导入")
        }

        val now = System.currentTimeMillis()
        val source = AppDatabase.openTemp(context, tempDbName)
        var nRec = 0; var nSlice = 0; var nGloss = 0; var nAudio = 0
        try {
            // Soft-deleted rows are skipped. Slices are grouped by recording id so each recording
            // finds its slices with one lookup.
            val recordings = source.recordingDao().getAllForExport().filter { it.deletedAt == null }
            val slices = source.sliceDao().getAllForExport().filter { it.deletedAt == null }.groupBy { it.recordingId }
            val glossary = source.glossaryDao().getAllForExport().filter { it.deletedAt == null }

            for (rec in recordings) {
                // Recordings already owned by the target user keep their id.
                val newRecId = if (rec.userId == targetUserId) rec.id else deriveId(targetUserId, rec.id)
                val oldSlices = slices[rec.id].orEmpty()
                val newSlices = oldSlices.map { slice ->
                    if (rec.userId == targetUserId) {
                        slice.copy(userId = targetUserId, updatedAt = now, dirty = true)
                    } else {
                        slice.copy(
                            id = deriveId(targetUserId, slice.id),
                            userId = targetUserId,
                            recordingId = newRecId,
                            filename = slice.filename.replace(rec.id, newRecId),
                            updatedAt = now,
                            dirty = true,
                        )
                    }
                }

                // 音频：从临时目录移到新 filename 对应的位置，重命名失败时改为复制
                for ((oldS, newS) in oldSlices.zip(newSlices)) {
                    val old = File(audioDir, oldS.filename)
                    val dst = fileManager.fileForSlice(newS.filename)
                    // Only plain names are moved, and an existing destination file is never
                    // overwritten.
                    if (isPlainName(oldS.filename) && isPlainName(newS.filename) && old.exists() && !dst.exists()) {
                        if (runCatching { old.renameTo(dst) }.getOrDefault(false)) {
                            nAudio++
                        } else {
                            runCatching { old.copyTo(dst) }.onSuccess { nAudio++ }
                                .onFailure { logger.error("BackupImport: copy file failed ${newS.filename}: ${it.message}") }
                        }
                    }
                }

                // A recording and its slices are inserted in one transaction.
                db.withTransaction {
                    db.recordingDao().insert(rec.copy(id = newRecId, userId = targetUserId, updatedAt = now, dirty = true))
                    newSlices.forEach { db.sliceDao().insert(it) }
                }
                // Counters advance only after the transaction returns.
                nRec++; nSlice += newSlices.size
            }

            for (g in glossary) {
                val newId = if (g.userId == targetUserId) g.id else deriveId(targetUserId, g.id)
                db.glossaryDao().insert(g.copy(id = newId, userId = targetUserId, updatedAt = now, dirty = true))
                nGloss++
            }
        } catch (e: Throwable) {
            source.close()
            deleteTempDb()
            audioDir.deleteRecursively()
            throw e
        }
        source.close()
        deleteTempDb()
        audioDir.deleteRecursively()
        logger.info("BackupImport: merged into $targetUserId (recordings=$nRec, slices=$nSlice, glossary=$nGloss, audio=$nAudio)")
        Result(nRec, nSlice, nGloss, nAudio)
    }

    /**
     * Rejects empty names, "." and "..", and any name containing a separator.
     */
    private fun isPlainName(name: String): Boolean =
        name.isNotEmpty() && name != "." && name != ".." && !name.contains('/') && !name.contains('\\')

    private fun deleteTempDb() {
        // Removes the main file along with its -wal and -shm companions.
        listOf("", "-wal", "-shm").forEach { suffix -> context.getDatabasePath(tempDbName + suffix).delete() }
    }

    /**
     * Builds a name-based UUID from a fixed prefix, the target user and the source id, so the same
     * pair always gives the same id. It is lowercased with Locale.ROOT so the output does not
     * depend on the device locale.
     */
    private fun deriveId(targetUserId: String, sourceId: String): String =
        UUID.nameUUIDFromBytes("easytype-import:$targetUserId:$sourceId".toByteArray()).toString().lowercase(Locale.ROOT)

    /**
     * Shared by extraction, openTemp and deleteTempDb.
     */
    private val tempDbName = "import_temp.db"
}
