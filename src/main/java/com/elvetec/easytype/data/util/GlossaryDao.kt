/*
 * Room DAO for the glossary_items table. User-facing reads filter by userId and skip soft-deleted
 * rows. softDelete flags a row as deleted and dirty, and fetchDirty then returns it together with
 * edited rows for sync. markSynced clears the flag by id. The export queries ignore both userId
 * and deletion state.
 */
package com.elvetec.easytype.data.util

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.elvetec.easytype.data.model.GlossaryItem
import kotlinx.coroutines.flow.Flow

@Dao
interface GlossaryDao {

    /**
     * Returns a Flow that emits again whenever Room sees the table change.
     */
    @Query("SELECT * FROM glossary_items WHERE userId = :userId AND isDeleted = 0 ORDER BY createdAt DESC")
    fun getAll(userId: String): Flow<List<GlossaryItem>>

    @Query("SELECT * FROM glossary_items WHERE id = :id")
    suspend fun getById(id: String): GlossaryItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(item: GlossaryItem)

    @Update
    suspend fun update(item: GlossaryItem)

    /**
     * updatedAt and deletedAt get the same now value, and the row stays in the table.
     */
    @Query("UPDATE glossary_items SET isDeleted = 1, updatedAt = :now, dirty = 1, deletedAt = :now WHERE id = :id")
    suspend fun softDelete(id: String, now: Long)

    @Query("SELECT COUNT(*) FROM glossary_items WHERE userId = :userId AND isDeleted = 0")
    suspend fun count(userId: String): Int

    /**
     * Unlike getAll, this also returns soft-deleted rows.
     */
    @Query("SELECT * FROM glossary_items WHERE userId = :userId")
    suspend fun getAllSync(userId: String): List<GlossaryItem>

    @Query("SELECT * FROM glossary_items WHERE userId = :userId AND dirty = 1")
    suspend fun fetchDirty(userId: String): List<GlossaryItem>

    @Query("UPDATE glossary_items SET dirty = 0 WHERE id IN (:ids)")
    suspend fun markSynced(ids: List<String>)

    /**
     * Has no WHERE clause, so every row of every user is moved to this userId.
     */
    @Query("UPDATE glossary_items SET userId = :userId")
    suspend fun reassignUserId(userId: String)

    /**
     * Also marks soft-deleted rows, so their deletions are sent again.
     */
    @Query("UPDATE glossary_items SET dirty = 1 WHERE userId = :userId")
    suspend fun markAllDirty(userId: String)

    /** 清除该用户本地全部词库行（含软删除行）。 */
    @Query("DELETE FROM glossary_items WHERE userId = :userId")
    suspend fun deleteAllForUser(userId: String)

    /**
     * The selected columns must match GlossaryExportRow's fields. For example, limit 100 with
     * offset 200 returns rows 201–300, newest first.
     */
    @Query("""
        SELECT id, userId, content, deletedAt, createdAt, updatedAt, dirty
        FROM glossary_items
        ORDER BY createdAt DESC
        LIMIT :limit OFFSET :offset
    """)
    suspend fun getExportPage(limit: Int, offset: Int): List<GlossaryExportRow>

    @Query("SELECT * FROM glossary_items ORDER BY createdAt DESC")
    suspend fun getAllForExport(): List<GlossaryItem>

    @Query("SELECT COUNT(*) FROM glossary_items")
    suspend fun countAllForExport(): Int

    /**
     * Removes rows physically, unlike softDelete.
     */
    @Query("DELETE FROM glossary_items WHERE id IN (:ids)")
    suspend fun hardDeleteByIds(ids: List<String>)
}
