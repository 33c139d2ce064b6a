/*
 * Copies every recording, slice and glossary entry of a remote user into the user "local" inside
 * the same Room database, and copies the slice audio files on disk. Recordings go one at a time.
 * Each gets its new id, is skipped if an unchanged live copy exists, has its slices remapped, has
 * its audio copied, and is then written together with its slices in one transaction. Glossary
 * entries follow with the same skip rule, and the counts are logged and returned.
 */
package com.elvetec.easytype.data.util

import androidx.room.withTransaction
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把远程用户的录音 + 片段 + 词典拷贝到 local 本地用户。
 *
 * - 直接在本地 Room 库之间拷贝
 * - 拷贝时改写 user_id = "local"
 * - 用确定性 ID（基于源 id 派生的 UUID），重复 import 不会产生脏数据
 * - 已拷贝且 updated_at 未变化的记录自动跳过
 */
class LocalDataImporter(
    private val db: AppDatabase,
    private val fileManager: RecordingFileManager,
    private val logger: Logger,
) {

    /**
     * Only recordings are counted as skipped. Skipped glossary entries are not counted, and
     * filesCopied counts only copies that succeeded.
     */
    data class Result(
        val recordings: Int,
        val slices: Int,
        val glossary: Int,
        val filesCopied: Int,
        val skippedRecordings: Int,
    )

    /**
     * A blank or unknown id is not rejected. It simply yields empty lists and a Result of all
     * zeros.
     */
    suspend fun importToLocal(remoteUserId: String): Result = withContext(Dispatchers.IO) {
        require(remoteUserId != "local") { "源账号必须是远程账号" }
        var recCount = 0
        var sliceCount = 0
        var glossCount = 0
        var fileCount = 0
        var skipped = 0

        val remoteRecs = db.recordingDao().getAllSync(remoteUserId)
        for (r in remoteRecs) {
            val newRecId = deriveLocalId(r.id)
            val existing = db.recordingDao().getById(newRecId)
            // A copy that was soft-deleted, or whose source has a different updatedAt, is not
            // skipped and is written again.
            if (existing != null && existing.deletedAt == null && existing.updatedAt == r.updatedAt) {
                skipped++; continue
            }

            val sourceSlices = db.sliceDao().getByRecordingId(r.id)
            // The filename is renamed by replacing every occurrence of the source recording id
            // with the new id. A filename that lacks that id keeps its name, so its destination
            // already exists and no file is copied.
            val newSlices = sourceSlices.map { s ->
                s.copy(
                    id = deriveLocalId(s.id),
                    userId = "local",
                    recordingId = newRecId,
                    filename = s.filename.replace(r.id, newRecId),
                    dirty = false,
                )
            }

            // 拷贝音频文件
            for ((src, dst) in sourceSlices.zip(newSlices)) {
                val srcFile = fileManager.fileForSlice(src.filename)
                val dstFile = fileManager.fileForSlice(dst.filename)
                // Files are copied before the database write and are never overwritten. A failed
                // copy is only logged, and the recording and its slices are still inserted.
                if (srcFile.exists() && !dstFile.exists()) {
                    runCatching { srcFile.copyTo(dstFile, overwrite = false); fileCount++ }
                        .onFailure { logger.error("LocalImport: copy file failed ${dst.filename}: ${it.message}") }
                }
            }

            // DB 事务写入
            db.withTransaction {
                // The recording and its slices are inserted together, so a failure leaves neither.
                db.recordingDao().insert(
                    r.copy(id = newRecId, userId = "local", dirty = false)
                )
                newSlices.forEach { db.sliceDao().insert(it) }
            }
            recCount++
            sliceCount += newSlices.size
        }

        val remoteGloss = db.glossaryDao().getAllSync(remoteUserId)
        for (g in remoteGloss) {
            val newId = deriveLocalId(g.id)
            val existing = db.glossaryDao().getById(newId)
            // Skipped glossary entries are not counted anywhere.
            if (existing != null && existing.deletedAt == null && existing.updatedAt == g.updatedAt) continue
            db.glossaryDao().insert(
                g.copy(id = newId, userId = "local", dirty = false)
            )
            glossCount++
        }

        val result = Result(recCount, sliceCount, glossCount, fileCount, skipped)
        logger.info("LocalImport: from $remoteUserId → local (recordings=$recCount, slices=$sliceCount, glossary=$glossCount, files=$fileCount, skipped=$skipped)")
        result
    }

    /**
     * 从源 id 确定性派生本地 id（nameUUIDFromBytes）。
     * 同一源 id 永远派生出同一本地 id，使 import 可重入。
     */
    private fun deriveLocalId(sourceId: String): String {
        // The fixed prefix is part of the seed, so the same source id always maps to the same
        // local id. Two different source ids map to different seeds.
        val seed = "easytype-local-copy:$sourceId".toByteArray()
        // nameUUIDFromBytes hashes the seed with MD5 into a version 3 UUID.
        val uuid = UUID.nameUUIDFromBytes(seed)
        return uuid.toString().lowercase()
    }
}
