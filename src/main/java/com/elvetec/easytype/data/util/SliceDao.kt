/*
 * Room access to the slices table: per-recording and per-user reads, sync bookkeeping through the
 * dirty flag, soft deletion, orphan cleanup and export. softDeleteSlicesFrom and markAllDirty set
 * dirty = 1 so fetchDirty returns those rows oldest first, and markSynced clears the flag for the
 * given ids.
 */
package com.elvetec.easytype.data.util

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.elvetec.easytype.data.model.Slice
import kotlinx.coroutines.flow.Flow

@Dao
interface SliceDao {

    @Query("SELECT * FROM slices WHERE recording_id = :recordingId ORDER BY slice_index ASC")
    suspend fun getByRecordingId(recordingId: String): List<Slice>

    /**
     * Room re-runs the query and emits a new list whenever the slices table changes.
     */
    @Query("SELECT * FROM slices WHERE recording_id = :recordingId ORDER BY slice_index ASC")
    fun observeByRecordingId(recordingId: String): Flow<List<Slice>>

    @Query("SELECT * FROM slices WHERE recording_id = :recordingId AND status = 'failed' ORDER BY slice_index ASC")
    suspend fun getFailedSlices(recordingId: String): List<Slice>

    /**
     * Orphans are slices with no recording, returned oldest start_time first.
     */
    @Query("SELECT * FROM slices WHERE recording_id IS NULL AND user_id = :userId AND status IN ('pending', 'failed') ORDER BY start_time ASC")
    suspend fun getOrphanPending(userId: String): List<Slice>

    @Query("SELECT * FROM slices WHERE id = :id")
    suspend fun getById(id: String): Slice?

    @Query("SELECT * FROM slices WHERE user_id = :userId")
    suspend fun getByUserId(userId: String): List<Slice>

    @Query("SELECT * FROM slices WHERE user_id = :userId AND dirty = 1 ORDER BY created_at ASC")
    suspend fun fetchDirty(userId: String): List<Slice>

    /**
     * With no WHERE clause, every row in the table gets this user id.
     */
    @Query("UPDATE slices SET user_id = :userId")
    suspend fun reassignUserId(userId: String)

    @Query("UPDATE slices SET recording_id = :newId WHERE recording_id = :oldId")
    suspend fun repointRecording(oldId: String, newId: String)

    /**
     * Rows stay in the table; for example, minIndex 3 marks slices 3, 4, 5 and onward and leaves
     * slices 0 to 2 untouched.
     */
    @Query("UPDATE slices SET deleted_at = :now, dirty = 1, status = 'failed', error = '录音已被删除' WHERE recording_id = :recordingId AND slice_index >= :minIndex")
    suspend fun softDeleteSlicesFrom(recordingId: String, minIndex: Int, now: Long)

    @Query("UPDATE slices SET dirty = 1 WHERE user_id = :userId")
    suspend fun markAllDirty(userId: String)

    @Query("UPDATE slices SET dirty = 0 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    @Insert
    suspend fun insert(slice: Slice)

    @Update
    suspend fun update(slice: Slice)

    @Query("SELECT COUNT(*) FROM slices WHERE user_id = :userId")
    suspend fun count(userId: String): Int

    @Query("SELECT COUNT(*) FROM slices WHERE user_id = :userId AND status = 'failed'")
    suspend fun failedCount(userId: String): Int

    /**
     * Slices that belong to a recording are never removed here.
     */
    @Query("DELETE FROM slices WHERE recording_id IS NULL AND status IN ('completed', 'failed', 'pending')")
    suspend fun deleteOrphans(): Int  // returns rows deleted

    /**
     * Ordering by id keeps pages stable between calls: limit 500 with offset 1000 returns rows
     * 1001 to 1500.
     */
    @Query("SELECT * FROM slices ORDER BY id LIMIT :limit OFFSET :offset")
    suspend fun getExportPage(limit: Int, offset: Int): List<SliceExportRow>

    @Query("SELECT COUNT(*) FROM slices")
    suspend fun countAllForExport(): Int

    /**
     * Loads the whole table, for all users, in one list.
     */
    @Query("SELECT * FROM slices ORDER BY id ASC")
    suspend fun getAllForExport(): List<Slice>
}
