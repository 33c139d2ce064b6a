/*
 * Stores Recording objects in the recordings table and reads them back through Room's connection
 * API, covering inserts, updates, live and one-shot queries, soft and hard deletes, and the dirty
 * flag used for syncing. Writes go through performSuspending on a writable connection inside a
 * transaction. One-shot reads take a read-only connection without one, and the three Flow queries
 * run again whenever the recordings table changes. Every reader prepares a statement, binds its
 * arguments from index 1, steps through the rows, builds each object column by column and closes
 * the statement in finally. Rows given dirty = 1 by softDeleteRecording or markAllDirty, or by an
 * insert or update of a dirty entity, are picked up by fetchDirty and fetchRecentDirty, and
 * markSynced clears the flag again.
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
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements RecordingDao over the RoomDatabase passed in. Besides that database it holds only the
 * converter instance and the two adapters declared below, each built once per instance and reused
 * by every insert and update call. None of the query methods keeps anything between calls; each
 * one prepares and closes its own statement.
 */
@Suppress("ktlint:standard:max-line-length", "ktlint:standard:class-signature", "ktlint:standard:no-consecutive-comments")
class RecordingDao_Impl(
  private val db: RoomDatabase,
) : RecordingDao {
  /**
   * One converter instance is shared by both binding adapters and by every row reader. status and
   * polishMode pass through it in both directions, so a change to its text format changes what new
   * rows store and also how existing rows decode. It also changes which rows the status literals
   * in getRecentCompleted and getInterrupted match.
   */
  private val __converters: Converters = Converters()

  /**
   * Binds all twenty columns of a Recording and runs INSERT OR REPLACE. A recording that clashes
   * with a stored row on a primary or unique key does not fail: SQLite removes the stored row and
   * writes the new one in its place. Fields the entity leaves null are stored as SQL NULL.
   */
  private val insertAdapterOfRecording: EntityInsertAdapter<Recording> = object : EntityInsertAdapter<Recording>() {
    // The column order in this list fixes the placeholder numbers used in bind below: placeholder
    // 1 is id, 14 is dirty and 20 is debugInfo. Adding or moving a column means changing this list
    // and every bind index after it, or values land in the wrong columns.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `recordings` (`id`,`userId`,`createdAt`,`duration`,`status`,`sliceCount`,`rawText`,`cleanedText`,`provider`,`deviceId`,`error`,`deletedAt`,`updatedAt`,`dirty`,`contextText`,`postProcessRawOutput`,`humanCorrectedText`,`polishMode`,`polishModelRef`,`debugInfo`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // SQLite numbers placeholders from 1, so the n-th column named above gets index n. Each
    // nullable field is checked before binding because bindText, bindLong and bindDouble take
    // non-null values, and a null has to go through bindNull instead.
    protected override fun bind(statement: SQLiteStatement, entity: Recording) {
      // id and userId are non-null on the entity and are bound directly, so every stored row
      // carries both.
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.userId)
      statement.bindLong(3, entity.createdAt)
      // duration is optional. A null duration is stored as NULL rather than 0, which later lets
      // SUM in totalDuration skip that row instead of counting it as zero.
      val _tmpDuration: Double? = entity.duration
      if (_tmpDuration == null) {
        statement.bindNull(4)
      } else {
        statement.bindDouble(4, _tmpDuration)
      }
      // status is stored as the converter's text form. That text is what the literal comparisons
      // in getRecentCompleted and getInterrupted are matched against.
      statement.bindText(5, __converters.fromRecordingStatus(entity.status))
      // sliceCount is widened from Int to Long for binding. The widening loses nothing, and
      // readers narrow it back with toInt.
      statement.bindLong(6, entity.sliceCount.toLong())
      val _tmpRawText: String? = entity.rawText
      if (_tmpRawText == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpRawText)
      }
      val _tmpCleanedText: String? = entity.cleanedText
      if (_tmpCleanedText == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpCleanedText)
      }
      val _tmpProvider: String? = entity.provider
      if (_tmpProvider == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpProvider)
      }
      val _tmpDeviceId: String? = entity.deviceId
      if (_tmpDeviceId == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpDeviceId)
      }
      val _tmpError: String? = entity.error
      if (_tmpError == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpError)
      }
      // A null deletedAt marks a live row. Every query here that filters on deletedAt IS NULL
      // treats any non-null value, including 0, as deleted.
      val _tmpDeletedAt: Long? = entity.deletedAt
      if (_tmpDeletedAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpDeletedAt)
      }
      // updatedAt is always bound from the entity as given. The ordering in getRecent, search and
      // fetchRecentDirty depends on the caller having set it.
      statement.bindLong(13, entity.updatedAt)
      // dirty is stored as the integer 1 or 0. Readers turn any non-zero value back into true, and
      // fetchDirty and fetchRecentDirty select on dirty = 1.
      val _tmp: Int = if (entity.dirty) 1 else 0
      statement.bindLong(14, _tmp.toLong())
      val _tmpContextText: String? = entity.contextText
      if (_tmpContextText == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpContextText)
      }
      val _tmpPostProcessRawOutput: String? = entity.postProcessRawOutput
      if (_tmpPostProcessRawOutput == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpPostProcessRawOutput)
      }
      val _tmpHumanCorrectedText: String? = entity.humanCorrectedText
      if (_tmpHumanCorrectedText == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpHumanCorrectedText)
      }
      // polishMode is non-null on the entity and is always stored as converter text. Readers
      // therefore call getText on this column without a null check.
      statement.bindText(18, __converters.fromPolishMode(entity.polishMode))
      val _tmpPolishModelRef: String? = entity.polishModelRef
      if (_tmpPolishModelRef == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpPolishModelRef)
      }
      // debugInfo is the last of the twenty placeholders. The update adapter binds the same value
      // at the same index and then adds one more placeholder for its WHERE clause.
      val _tmpDebugInfo: String? = entity.debugInfo
      if (_tmpDebugInfo == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpDebugInfo)
      }
    }
  }

  /**
   * Binds the same twenty values as the insert adapter and then the id a second time for the WHERE
   * clause. With OR ABORT, a constraint violation aborts the statement and the error reaches the
   * caller through the surrounding transaction. An id that has no stored row matches nothing,
   * changes nothing and raises no error.
   */
  private val updateAdapterOfRecording: EntityDeleteOrUpdateAdapter<Recording> = object : EntityDeleteOrUpdateAdapter<Recording>() {
    // SET id = ? and WHERE id = ? both receive entity.id, so the key is rewritten to the value it
    // already has. Placeholder 21 is the one inside the WHERE clause.
    protected override fun createQuery(): String = "UPDATE OR ABORT `recordings` SET `id` = ?,`userId` = ?,`createdAt` = ?,`duration` = ?,`status` = ?,`sliceCount` = ?,`rawText` = ?,`cleanedText` = ?,`provider` = ?,`deviceId` = ?,`error` = ?,`deletedAt` = ?,`updatedAt` = ?,`dirty` = ?,`contextText` = ?,`postProcessRawOutput` = ?,`humanCorrectedText` = ?,`polishMode` = ?,`polishModelRef` = ?,`debugInfo` = ? WHERE `id` = ?"

    // Indexes 1 to 20 mirror the insert adapter one for one. If the two bind methods drift apart,
    // an update would no longer leave a row in the state an insert of the same entity would.
    protected override fun bind(statement: SQLiteStatement, entity: Recording) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.userId)
      statement.bindLong(3, entity.createdAt)
      // The null handling for duration matches the insert path, so updating a recording with a
      // null duration clears any number stored there.
      val _tmpDuration: Double? = entity.duration
      if (_tmpDuration == null) {
        statement.bindNull(4)
      } else {
        statement.bindDouble(4, _tmpDuration)
      }
      statement.bindText(5, __converters.fromRecordingStatus(entity.status))
      statement.bindLong(6, entity.sliceCount.toLong())
      val _tmpRawText: String? = entity.rawText
      if (_tmpRawText == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpRawText)
      }
      val _tmpCleanedText: String? = entity.cleanedText
      if (_tmpCleanedText == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpCleanedText)
      }
      val _tmpProvider: String? = entity.provider
      if (_tmpProvider == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpProvider)
      }
      val _tmpDeviceId: String? = entity.deviceId
      if (_tmpDeviceId == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpDeviceId)
      }
      val _tmpError: String? = entity.error
      if (_tmpError == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpError)
      }
      val _tmpDeletedAt: Long? = entity.deletedAt
      if (_tmpDeletedAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpDeletedAt)
      }
      statement.bindLong(13, entity.updatedAt)
      // As on insert, true becomes 1 and false becomes 0. Updating a recording with dirty = false
      // therefore removes it from fetchDirty just as markSynced would.
      val _tmp: Int = if (entity.dirty) 1 else 0
      statement.bindLong(14, _tmp.toLong())
      val _tmpContextText: String? = entity.contextText
      if (_tmpContextText == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpContextText)
      }
      val _tmpPostProcessRawOutput: String? = entity.postProcessRawOutput
      if (_tmpPostProcessRawOutput == null) {
        statement.bindNull(16)
      } else {
        statement.bindText(16, _tmpPostProcessRawOutput)
      }
      val _tmpHumanCorrectedText: String? = entity.humanCorrectedText
      if (_tmpHumanCorrectedText == null) {
        statement.bindNull(17)
      } else {
        statement.bindText(17, _tmpHumanCorrectedText)
      }
      // polishMode goes through the same converter call as on insert, so both paths store
      // identical text for the same enum value.
      statement.bindText(18, __converters.fromPolishMode(entity.polishMode))
      val _tmpPolishModelRef: String? = entity.polishModelRef
      if (_tmpPolishModelRef == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpPolishModelRef)
      }
      val _tmpDebugInfo: String? = entity.debugInfo
      if (_tmpDebugInfo == null) {
        statement.bindNull(20)
      } else {
        statement.bindText(20, _tmpDebugInfo)
      }
      // Index 21 fills the WHERE id = ? placeholder. The target row is found by the entity's own
      // id, so this update cannot move a recording to a different id.
      statement.bindText(21, entity.id)
    }
  }

  /**
   * Runs on a writable connection inside a transaction. The adapter prepares its INSERT OR REPLACE
   * statement, binds the entity and steps it once. Any constraint error propagates out of the
   * suspend call.
   */
  public override suspend fun insert(recording: Recording): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfRecording.insert(_connection, recording)
  }

  /**
   * Writes every column of the stored row whose id matches the recording. The method returns Unit,
   * so a caller cannot tell from it whether any row matched.
   */
  public override suspend fun update(recording: Recording): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfRecording.handle(_connection, recording)
  }

  /**
   * Returns a live list of one user's recordings that are not soft-deleted, newest createdAt
   * first. The Flow runs the whole query again each time the recordings table is written, so every
   * emission is a fresh, complete list rather than a diff.
   */
  public override fun getAll(userId: String): Flow<List<Recording>> {
    // The ordering is on createdAt, so editing a recording does not move it in this list.
    // getRecent orders by updatedAt instead.
    val _sql: String = "SELECT * FROM recordings WHERE userId = ? AND deletedAt IS NULL ORDER BY createdAt DESC"
    // createFlow watches only the recordings table, and inTransaction is false, so the read runs
    // without a transaction. The block below runs again on each change and prepares and closes its
    // own statement every time.
    return createFlow(db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Bind indexes start at 1 in SQLite, while the column indexes read back from the result
        // start at 0.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        // With SELECT *, the result columns follow the table's column order, so each index is
        // looked up by name. If a column is missing from the result, this throws before any row is
        // read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        // The list starts empty and is filled in result order, so a user with no matching rows
        // gets an empty list, never null.
        val _result: MutableList<Recording> = mutableListOf()
        // step returns true while a row is available and false once the result is exhausted. Each
        // pass through the loop maps the current row only.
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          // id, userId and createdAt are read without a null check because Recording declares them
          // non-null. The table is expected to hold values in these columns for every row.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          // isNull is checked before getDouble so that NULL becomes null. Calling getDouble on a
          // NULL column would return 0.0, which cannot be told apart from a real zero-length
          // duration.
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // The stored text is turned back into a RecordingStatus by the shared converter. How
          // unrecognised text is handled is up to that converter; this method does not check it.
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          // The value is read as a 64-bit integer and narrowed with toInt, which keeps only the
          // low 32 bits. For example, a stored 4294967297 would come back as 1.
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          // Any non-zero integer reads as true. A stored 2 therefore becomes dirty = true and is
          // written back as 1 on the next insert or update of that entity.
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          // The arguments are positional and follow the order of the Recording constructor.
          // Reordering or adding a constructor parameter means updating this call and the matching
          // call in every other full-row query.
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        // The list built on this run is the value the Flow emits. A later change to the table
        // produces a new list rather than modifying this one.
        _result
      } finally {
        // Closing the statement in finally releases it even when a column lookup or a converter
        // call throws partway through the rows.
        _stmt.close()
      }
    }
  }

  /**
   * Works like getAll, but orders by updatedAt, newest first, and returns at most limit rows. With
   * limit 5 and 12 live rows, the flow emits the 5 most recently updated. A limit of 0 gives an
   * empty list, and SQLite treats a negative LIMIT as no limit.
   */
  public override fun getRecent(userId: String, limit: Int): Flow<List<Recording>> {
    // Recordings that tie on updatedAt have no stated order among themselves, so which of them
    // falls at the cut-off can vary between emissions.
    val _sql: String = "SELECT * FROM recordings WHERE userId = ? AND deletedAt IS NULL ORDER BY updatedAt DESC LIMIT ?"
    // The captured userId and limit stay fixed for the life of this Flow. Changing either one
    // means collecting a new Flow.
    return createFlow(db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        // The limit is widened to Long and fills placeholder 2, the value after LIMIT.
        _stmt.bindLong(_argIndex, limit.toLong())
        // These name lookups run once per execution, before the first step, and the resulting
        // indexes are reused for every row.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        // SQLite has already sorted and limited the rows, and the list keeps that order unchanged.
        val _result: MutableList<Recording> = mutableListOf()
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          // As in getAll, a sliceCount outside the Int range is silently truncated to its low 32
          // bits here.
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          // The mapping for each row is identical to getAll, so a recording that appears in both
          // flows decodes to equal field values.
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live search over one user's recordings that are not soft-deleted. A row matches when q occurs
   * anywhere in humanCorrectedText, cleanedText, rawText or error. SQLite's LIKE ignores case for
   * ASCII letters only. A % or _ inside q acts as a wildcard because the query has no ESCAPE
   * clause.
   */
  public override fun search(userId: String, q: String): Flow<List<Recording>> {
    // Each pattern is built in SQL by putting '%' on both sides of the bound value. An empty q
    // gives '%%', which matches any non-null text. A NULL column makes its LIKE yield NULL, which
    // OR treats as no match, so a row needs q in at least one non-null column.
    val _sql: String = "SELECT * FROM recordings WHERE userId = ? AND deletedAt IS NULL AND (humanCorrectedText LIKE '%' || ? || '%' OR cleanedText LIKE '%' || ? || '%' OR rawText LIKE '%' || ? || '%' OR error LIKE '%' || ? || '%') ORDER BY updatedAt DESC"
    // Like the other flows, this one is invalidated only by writes to recordings. A new q needs a
    // new call to search.
    return createFlow(db, false, arrayOf("recordings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        // q is bound four times, once for each LIKE, at placeholders 2 to 5. The order of the OR
        // terms does not rank the results; they are ordered by updatedAt only.
        _stmt.bindText(_argIndex, q)
        _argIndex = 3
        _stmt.bindText(_argIndex, q)
        _argIndex = 4
        _stmt.bindText(_argIndex, q)
        _argIndex = 5
        _stmt.bindText(_argIndex, q)
        // The search columns are read back under the same names as in every full-row query. A
        // recording matched on error text is returned in full, not just the matching field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        // Returns an empty list when nothing matches. An empty q, by contrast, can return nearly
        // every live row.
        val _result: MutableList<Recording> = mutableListOf()
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          // As in the other readers, only 0 maps to false.
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of getAll, with the same SQL and ordering. It returns the rows present at
   * call time and does not watch the table afterwards.
   */
  public override suspend fun getAllSync(userId: String): List<Recording> {
    val _sql: String = "SELECT * FROM recordings WHERE userId = ? AND deletedAt IS NULL ORDER BY createdAt DESC"
    // The arguments true and false select a read-only connection and no transaction, the same
    // pattern every one-shot read in this class uses.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        // As with the flow, a user with no live recordings gets an empty list.
        val _result: MutableList<Recording> = mutableListOf()
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one row by id without filtering on deletedAt, so a soft-deleted recording is still
   * returned, with its deletedAt set. Returns null when no row has that id.
   */
  public override suspend fun getById(id: String): Recording? {
    // The query has no userId condition, so a recording belonging to any user can be returned.
    val _sql: String = "SELECT * FROM recordings WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        // _result is assigned on exactly one of the two branches below, so it holds either the
        // mapped row or null.
        val _result: Recording?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          _result = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts one user's recordings that are not soft-deleted. COUNT(*) without GROUP BY always
   * returns exactly one row, so the else branch that returns 0 is only a fallback.
   */
  public override suspend fun count(userId: String): Int {
    // Uses the same filter as getAll, so the count equals the size of the list getAllSync returns
    // at the same moment.
    val _sql: String = "SELECT COUNT(*) FROM recordings WHERE userId = ? AND deletedAt IS NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: Int
        // step is called once because the aggregate produces a single row.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column. Its Long value is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums duration over one user's live recordings. SUM skips NULL durations, so 1.5, NULL and 2.0
   * give 3.5. If no rows match, or every duration is NULL, SUM yields NULL, and COALESCE replaces
   * it with 0.
   */
  public override suspend fun totalDuration(userId: String): Double {
    // COALESCE always gives the query a non-NULL value, so the caller never has to handle a
    // missing total.
    val _sql: String = "SELECT COALESCE(SUM(duration), 0) FROM recordings WHERE userId = ? AND deletedAt IS NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _result: Double
        // The aggregate always yields one row, so the 0.0 branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Double
          // When COALESCE supplies the integer 0, getDouble converts it to 0.0.
          _tmp = _stmt.getDouble(0)
          _result = _tmp
        } else {
          _result = 0.0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the three text columns of each live recording, wrapped as RecordingTexts and in
   * no stated order. Any of the three may be null, and a row where all three are null still
   * produces an entry.
   */
  public override suspend fun getTextsForWordCount(userId: String): List<RecordingTexts> {
    // Unlike the full-row queries, this one selects named columns, so no other column of the table
    // is read.
    val _sql: String = "SELECT humanCorrectedText, cleanedText, rawText FROM recordings WHERE userId = ? AND deletedAt IS NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        // The columns are listed in the SELECT, so their positions are fixed at 0, 1 and 2 and are
        // not looked up by name. Changing the select list means changing these numbers to match.
        val _columnIndexOfHumanCorrectedText: Int = 0
        val _columnIndexOfCleanedText: Int = 1
        val _columnIndexOfRawText: Int = 2
        val _result: MutableList<RecordingTexts> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingTexts
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          // RecordingTexts receives its arguments by position: human-corrected first, then
          // cleaned, then raw. This matches the order of the SELECT.
          _item = RecordingTexts(_tmpHumanCorrectedText,_tmpCleanedText,_tmpRawText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row of the user with dirty = 1, including soft-deleted ones, because there is no
   * deletedAt filter. softDeleteRecording sets dirty = 1, so deletions appear here alongside
   * edits. The result has no stated order.
   */
  public override suspend fun fetchDirty(userId: String): List<Recording> {
    // The comparison is with exactly 1. A row whose dirty column held some other non-zero value
    // would decode as dirty but would not be selected here.
    val _sql: String = "SELECT * FROM recordings WHERE userId = ? AND dirty = 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        val _result: MutableList<Recording> = mutableListOf()
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          // For every row this query returns, the dirty value read here is true, because the WHERE
          // clause requires dirty = 1.
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same selection as fetchDirty, but orders by updatedAt, newest first, and returns at
   * most limit rows. Because markSynced clears the flag, calling this again with limit 50 after
   * syncing a batch returns the next 50 dirty rows.
   */
  public override suspend fun fetchRecentDirty(userId: String, limit: Int): List<Recording> {
    // Soft-deleted rows are included here too, so a recent deletion competes for the limited slots
    // with recent edits.
    val _sql: String = "SELECT * FROM recordings WHERE userId = ? AND dirty = 1 ORDER BY updatedAt DESC LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        _argIndex = 2
        // The limit fills placeholder 2. As in getRecent, a negative value means no limit to
        // SQLite.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        val _result: MutableList<Recording> = mutableListOf()
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        // The list keeps SQLite's updatedAt order, so the first element is the most recently
        // changed dirty row.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most 30 of the user's live recordings whose status text equals 'COMPLETED' and
   * whose cleanedText is present, newest createdAt first. The limit is written into the SQL rather
   * than bound, so callers cannot change it.
   */
  public override suspend fun getRecentCompleted(userId: String): List<Recording> {
    // The literal 'COMPLETED' is compared with the converter's stored text. It matches only if
    // fromRecordingStatus writes exactly that string for the completed state.
    val _sql: String = "SELECT * FROM recordings WHERE userId = ? AND deletedAt IS NULL AND status = 'COMPLETED' AND cleanedText IS NOT NULL ORDER BY createdAt DESC LIMIT 30"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        val _result: MutableList<Recording> = mutableListOf()
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            // cleanedText is non-null for every row here because of the IS NOT NULL filter, though
            // it is still read through the nullable path.
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns live recordings whose status text is RECORDING, PAUSED, RECORDED or TRANSCRIBED, in no
   * stated order. These literals are compared with the converter's stored text, so if a
   * RecordingStatus value is renamed and this list is not updated, rows with the new name drop out
   * of the result.
   */
  public override suspend fun getInterrupted(userId: String): List<Recording> {
    // Completed recordings, and any status not named in the list, never appear here.
    val _sql: String = "SELECT * FROM recordings WHERE userId = ? AND deletedAt IS NULL AND status IN ('RECORDING', 'PAUSED', 'RECORDED', 'TRANSCRIBED')"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, userId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        val _result: MutableList<Recording> = mutableListOf()
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // Given the filter, the status decoded here is whichever enum value the converter maps
          // from one of the four listed texts.
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row in the table, for all users and including soft-deleted ones, newest createdAt
   * first. The whole table is held in one list, whereas getExportPage reads the same rows a page
   * at a time.
   */
  public override suspend fun getAllForExport(): List<Recording> {
    // There are no placeholders, so nothing is bound before stepping.
    val _sql: String = "SELECT * FROM recordings ORDER BY createdAt DESC"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUserId: Int = getColumnIndexOrThrow(_stmt, "userId")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDuration: Int = getColumnIndexOrThrow(_stmt, "duration")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSliceCount: Int = getColumnIndexOrThrow(_stmt, "sliceCount")
        val _columnIndexOfRawText: Int = getColumnIndexOrThrow(_stmt, "rawText")
        val _columnIndexOfCleanedText: Int = getColumnIndexOrThrow(_stmt, "cleanedText")
        val _columnIndexOfProvider: Int = getColumnIndexOrThrow(_stmt, "provider")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfDirty: Int = getColumnIndexOrThrow(_stmt, "dirty")
        val _columnIndexOfContextText: Int = getColumnIndexOrThrow(_stmt, "contextText")
        val _columnIndexOfPostProcessRawOutput: Int = getColumnIndexOrThrow(_stmt, "postProcessRawOutput")
        val _columnIndexOfHumanCorrectedText: Int = getColumnIndexOrThrow(_stmt, "humanCorrectedText")
        val _columnIndexOfPolishMode: Int = getColumnIndexOrThrow(_stmt, "polishMode")
        val _columnIndexOfPolishModelRef: Int = getColumnIndexOrThrow(_stmt, "polishModelRef")
        val _columnIndexOfDebugInfo: Int = getColumnIndexOrThrow(_stmt, "debugInfo")
        val _result: MutableList<Recording> = mutableListOf()
        while (_stmt.step()) {
          val _item: Recording
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            // deletedAt can be non-null here, since nothing filters it out. Export consumers see
            // soft-deleted rows together with their deletion time.
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          val _tmpPolishMode: PolishMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfPolishMode)
          _tmpPolishMode = __converters.toPolishMode(_tmp_2)
          val _tmpPolishModelRef: String?
          if (_stmt.isNull(_columnIndexOfPolishModelRef)) {
            _tmpPolishModelRef = null
          } else {
            _tmpPolishModelRef = _stmt.getText(_columnIndexOfPolishModelRef)
          }
          val _tmpDebugInfo: String?
          if (_stmt.isNull(_columnIndexOfDebugInfo)) {
            _tmpDebugInfo = null
          } else {
            _tmpDebugInfo = _stmt.getText(_columnIndexOfDebugInfo)
          }
          _item = Recording(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText,_tmpPolishMode,_tmpPolishModelRef,_tmpDebugInfo)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row, for all users and including soft-deleted ones. This covers the same rows
   * that getAllForExport and getExportPage go through.
   */
  public override suspend fun countAllForExport(): Int {
    // A caller can divide this count by the page size to find how many getExportPage calls are
    // needed. For example, 250 rows with limit 100 take three pages.
    val _sql: String = "SELECT COUNT(*) FROM recordings"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one page of all rows, ordered by createdAt and then id, both descending. With limit 100
   * and offset 200 it returns rows 201 to 300 of that order. The id tie-breaker gives rows with
   * equal createdAt a fixed order, so consecutive pages neither repeat nor skip them while the
   * table stays unchanged.
   */
  public override suspend fun getExportPage(limit: Int, offset: Int): List<RecordingExportRow> {
    // trimMargin removes everything up to and including the leading '|' on each line. The blank
    // lines and indentation left behind are whitespace that SQLite ignores. polishMode,
    // polishModelRef and debugInfo are not selected.
    val _sql: String = """
        |
        |        SELECT id, userId, createdAt, duration, status, sliceCount, rawText, cleanedText,
        |               provider, deviceId, error, deletedAt, updatedAt, dirty, contextText,
        |               postProcessRawOutput, humanCorrectedText
        |        FROM recordings
        |        ORDER BY createdAt DESC, id DESC
        |        LIMIT ? OFFSET ?
        |        
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        // The positions 0 to 16 follow the explicit select list, not the table's column order, so
        // they are fixed numbers rather than lookups by name.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfUserId: Int = 1
        val _columnIndexOfCreatedAt: Int = 2
        val _columnIndexOfDuration: Int = 3
        val _columnIndexOfStatus: Int = 4
        val _columnIndexOfSliceCount: Int = 5
        val _columnIndexOfRawText: Int = 6
        val _columnIndexOfCleanedText: Int = 7
        val _columnIndexOfProvider: Int = 8
        val _columnIndexOfDeviceId: Int = 9
        val _columnIndexOfError: Int = 10
        val _columnIndexOfDeletedAt: Int = 11
        val _columnIndexOfUpdatedAt: Int = 12
        val _columnIndexOfDirty: Int = 13
        val _columnIndexOfContextText: Int = 14
        val _columnIndexOfPostProcessRawOutput: Int = 15
        val _columnIndexOfHumanCorrectedText: Int = 16
        val _result: MutableList<RecordingExportRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingExportRow
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUserId: String
          _tmpUserId = _stmt.getText(_columnIndexOfUserId)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDuration: Double?
          if (_stmt.isNull(_columnIndexOfDuration)) {
            _tmpDuration = null
          } else {
            _tmpDuration = _stmt.getDouble(_columnIndexOfDuration)
          }
          val _tmpStatus: RecordingStatus
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          // Export rows still decode status through the shared converter, so a status text the
          // converter cannot handle affects this page just as it would any other query.
          _tmpStatus = __converters.toRecordingStatus(_tmp)
          val _tmpSliceCount: Int
          _tmpSliceCount = _stmt.getLong(_columnIndexOfSliceCount).toInt()
          val _tmpRawText: String?
          if (_stmt.isNull(_columnIndexOfRawText)) {
            _tmpRawText = null
          } else {
            _tmpRawText = _stmt.getText(_columnIndexOfRawText)
          }
          val _tmpCleanedText: String?
          if (_stmt.isNull(_columnIndexOfCleanedText)) {
            _tmpCleanedText = null
          } else {
            _tmpCleanedText = _stmt.getText(_columnIndexOfCleanedText)
          }
          val _tmpProvider: String?
          if (_stmt.isNull(_columnIndexOfProvider)) {
            _tmpProvider = null
          } else {
            _tmpProvider = _stmt.getText(_columnIndexOfProvider)
          }
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpError: String?
          if (_stmt.isNull(_columnIndexOfError)) {
            _tmpError = null
          } else {
            _tmpError = _stmt.getText(_columnIndexOfError)
          }
          val _tmpDeletedAt: Long?
          if (_stmt.isNull(_columnIndexOfDeletedAt)) {
            _tmpDeletedAt = null
          } else {
            _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpDirty: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDirty).toInt()
          _tmpDirty = _tmp_1 != 0
          val _tmpContextText: String?
          if (_stmt.isNull(_columnIndexOfContextText)) {
            _tmpContextText = null
          } else {
            _tmpContextText = _stmt.getText(_columnIndexOfContextText)
          }
          val _tmpPostProcessRawOutput: String?
          if (_stmt.isNull(_columnIndexOfPostProcessRawOutput)) {
            _tmpPostProcessRawOutput = null
          } else {
            _tmpPostProcessRawOutput = _stmt.getText(_columnIndexOfPostProcessRawOutput)
          }
          val _tmpHumanCorrectedText: String?
          if (_stmt.isNull(_columnIndexOfHumanCorrectedText)) {
            _tmpHumanCorrectedText = null
          } else {
            _tmpHumanCorrectedText = _stmt.getText(_columnIndexOfHumanCorrectedText)
          }
          // RecordingExportRow takes seventeen positional values, in the same order as the select
          // list above.
          _item = RecordingExportRow(_tmpId,_tmpUserId,_tmpCreatedAt,_tmpDuration,_tmpStatus,_tmpSliceCount,_tmpRawText,_tmpCleanedText,_tmpProvider,_tmpDeviceId,_tmpError,_tmpDeletedAt,_tmpUpdatedAt,_tmpDirty,_tmpContextText,_tmpPostProcessRawOutput,_tmpHumanCorrectedText)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Marks one recording as deleted by setting deletedAt and updatedAt to the same now and dirty to
   * 1, leaving the row in place. Queries that filter on deletedAt IS NULL then skip it, while
   * getById, fetchDirty and the export queries still return it. An unknown id matches no row and
   * is not an error.
   */
  public override suspend fun softDeleteRecording(
    id: String,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET deletedAt = ?, updatedAt = ?, dirty = 1 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // now fills both timestamp placeholders, so after this call deletedAt equals updatedAt for
      // that row.
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, id)
      // A single step runs the UPDATE. It returns no rows, so its return value is not needed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Applies the same soft delete to every row of the slices table whose recordingId matches. It
   * does not touch the recording itself, and it runs in its own transaction. A caller that needs
   * both deletes to commit together has to wrap both calls in one outer transaction.
   */
  public override suspend fun softDeleteSlicesByRecording(
    recordingId: String,
    now: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE slices SET deletedAt = ?, updatedAt = ?, dirty = 1 WHERE recordingId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindText(_argIndex, recordingId)
      // Every matching slice is updated by this one statement, whatever their number, and a
      // recording with no slices matches nothing.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Permanently removes every recording of the user, soft-deleted ones included. No dirty flag is
   * left behind, so fetchDirty cannot see these rows afterwards. This statement does not touch
   * rows in slices.
   */
  public override suspend fun deleteAllForUser(userId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recordings WHERE userId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      // The whole delete runs as one statement inside the transaction, so either all of the user's
      // rows go or, on error, none do.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears dirty for the listed ids in one statement, which removes them from fetchDirty and
   * fetchRecentDirty. Soft-deleted rows are included, since the statement has no deletedAt
   * condition.
   */
  public override suspend fun markSynced(ids: List<String>): Unit = performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    // The prefix ends with an open parenthesis. appendPlaceholders adds the question marks,
    // separated by commas, and the closing parenthesis is appended after it.
    _stringBuilder.append("UPDATE recordings SET dirty = 0 WHERE id IN (")
    val _inputSize: Int = ids.size
    // The list gets one placeholder per id: three ids give IN (?,?,?), bound at 1, 2 and 3. An
    // empty list gives IN (), which SQLite accepts and which matches no row. A list longer than
    // SQLite's bound-parameter limit makes prepare fail.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Ids are bound in list order, starting at 1. A duplicate id is simply bound twice and
      // matches the same row.
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // One step updates every matching row. Ids with no stored row are ignored.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Permanently removes the listed recordings, building the IN list the same way markSynced does.
   * An empty list deletes nothing, duplicate ids only repeat a placeholder, and ids with no row
   * are ignored. Rows in slices are not affected.
   */
  public override suspend fun hardDeleteByIds(ids: List<String>): Unit = performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM recordings WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // The delete runs as a single statement inside its transaction, so a failure removes none of
      // the listed rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets dirty = 1 on every live recording of the user, so that fetchDirty returns all of them.
   * Soft-deleted rows keep whatever dirty value they already had.
   */
  public override suspend fun markAllDirty(userId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET dirty = 1 WHERE userId = ? AND deletedAt IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      // updatedAt is left unchanged, so fetchRecentDirty still orders these rows by their last
      // real change.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun reassignUserId(userId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE recordings SET userId = ? WHERE userId != ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, userId)
      _argIndex = 2
      // The same userId fills both placeholders: it is the new owner and the value that rows
      // already owned by it are compared against. Every row with a different userId, including
      // soft-deleted ones, is moved to it. updatedAt and dirty are not changed.
      _stmt.bindText(_argIndex, userId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports no converter classes for the database to supply, since this class creates its own
   * Converters instance in the field near the top.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
