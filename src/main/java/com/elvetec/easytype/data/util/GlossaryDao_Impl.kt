/*
 * Implements GlossaryDao with Room's SQLite connection API over the glossary table. Reads go
 * through performSuspending as read-only calls and writes run as transactions. readItems maps rows
 * and bindItem binds them, both in the column order id, userId, content, deletedAt, createdAt,
 * updatedAt, dirty. softDelete sets deletedAt and dirty instead of removing the row; getAll and
 * count hide such rows, while the lookup, sync and export queries still see them.
 */
package com.elvetec.easytype.data.util

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.elvetec.easytype.data.model.GlossaryItem
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * GlossaryDao in the form Room 2.7 generates, written against the `glossary` table of
 * AppDatabase_Impl. The annotations' `glossary_items` / `isDeleted` do not exist in this schema; a
 * row is deleted when deletedAt is set.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:class-signature")
class GlossaryDao_Impl(
  private val db: RoomDatabase,
) : GlossaryDao {
  /** OnConflictStrategy.REPLACE: inserting an existing id overwrites the row. */
  private val insertAdapterOfGlossaryItem: EntityInsertAdapter<GlossaryItem> = object : EntityInsertAdapter<GlossaryItem>() {
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `glossary` (`id`,`userId`,`content`,`deletedAt`,`createdAt`,`updatedAt`,`dirty`) VALUES (?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: GlossaryItem) {
      bindItem(statement, entity)
    }
  }

  private val updateAdapterOfGlossaryItem: EntityDeleteOrUpdateAdapter<GlossaryItem> = object : EntityDeleteOrUpdateAdapter<GlossaryItem>() {
    // UPDATE OR ABORT matches on id, so an item whose id is not in the table changes nothing.
    protected override fun createQuery(): String = "UPDATE OR ABORT `glossary` SET `id` = ?,`userId` = ?,`content` = ?,`deletedAt` = ?,`createdAt` = ?,`updatedAt` = ?,`dirty` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: GlossaryItem) {
      bindItem(statement, entity)
      // Parameter 8 is the WHERE id; parameters 1 to 7 come from bindItem, whose order must match
      // the SET list.
      statement.bindText(8, entity.id)
    }
  }

  private fun bindItem(statement: SQLiteStatement, entity: GlossaryItem) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.content)
    val _tmpDeletedAt: Long? = entity.deletedAt
    // A null deletedAt is bound as SQL NULL, which is what marks a live row in the deletedAt IS
    // NULL filters.
    if (_tmpDeletedAt == null) statement.bindNull(4) else statement.bindLong(4, _tmpDeletedAt)
    statement.bindLong(5, entity.createdAt)
    statement.bindLong(6, entity.updatedAt)
    // dirty is stored as 1 or 0, and readers turn any nonzero value back into true.
    statement.bindLong(7, if (entity.dirty) 1L else 0L)
  }

  /** Reads every row of a `SELECT * FROM glossary` statement; columns are looked up by name. */
  private fun readItems(_stmt: SQLiteStatement): List<GlossaryItem> {
    // getColumnIndexOrThrow throws when a column is absent, so a query that doesn't return all
    // seven columns fails instead of misreading a row.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
    val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
    val _result: MutableList<GlossaryItem> = mutableListOf()
    while (_stmt.step()) {
      // The constructor takes its values by position, in the same seven-column order.
      _result.add(GlossaryItem(
        _stmt.getText(_columnIndexOfId),
        _stmt.getText(_columnIndexOfUserId),
        _stmt.getText(_columnIndexOfContent),
        if (_stmt.isNull(_columnIndexOfDeletedAt)) null else _stmt.getLong(_columnIndexOfDeletedAt),
        _stmt.getLong(_columnIndexOfCreatedAt),
        _stmt.getLong(_columnIndexOfUpdatedAt),
        _stmt.getLong(_columnIndexOfDirty).toInt() != 0,
      ))
    }
    return _result
  }

  /**
   * Opened read-only and outside a transaction; every argument binds as text, at positions 1, 2
   * and so on in order.
   */
  private suspend fun queryItems(_sql: String, vararg args: String): List<GlossaryItem> = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { i, a -> _stmt.bindText(i + 1, a) }
      readItems(_stmt)
    } finally {
      _stmt.close()
    }
  }

  private suspend fun queryCount(_sql: String, vararg args: String): Int = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { i, a -> _stmt.bindText(i + 1, a) }
      // A statement that yields no row reads as 0.
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /** Runs one write statement; Long arguments bind as integers, the rest as text. */
  private suspend fun execute(_sql: String, vararg args: Any): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // In softDelete both timestamps therefore bind as integers and the id as text; an Int
      // argument would bind as text.
      args.forEachIndexed { i, a -> if (a is Long) _stmt.bindLong(i + 1, a) else _stmt.bindText(i + 1, a.toString()) }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** One statement over an id list: `prefix (?,?,...)`. */
  private suspend fun executeIn(prefix: String, ids: List<String>): Unit = performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append(prefix).append(" (")
    // One placeholder per id: three ids give "prefix (?,?,?)".
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _stmt: SQLiteStatement = _connection.prepare(_stringBuilder.toString())
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /** Live items of the user, newest first; re-queries whenever the glossary table changes. */
  public override fun getAll(userId: String): Flow<List<GlossaryItem>> {
    val _sql: String = "SELECT * FROM glossary WHERE userId = ? AND deletedAt IS NULL ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("glossary")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, userId)
        readItems(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deleted rows are found too.
   */
  public override suspend fun getById(id: String): GlossaryItem? =
    queryItems("SELECT * FROM glossary WHERE id = ?", id).firstOrNull()

  /**
   * Goes through the REPLACE adapter, so insert also acts as an upsert by id.
   */
  public override suspend fun insert(item: GlossaryItem): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfGlossaryItem.insert(_connection, item)
  }

  /**
   * Returns nothing, so a caller cannot tell whether any row matched.
   */
  public override suspend fun update(item: GlossaryItem): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfGlossaryItem.handle(_connection, item)
  }

  /**
   * updatedAt and deletedAt get the same now, and dirty = 1 makes fetchDirty return the deleted
   * row.
   */
  public override suspend fun softDelete(id: String, now: Long): Unit =
    execute("UPDATE glossary SET updatedAt = ?, dirty = 1, deletedAt = ? WHERE id = ?", now, now, id)

  public override suspend fun count(userId: String): Int =
    queryCount("SELECT COUNT(*) FROM glossary WHERE userId = ? AND deletedAt IS NULL", userId)

  /**
   * Unlike getAll, this includes soft-deleted rows and applies no ordering.
   */
  public override suspend fun getAllSync(userId: String): List<GlossaryItem> =
    queryItems("SELECT * FROM glossary WHERE userId = ?", userId)

  /**
   * Soft-deleted rows with dirty = 1 are included along with edited ones.
   */
  public override suspend fun fetchDirty(userId: String): List<GlossaryItem> =
    queryItems("SELECT * FROM glossary WHERE userId = ? AND dirty = 1", userId)

  /**
   * Clears dirty only; deletedAt is left as it is, so soft-deleted rows stay in the table until
   * hardDeleteByIds removes them.
   */
  public override suspend fun markSynced(ids: List<String>): Unit = executeIn("UPDATE glossary SET dirty = 0 WHERE id IN", ids)

  /**
   * There is no WHERE clause: every row in the table, whatever its current owner, gets this
   * userId.
   */
  public override suspend fun reassignUserId(userId: String): Unit = execute("UPDATE glossary SET userId = ?", userId)

  public override suspend fun markAllDirty(userId: String): Unit = execute("UPDATE glossary SET dirty = 1 WHERE userId = ?", userId)

  /**
   * A hard delete that also removes soft-deleted rows.
   */
  public override suspend fun deleteAllForUser(userId: String): Unit = execute("DELETE FROM glossary WHERE userId = ?", userId)

  /** The 7 columns of GlossaryExportRow, every user's rows, soft-deleted ones included. */
  public override suspend fun getExportPage(limit: Int, offset: Int): List<GlossaryExportRow> {
    // The id tiebreak gives a fixed total order, so consecutive LIMIT/OFFSET pages neither repeat
    // nor skip rows while the table is unchanged; limit 500 with offset 500 returns rows 501 to
    // 1000.
    val _sql: String = "SELECT id, userId, content, deletedAt, createdAt, updatedAt, dirty FROM glossary ORDER BY createdAt DESC, id DESC LIMIT ? OFFSET ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        _stmt.bindLong(2, offset.toLong())
        val _result: MutableList<GlossaryExportRow> = mutableListOf()
        while (_stmt.step()) {
          // Values are read by position, matching the select list, rather than by column name as
          // in readItems.
          _result.add(GlossaryExportRow(
            _stmt.getText(0),
            _stmt.getText(1),
            _stmt.getText(2),
            if (_stmt.isNull(3)) null else _stmt.getLong(3),
            _stmt.getLong(4),
            _stmt.getLong(5),
            _stmt.getLong(6).toInt() != 0,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ordered by createdAt only, unlike the export pages.
   */
  public override suspend fun getAllForExport(): List<GlossaryItem> = queryItems("SELECT * FROM glossary ORDER BY createdAt DESC")

  /**
   * Counts every row, soft-deleted ones included, which matches what getExportPage pages through.
   */
  public override suspend fun countAllForExport(): Int = queryCount("SELECT COUNT(*) FROM glossary")

  public override suspend fun hardDeleteByIds(ids: List<String>): Unit = executeIn("DELETE FROM glossary WHERE id IN", ids)

  public companion object {
    // This DAO needs no type converters because its columns hold only text and integers.
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
