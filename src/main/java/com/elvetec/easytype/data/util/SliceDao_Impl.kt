package com.elvetec.easytype.data.util

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * SliceDao in the form Room 2.7 generates, written against the `slices` table of AppDatabase_Impl
 * (camelCase columns, statuses stored by enum name). The SQL in the SliceDao annotations names
 * columns this schema does not have; the statements here are what run.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:class-signature")
class SliceDao_Impl(
  private val db: RoomDatabase,
) : SliceDao {
  private val __converters: Converters = Converters()

  /** @Insert's default conflict strategy is ABORT: an existing id or a missing recording fails. */
  private val insertAdapterOfSlice: EntityInsertAdapter<Slice> = object : EntityInsertAdapter<Slice>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `slices` (`id`,`userId`,`recordingId`,`sliceIndex`,`filename`,`status`,`rawText`,`duration`,`provider`,`error`,`deletedAt`,`updatedAt`,`dirty`,`debugInfo`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Slice) {
      bindSlice(statement, entity)
    }
  }

  private val updateAdapterOfSlice: EntityDeleteOrUpdateAdapter<Slice> = object : EntityDeleteOrUpdateAdapter<Slice>() {
    protected override fun createQuery(): String = "UPDATE OR ABORT `slices` SET `id` = ?,`userId` = ?,`recordingId` = ?,`sliceIndex` = ?,`filename` = ?,`status` = ?,`rawText` = ?,`duration` = ?,`provider` = ?,`error` = ?,`deletedAt` = ?,`updatedAt` = ?,`dirty` = ?,`debugInfo` = ? WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Slice) {
      bindSlice(statement, entity)
      statement.bindText(15, entity.id)
    }
  }

  /** Binds placeholders 1 to 14 in the column order of the insert and update above. */
  private fun bindSlice(statement: SQLiteStatement, entity: Slice) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.userId)
    statement.bindText(3, entity.recordingId)
    statement.bindLong(4, entity.sliceIndex.toLong())
    statement.bindText(5, entity.filename)
    statement.bindText(6, __converters.fromSliceStatus(entity.status))
    val _tmpRawText: String? = entity.rawText
    if (_tmpRawText == null) statement.bindNull(7) else statement.bindText(7, _tmpRawText)
    val _tmpDuration: Double? = entity.duration
    if (_tmpDuration == null) statement.bindNull(8) else statement.bindDouble(8, _tmpDuration)
    val _tmpProvider: String? = entity.provider
    if (_tmpProvider == null) statement.bindNull(9) else statement.bindText(9, _tmpProvider)
    val _tmpError: String? = entity.error
    if (_tmpError == null) statement.bindNull(10) else statement.bindText(10, _tmpError)
    val _tmpDeletedAt: Long? = entity.deletedAt
    if (_tmpDeletedAt == null) statement.bindNull(11) else statement.bindLong(11, _tmpDeletedAt)
    statement.bindLong(12, entity.updatedAt)
    statement.bindLong(13, if (entity.dirty) 1L else 0L)
    val _tmpDebugInfo: String? = entity.debugInfo
    if (_tmpDebugInfo == null) statement.bindNull(14) else statement.bindText(14, _tmpDebugInfo)
  }

  /** Reads every row of a `SELECT * FROM slices` statement; columns are looked up by name. */
  private fun readSlices(_stmt: SQLiteStatement): List<Slice> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
    val _columnIndexOfRecordingId: Int = getColumnIndexOrThrow(_stmt, "recordingId")
    val _columnIndexOfSliceIndex: Int = getColumnIndexOrThrow(_stmt, "sliceIndex")
    val _columnIndexOfFilename: Int = getColumnIndexOrThrow(_stmt, "filename")
    val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
    val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
    val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
    val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
    val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
    val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
    val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
    val _result: MutableList<Slice> = mutableListOf()
    while (_stmt.step()) {
      _result.add(Slice(
        _stmt.getText(_columnIndexOfId),
        _stmt.getText(_columnIndexOfUserId),
        _stmt.getText(_columnIndexOfRecordingId),
        _stmt.getLong(_columnIndexOfSliceIndex).toInt(),
        _stmt.getText(_columnIndexOfFilename),
        __converters.toSliceStatus(_stmt.getText(_columnIndexOfStatus)),
        if (_stmt.isNull(_columnIndexOfRawText)) null else _stmt.getText(_columnIndexOfRawText),
        if (_stmt.isNull(_columnIndexOfDuration)) null else _stmt.getDouble(_columnIndexOfDuration),
        if (_stmt.isNull(_columnIndexOfProvider)) null else _stmt.getText(_columnIndexOfProvider),
        if (_stmt.isNull(_columnIndexOfError)) null else _stmt.getText(_columnIndexOfError),
        if (_stmt.isNull(_columnIndexOfDeletedAt)) null else _stmt.getLong(_columnIndexOfDeletedAt),
        _stmt.getLong(_columnIndexOfUpdatedAt),
        _stmt.getLong(_columnIndexOfDirty).toInt() != 0,
        if (_stmt.isNull(_columnIndexOfDebugInfo)) null else _stmt.getText(_columnIndexOfDebugInfo),
      ))
    }
    return _result
  }

  /** Runs a slice query with its text arguments bound from index 1. */
  private suspend fun querySlices(_sql: String, vararg args: String): List<Slice> = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { i, a -> _stmt.bindText(i + 1, a) }
      readSlices(_stmt)
    } finally {
      _stmt.close()
    }
  }

  /** Runs a COUNT(*) with its text arguments bound from index 1; no row counts as 0. */
  private suspend fun queryCount(_sql: String, vararg args: String): Int = performSuspending(db, true, false) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { i, a -> _stmt.bindText(i + 1, a) }
      if (_stmt.step()) _stmt.getLong(0).toInt() else 0
    } finally {
      _stmt.close()
    }
  }

  /** Runs one write statement with its text arguments bound from index 1. */
  private suspend fun execute(_sql: String, vararg args: Any): Unit = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      args.forEachIndexed { i, a ->
        when (a) {
          is Long -> _stmt.bindLong(i + 1, a)
          is Int -> _stmt.bindLong(i + 1, a.toLong())
          else -> _stmt.bindText(i + 1, a.toString())
        }
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun insert(slice: Slice): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfSlice.insert(_connection, slice)
  }

  public override suspend fun update(slice: Slice): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfSlice.handle(_connection, slice)
  }

  public override suspend fun getByRecordingId(recordingId: String): List<Slice> =
    querySlices("SELECT * FROM slices WHERE recordingId = ? ORDER BY sliceIndex ASC", recordingId)

  /** Re-queries whenever the slices table changes. */
  public override fun observeByRecordingId(recordingId: String): Flow<List<Slice>> {
    val _sql: String = "SELECT * FROM slices WHERE recordingId = ? ORDER BY sliceIndex ASC"
    return createFlow(db, false, arrayOf("slices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, recordingId)
        readSlices(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFailedSlices(recordingId: String): List<Slice> =
    querySlices("SELECT * FROM slices WHERE recordingId = ? AND status = 'FAILED' ORDER BY sliceIndex ASC", recordingId)

  /** recordingId is NOT NULL in this schema, so an orphan is a slice whose recording row is gone. */
  public override suspend fun getOrphanPending(userId: String): List<Slice> =
    querySlices("SELECT * FROM slices WHERE recordingId NOT IN (SELECT id FROM recordings) AND userId = ? AND status IN ('PENDING', 'FAILED') ORDER BY updatedAt ASC", userId)

  public override suspend fun getById(id: String): Slice? =
    querySlices("SELECT * FROM slices WHERE id = ?", id).firstOrNull()

  public override suspend fun getByUserId(userId: String): List<Slice> =
    querySlices("SELECT * FROM slices WHERE userId = ?", userId)

  /** Slices have no createdAt; oldest first is by updatedAt. */
  public override suspend fun fetchDirty(userId: String): List<Slice> =
    querySlices("SELECT * FROM slices WHERE userId = ? AND dirty = 1 ORDER BY updatedAt ASC", userId)

  public override suspend fun reassignUserId(userId: String): Unit =
    execute("UPDATE slices SET userId = ?", userId)

  public override suspend fun repointRecording(oldId: String, newId: String): Unit =
    execute("UPDATE slices SET recordingId = ? WHERE recordingId = ?", newId, oldId)

  public override suspend fun softDeleteSlicesFrom(recordingId: String, minIndex: Int, now: Long): Unit =
    execute("UPDATE slices SET deletedAt = ?, dirty = 1, status = 'FAILED', error = '录音已被删除' WHERE recordingId = ? AND sliceIndex >= ?", now, recordingId, minIndex)

  public override suspend fun markAllDirty(userId: String): Unit =
    execute("UPDATE slices SET dirty = 1 WHERE userId = ?", userId)

  public override suspend fun markSynced(ids: List<String>): Unit = performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE slices SET dirty = 0 WHERE id IN (")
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

  public override suspend fun count(userId: String): Int =
    queryCount("SELECT COUNT(*) FROM slices WHERE userId = ?", userId)

  public override suspend fun failedCount(userId: String): Int =
    queryCount("SELECT COUNT(*) FROM slices WHERE userId = ? AND status = 'FAILED'", userId)

  /** Returns the number of rows deleted. */
  public override suspend fun deleteOrphans(): Int = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare("DELETE FROM slices WHERE recordingId NOT IN (SELECT id FROM recordings) AND status IN ('COMPLETED', 'FAILED', 'PENDING')")
    try {
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /** The 13 columns of SliceExportRow, in its property order, paged by id. */
  public override suspend fun getExportPage(limit: Int, offset: Int): List<SliceExportRow> {
    val _sql: String = "SELECT id, userId, recordingId, sliceIndex, filename, status, rawText, duration, provider, error, deletedAt, updatedAt, dirty FROM slices ORDER BY id LIMIT ? OFFSET ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, limit.toLong())
        _stmt.bindLong(2, offset.toLong())
        val _result: MutableList<SliceExportRow> = mutableListOf()
        while (_stmt.step()) {
          _result.add(SliceExportRow(
            _stmt.getText(0),
            _stmt.getText(1),
            _stmt.getText(2),
            _stmt.getLong(3).toInt(),
            _stmt.getText(4),
            __converters.toSliceStatus(_stmt.getText(5)),
            if (_stmt.isNull(6)) null else _stmt.getText(6),
            if (_stmt.isNull(7)) null else _stmt.getDouble(7),
            if (_stmt.isNull(8)) null else _stmt.getText(8),
            if (_stmt.isNull(9)) null else _stmt.getText(9),
            if (_stmt.isNull(10)) null else _stmt.getLong(10),
            _stmt.getLong(11),
            _stmt.getLong(12).toInt() != 0,
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun countAllForExport(): Int = queryCount("SELECT COUNT(*) FROM slices")

  public override suspend fun getAllForExport(): List<Slice> = querySlices("SELECT * FROM slices ORDER BY id ASC")

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
