/*
 * Finds duplicate recordings (same createdAt) and duplicate glossary items (same content) for one
 * user, keeps one per group, and either only counts what would go or deletes it. analyze and
 * cleanup share scan, which differs only in the write flag. Deleting a recording also removes its
 * slice audio files, and then any slice rows left without a recording. reidDirtyToCurrentUser is
 * separate: it moves dirty rows onto deterministic ids derived from the given userId, and repoints
 * slices to the new recording id.
 */
package com.elvetec.easytype.data.util

import androidx.room.withTransaction
import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.data.model.Recording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.UUID

/**
 * 本地库清理工具：清理"同一创建时刻多副本"的录音与"内容重复"的替换词。
 *
 * 每组重复中保留一条：优先 dirty=false，其次 updatedAt 最小，再比 id 字典序保证确定性；其余删除。
 *
 * 物理删：
 *  - 录音：物理删 Room 行 + 音频文件（不可逆）—— 由 [cleanup] 实现
 *  - 替换词：物理删 Room 行 —— 由 [cleanup] 实现
 *  - [reidDirtyToCurrentUser] 仅重生成 dirty=true 的本地记录的 id
 */
class ImportCleanup(
    private val db: AppDatabase,
    private val fileManager: RecordingFileManager,
    private val logger: Logger,
) {

    /** 扫描（不删）。userId 为当前登录用户。*/
    suspend fun analyze(userId: String): Report = scan(userId, write = false)

    /** 真正清理（物理删录音行/音频 + 替换词 + 清孤儿切片）。*/
    suspend fun cleanup(userId: String): Report = scan(userId, write = true)

    /**
     * Runs on the IO dispatcher because it calls the DAOs and the file system directly. Duplicates
     * are worked out the same way in both modes, so a dry run reports the same counts a real run
     * would start from.
     */
    private suspend fun scan(userId: String, write: Boolean): Report = withContext(Dispatchers.IO) {
        val recordings = db.recordingDao().getAllSync(userId)
        val recordingDelIds = mutableListOf<String>()
        // 按 createdAt 分组，每组保留 1 条（dirty=false > updatedAt 最小 > id），其他全删
        for ((_, group) in recordings.groupBy { it.createdAt }) {
            // A group of one has nothing to drop.
            if (group.size <= 1) continue
            // For example, copies (dirty=true, 100, "a"), (false, 300, "c") and (false, 200, "b")
            // keep "b": clean rows win first, then the lower updatedAt.
            val keep = group.minWith(
                compareBy({ if (it.dirty) 1 else 0 }, { it.updatedAt }, { it.id })
            )
            group.forEach { r -> if (r.id != keep.id) recordingDelIds.add(r.id) }
        }

        // 先收集要删的 recording 名下的 slice 文件名
        val slicesNamesToDelete = mutableListOf<String>()
        var slicesCount = 0
        // Slice filenames are read while the recording rows still exist, because deleteOrphans
        // later removes those slice rows.
        for (recId in recordingDelIds) {
            db.sliceDao().getByRecordingId(recId).forEach { s ->
                slicesCount++
                slicesNamesToDelete.add(s.filename)
            }
        }

        val glossary = db.glossaryDao().getAllSync(userId)
        val glossaryDelIds = mutableListOf<String>()
        // Content is compared as an exact string, so text that differs only in case or spacing
        // counts as different items.
        for ((_, group) in glossary.groupBy { it.content }) {
            if (group.size <= 1) continue
            val keep = group.minWith(
                compareBy({ if (it.dirty) 1 else 0 }, { it.updatedAt }, { it.id })
            )
            group.forEach { g -> if (g.id != keep.id) glossaryDelIds.add(g.id) }
        }

        // 预览时为存在的音频文件数，清理时为实际删掉的音频文件数
        var audioDeletedEff = 0

        if (!write) {
            // 预览：只统计存在的音频文件，不删任何东西
            for (n in slicesNamesToDelete) {
                // In preview the count means audio files that exist and would be deleted.
                if (fileManager.fileForSlice(n).exists()) audioDeletedEff++
            }
        } else {
            // 真正清理：逐文件删除音频（失败忽略），再分批物理删录音/替换词行，最后清孤儿切片
            for (name in slicesNamesToDelete) {
                // A failed or throwing delete is skipped, not counted, and doesn't stop the loop.
                runCatching {
                    if (fileManager.fileForSlice(name).delete()) audioDeletedEff++
                }
            }
            // Ids are sent in batches of at most 500, so 1200 ids become calls of 500, 500 and
            // 200.
            recordingDelIds.chunked(500).forEach { db.recordingDao().hardDeleteByIds(it) }
            glossaryDelIds.chunked(500).forEach { db.glossaryDao().hardDeleteByIds(it) }
            // Runs after the recording rows are gone, so the slices of deleted recordings count as
            // orphans here.
            val orphan = db.sliceDao().deleteOrphans()
            if (orphan > 0) logger.info("ImportCleanup", "清理孤儿切片 $orphan 个")
        }

        // deletedSlices is the number of slice rows found for deleted recordings, not the orphan
        // count returned above.
        val report = Report(
            keptRecordings = recordings.size - recordingDelIds.size,
            deletedRecordings = recordingDelIds.size,
            deletedSlices = slicesCount,
            deletedGlossary = glossaryDelIds.size,
            audioDeleted = audioDeletedEff
        )
            logger.info("ImportCleanup", "${if (write) "APPLY(local-only)" else "DRYRUN"} user=$userId kept=${report.keptRecordings} delRec=${report.deletedRecordings} delSlices=${report.deletedSlices} delGloss=${report.deletedGlossary} audio=${report.audioDeleted}")
        report
    }

    /**
     * 把当前账户下 dirty=true 的录音/替换词的 id 按当前账户重新生成（[deriveId]），
     * 并把 userId 设为当前账户、updatedAt 设为当前时间，dirty 保持 true。
     *
     * @return 重生成的条数。
     */
    suspend fun reidDirtyToCurrentUser(userId: String): Int = withContext(Dispatchers.IO) {
        // Every rewritten row gets the same updatedAt.
        val now = System.currentTimeMillis()
        var n = 0
        // 录音：插入新行、把切片指向新 id、删除旧行，在同一事务内完成
        for (r in db.recordingDao().fetchDirty(userId)) {
            val newId = deriveId(userId, r.id)
            // Rows whose derived id equals their current id are left alone and not counted in n.
            if (newId == r.id) continue
            // The insert comes before repointing so that slices always point at an existing
            // recording, and the old row is removed last. All three steps commit or roll back
            // together.
            db.withTransaction {
                db.recordingDao().insert(r.copy(id = newId, userId = userId, updatedAt = now, dirty = true))
                db.sliceDao().repointRecording(r.id, newId)
                db.recordingDao().hardDeleteByIds(listOf(r.id))
            }
            n++
        }
        // 替换词无 slice 引用：先插新行再删旧行
        for (g in db.glossaryDao().fetchDirty(userId)) {
            val newId = deriveId(userId, g.id)
            if (newId == g.id) continue
            db.glossaryDao().insert(g.copy(id = newId, userId = userId, updatedAt = now, dirty = true))
            db.glossaryDao().hardDeleteByIds(listOf(g.id))
            n++
        }
        logger.info("ImportCleanup", "reid: 重生成 $n 条记录 id 到当前账户 $userId")
        n
    }

    /**
     * 由 (userId, sourceId) 生成确定性的 name-based UUID（小写）：
     *  - 同账户、同来源 id → 同 id
     *  - 不同账户 → 不同 id
     */
    private fun deriveId(userId: String, sourceId: String): String {
        // The same userId and sourceId always give the same UTF-8 bytes, so nameUUIDFromBytes (a
        // version 3, MD5-based UUID) returns the same id each time. Lowercasing with Locale.ROOT
        // keeps the text independent of the device locale.
        val name = "easytype-import:" + userId + ":" + sourceId
        return UUID.nameUUIDFromBytes(name.toByteArray(Charsets.UTF_8)).toString().lowercase(Locale.ROOT)
    }

    /**
     * keptRecordings is all scanned recordings minus the deleted ones, and audioDeleted depends on
     * the mode used.
     */
    data class Report(
        val keptRecordings: Int,
        val deletedRecordings: Int,
        val deletedSlices: Int,
        val deletedGlossary: Int,
        val audioDeleted: Int
    )
}
