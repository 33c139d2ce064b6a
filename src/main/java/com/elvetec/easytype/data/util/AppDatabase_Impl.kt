package com.elvetec.easytype.data.util

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class AppDatabase_Impl : AppDatabase() {
  private val _recordingDao: Lazy<RecordingDao> = lazy {
    RecordingDao_Impl(this)
  }

  private val _sliceDao: Lazy<SliceDao> = lazy {
    SliceDao_Impl(this)
  }

  private val _glossaryDao: Lazy<GlossaryDao> = lazy {
    GlossaryDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(9, "47d67d4befa4fab159c92058de2c8800", "4f9bc248991c4da4258d2aedd62e2dfb") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recordings` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `duration` REAL, `status` TEXT NOT NULL, `sliceCount` INTEGER NOT NULL, `rawText` TEXT, `cleanedText` TEXT, `provider` TEXT, `deviceId` TEXT, `error` TEXT, `deletedAt` INTEGER, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `contextText` TEXT, `postProcessRawOutput` TEXT, `humanCorrectedText` TEXT, `polishMode` TEXT NOT NULL DEFAULT 'LLM', `polishModelRef` TEXT, `debugInfo` TEXT, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `slices` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `recordingId` TEXT NOT NULL, `sliceIndex` INTEGER NOT NULL, `filename` TEXT NOT NULL, `status` TEXT NOT NULL, `rawText` TEXT, `duration` REAL, `provider` TEXT, `error` TEXT, `deletedAt` INTEGER, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `debugInfo` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`recordingId`) REFERENCES `recordings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_slices_recordingId` ON `slices` (`recordingId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `glossary` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `content` TEXT NOT NULL, `deletedAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '47d67d4befa4fab159c92058de2c8800')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recordings`")
        connection.execSQL("DROP TABLE IF EXISTS `slices`")
        connection.execSQL("DROP TABLE IF EXISTS `glossary`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsRecordings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRecordings.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("duration", TableInfo.Column("duration", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("sliceCount", TableInfo.Column("sliceCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("rawText", TableInfo.Column("rawText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("cleanedText", TableInfo.Column("cleanedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("provider", TableInfo.Column("provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("deviceId", TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("contextText", TableInfo.Column("contextText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("postProcessRawOutput", TableInfo.Column("postProcessRawOutput", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("humanCorrectedText", TableInfo.Column("humanCorrectedText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("polishMode", TableInfo.Column("polishMode", "TEXT", true, 0, "'LLM'", TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("polishModelRef", TableInfo.Column("polishModelRef", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordings.put("debugInfo", TableInfo.Column("debugInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordings: TableInfo = TableInfo("recordings", _columnsRecordings, _foreignKeysRecordings, _indicesRecordings)
        val _existingRecordings: TableInfo = read(connection, "recordings")
        if (!_infoRecordings.equals(_existingRecordings)) {
          return RoomOpenDelegate.ValidationResult(false, "recordings(com.elvetec.easytype.data.model.Recording).\n" +
              " Expected:\n" + _infoRecordings + "\n" +
              " Found:\n" + _existingRecordings)
        }
        val _columnsSlices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSlices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("recordingId", TableInfo.Column("recordingId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("sliceIndex", TableInfo.Column("sliceIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("filename", TableInfo.Column("filename", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("rawText", TableInfo.Column("rawText", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("duration", TableInfo.Column("duration", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("provider", TableInfo.Column("provider", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSlices.put("debugInfo", TableInfo.Column("debugInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSlices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSlices.add(TableInfo.ForeignKey("recordings", "CASCADE", "NO ACTION", listOf("recordingId"), listOf("id")))
        val _indicesSlices: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSlices.add(TableInfo.Index("index_slices_recordingId", false, listOf("recordingId"), listOf("ASC")))
        val _infoSlices: TableInfo = TableInfo("slices", _columnsSlices, _foreignKeysSlices, _indicesSlices)
        val _existingSlices: TableInfo = read(connection, "slices")
        if (!_infoSlices.equals(_existingSlices)) {
          return RoomOpenDelegate.ValidationResult(false, "slices(com.elvetec.easytype.data.model.Slice).\n" +
              " Expected:\n" + _infoSlices + "\n" +
              " Found:\n" + _existingSlices)
        }
        val _columnsGlossary: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsGlossary.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGlossary.put("userId", TableInfo.Column("userId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGlossary.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGlossary.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGlossary.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGlossary.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsGlossary.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysGlossary: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesGlossary: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoGlossary: TableInfo = TableInfo("glossary", _columnsGlossary, _foreignKeysGlossary, _indicesGlossary)
        val _existingGlossary: TableInfo = read(connection, "glossary")
        if (!_infoGlossary.equals(_existingGlossary)) {
          return RoomOpenDelegate.ValidationResult(false, "glossary(com.elvetec.easytype.data.model.GlossaryItem).\n" +
              " Expected:\n" + _infoGlossary + "\n" +
              " Found:\n" + _existingGlossary)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recordings", "slices", "glossary")
  }

  public override fun clearAllTables() {
    super.performClear(true, "recordings", "slices", "glossary")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(RecordingDao::class, RecordingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SliceDao::class, SliceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(GlossaryDao::class, GlossaryDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun recordingDao(): RecordingDao = _recordingDao.value

  public override fun sliceDao(): SliceDao = _sliceDao.value

  public override fun glossaryDao(): GlossaryDao = _glossaryDao.value
}
