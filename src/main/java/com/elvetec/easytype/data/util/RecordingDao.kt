/*
 * Room queries for the recordings table, plus one update on slices. Deletion is soft:
 * softDeleteRecording sets status 'deleted' and dirty, the list queries filter that status out,
 * and sync reads dirty rows through fetchDirty or fetchRecentDirty, then clears the flag with
 * markSynced. Flow results are observed and re-emit when the table changes, while the suspend
 * methods run once.
 */
package com.elvetec.easytype.data.util

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.elvetec.easytype.data.model.Recording
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingDao {
    @Insert
    suspend fun insert(recording: Recording)

    @Update
    suspend fun update(recording: Recording)

    @Query("SELECT * FROM recordings WHERE user_id = :userId AND status != 'deleted' ORDER BY created_at DESC")
    fun getAll(userId: String): Flow<List<Recording>>

    /**
     * LIKE uses q as given, so the caller supplies the wildcards; for example "%meeting%" matches
     * any of the five text columns containing that word, while "meeting" alone matches only exact
     * values.
     */
    @Query("SELECT * FROM recordings WHERE user_id = :userId AND status != 'deleted' AND (raw_text LIKE :q OR cleaned_text LIKE :q OR human_corrected_text LIKE :q OR context_text LIKE :q OR post_process_raw_output LIKE :q) ORDER BY created_at DESC")
    fun search(userId: String, q: String): Flow<List<Recording>>

    @Query("SELECT * FROM recordings WHERE id = :id")
    suspend fun getById(id: String): Recording?

    @Query("SELECT * FROM recordings WHERE user_id = :userId AND status != 'deleted' ORDER BY created_at DESC LIMIT :limit")
    fun getRecent(userId: String, limit: Int): Flow<List<Recording>>

    /**
     * There is no ORDER BY or LIMIT here: every row of the user that is not deleted, interrupted
     * or unuploaded comes back, in table order.
     */
    @Query("SELECT * FROM recordings WHERE user_id = :userId AND status NOT IN ('deleted', 'interrupted') AND status != 'unuploaded'")
    suspend fun getRecentCompleted(userId: String): List<Recording>

    @Query("SELECT * FROM recordings WHERE user_id = :userId AND status = 'interrupted'")
    suspend fun getInterrupted(userId: String): List<Recording>

    /**
     * Deleted rows are counted too, and SUM over no rows yields null, hence the nullable return.
     */
    @Query("SELECT SUM(duration) FROM recordings WHERE user_id = :userId")
    suspend fun totalDuration(userId: String): Double?

    @Query("SELECT COUNT(*) FROM recordings WHERE user_id = :userId")
    suspend fun count(userId: String): Int

    @Query("SELECT COUNT(*) FROM recordings")
    suspend fun countAllForExport(): Int

    @Query("SELECT raw_text, cleaned_text, human_corrected_text FROM recordings WHERE user_id = :userId AND status != 'deleted'")
    suspend fun getTextsForWordCount(userId: String): List<RecordingTexts>

    @Query("SELECT * FROM recordings WHERE user_id = :userId AND dirty = 1")
    suspend fun fetchDirty(userId: String): List<Recording>

    @Query("SELECT * FROM recordings WHERE user_id = :userId AND dirty = 1 ORDER BY sync_version DESC LIMIT :limit")
    suspend fun fetchRecentDirty(userId: String, limit: Int): List<Recording>

    @Query("SELECT * FROM recordings WHERE user_id = :userId ORDER BY created_at DESC")
    suspend fun getAllSync(userId: String): List<Recording>

    /**
     * Clears dirty for these ids whatever their user, which closes the cycle started by any write
     * that set dirty = 1.
     */
    @Query("UPDATE recordings SET dirty = 0 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    @Query("DELETE FROM recordings WHERE user_id = :userId")
    suspend fun deleteAllForUser(userId: String)

    /**
     * Setting dirty = 1 makes the deletion itself a pending change for the next fetchDirty, and
     * one now value stamps both deleted_at and updated_at.
     */
    @Query("UPDATE recordings SET deleted_at = :now, status = 'deleted', dirty = 1, updated_at = :now WHERE id = :id")
    suspend fun softDeleteRecording(id: String, now: Long)

    /**
     * Only rows stored under the literal user id 'local' move to userId; rows owned by other users
     * are untouched.
     */
    @Query("UPDATE recordings SET user_id = :userId WHERE user_id = 'local'")
    suspend fun reassignUserId(userId: String)

    @Query("UPDATE recordings SET dirty = 1 WHERE user_id = :userId")
    suspend fun markAllDirty(userId: String)

    @Query("DELETE FROM recordings WHERE id IN (:ids)")
    suspend fun hardDeleteByIds(ids: List<String>)

    /**
     * This writes to slices, not recordings, and unlike softDeleteRecording it sets no updated_at.
     */
    @Query("UPDATE slices SET deleted_at = :now, status = 'deleted', dirty = 1 WHERE recording_id = :recordingId")
    suspend fun softDeleteSlicesByRecording(recordingId: String, now: Long)

    @Query("SELECT * FROM recordings WHERE status != 'deleted' ORDER BY created_at DESC")
    suspend fun getAllForExport(): List<Recording>

    /**
     * Pages over all users, oldest first, deleted rows included; for example limit 100 with offset
     * 200 returns the 201st to 300th rows.
     */
    @Query("SELECT * FROM recordings ORDER BY created_at ASC LIMIT :limit OFFSET :offset")
    suspend fun getExportPage(limit: Int, offset: Int): List<RecordingExportRow>

}
