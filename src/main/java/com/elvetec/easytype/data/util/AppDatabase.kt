/*
 * Defines the app's Room database over three tables: recordings, slices and glossary. The schema
 * is at version 9, and a chain of hand-written migrations moves a stored database one version at a
 * time up to it. Room runs each migration in order from the version on disk to 9. If no migration
 * path exists, the fallback to destructive migration drops the tables instead. The singleton
 * accessor and the named-file opener register the same eight migrations. The last migration reuses
 * a helper that caps oversized debugInfo text.
 */
package com.elvetec.easytype.data.util

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.Slice

@Database(
    entities = [Recording::class, Slice::class, GlossaryItem::class],
    version = 9, exportSchema = true,
)
/**
 * Room builds the concrete subclass and wires up the three DAO accessors below.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun recordingDao(): RecordingDao
    abstract fun sliceDao(): SliceDao
    abstract fun glossaryDao(): GlossaryDao

    companion object {
        /**
         * Volatile, so a thread that reads this field outside the lock in getInstance sees an
         * instance that has been fully published.
         */
        @Volatile private var INSTANCE: AppDatabase? = null

        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite requires executing each DDL statement individually
                db.execSQL("ALTER TABLE recordings ADD COLUMN dirty INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE slices ADD COLUMN dirty INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE glossary ADD COLUMN dirty INTEGER NOT NULL DEFAULT 0")
            }
        }

        // v2 -> v3: clear the dirty flag on all existing rows.
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            // Runs for every database that passes through version 2, so all rows leave this step
            // with dirty = 0.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("UPDATE recordings SET dirty = 0")
                db.execSQL("UPDATE slices SET dirty = 0")
                db.execSQL("UPDATE glossary SET dirty = 0")
            }
        }

        // v3 → v4: add context + human correction trail columns
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // These snake_case columns exist only between v4 and v5, because the next migration
            // renames them.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recordings ADD COLUMN context_text TEXT")
                db.execSQL("ALTER TABLE recordings ADD COLUMN post_process_raw_output TEXT")
                db.execSQL("ALTER TABLE recordings ADD COLUMN human_corrected_text TEXT")
            }
        }

        // v4 → v5: rebuild recordings table with clean column names
        // (context_text → contextText, post_process_raw_output → postProcessRawOutput,
        //  human_corrected_text → humanCorrectedText)
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite has no column rename here, so the table is rebuilt under the new names
                // and swapped in.
                db.execSQL("""
                    CREATE TABLE recordings_new (
                        id TEXT NOT NULL PRIMARY KEY,
                        userId TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        duration REAL,
                        status TEXT NOT NULL,
                        sliceCount INTEGER NOT NULL,
                        rawText TEXT,
                        cleanedText TEXT,
                        provider TEXT,
                        deviceId TEXT,
                        error TEXT,
                        deletedAt INTEGER,
                        updatedAt INTEGER NOT NULL,
                        dirty INTEGER NOT NULL DEFAULT 0,
                        contextText TEXT,
                        postProcessRawOutput TEXT,
                        humanCorrectedText TEXT
                    )
                """.trimIndent())
                // The INSERT has no column list, so values map by position. This SELECT's order
                // must match recordings_new column for column, or data lands in the wrong fields.
                db.execSQL("""
                    INSERT INTO recordings_new
                    SELECT id, userId, createdAt, duration, status, sliceCount, rawText, cleanedText,
                           provider, deviceId, error, deletedAt, updatedAt, dirty,
                           context_text, post_process_raw_output, human_corrected_text
                    FROM recordings
                """.trimIndent())
                // Dropping the old table before the rename frees the name recordings for the
                // rebuilt table.
                db.execSQL("DROP TABLE recordings")
                db.execSQL("ALTER TABLE recordings_new RENAME TO recordings")
            }
        }

        // v5 -> v6: polish mode/model columns and mark rule-only cleanedText rows as SIMPLE_RULE.
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite needs a default to add a NOT NULL column, so every existing row first
                // gets 'LLM'.
                db.execSQL("ALTER TABLE recordings ADD COLUMN polishMode TEXT NOT NULL DEFAULT 'LLM'")
                db.execSQL("ALTER TABLE recordings ADD COLUMN polishModelRef TEXT")
                // A row with cleanedText NULL, or with cleanedText equal to rawText (for example
                // both "hi"), becomes SIMPLE_RULE. A row with rawText NULL and cleanedText set
                // compares as NULL, so it keeps 'LLM'.
                db.execSQL(
                    "UPDATE recordings SET polishMode = 'SIMPLE_RULE' " +
                        "WHERE cleanedText IS NULL OR cleanedText = rawText",
                )
            }
        }

        // v6 -> v7: replace the literal string 'null' with SQL NULL in text columns.
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            // Column names come from this fixed list and are placed into the SQL text. Only the
            // exact text 'null' is matched, so 'NULL' or 'Null' stay as they are.
            override fun migrate(db: SupportSQLiteDatabase) {
                listOf(
                    "rawText",
                    "cleanedText",
                    "humanCorrectedText",
                    "provider",
                    "error",
                    "contextText",
                    "postProcessRawOutput",
                ).forEach { col ->
                    db.execSQL("UPDATE recordings SET $col = NULL WHERE $col = 'null'")
                }
                // Slices get the same cleanup on their three nullable text columns.
                listOf("rawText", "provider", "error").forEach { col ->
                    db.execSQL("UPDATE slices SET $col = NULL WHERE $col = 'null'")
                }
            }
        }

        // v7 -> v8: add debugInfo column to recordings and slices.
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            // Nullable with no default, so rows that already exist get NULL.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE recordings ADD COLUMN debugInfo TEXT")
                db.execSQL("ALTER TABLE slices ADD COLUMN debugInfo TEXT")
            }
        }

        // v8 -> v9: truncate oversized recording debugInfo values.
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Shares its SQL with the helper below, which is visible for tests so they can run
                // it on a raw database.
                truncateOversizedRecordingDebug(db)
            }
        }

        /**
         * Uses double-checked locking: the first read skips the lock once the instance exists.
         * Passing the application context keeps a shorter-lived context from being held by the
         * singleton.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again inside the lock, so that when two threads both saw null, only the
                // first one builds the database.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "easytype.db",
                ).addMigrations(
                    MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5,
                    MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9,
                ).fallbackToDestructiveMigration().build().also { INSTANCE = it }
            }
        }

        /**
         * Opens a separate database with the given name, using the same migrations.
         */
        fun openTemp(context: Context, name: String): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, name)
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                    MIGRATION_7_8,
                    MIGRATION_8_9,
                ).fallbackToDestructiveMigration().build()

        @VisibleForTesting
        internal fun truncateOversizedRecordingDebug(db: SupportSQLiteDatabase) {
            // Only rows longer than 65536 characters change. For each one, substr keeps the first
            // 32700 characters and, with a negative start, the last 32700. A 66-character marker
            // wrapped in four newlines sits between them. The result is 65470 characters, which is
            // under the limit, so running this again leaves the row unchanged.
            db.execSQL(
                "UPDATE recordings\n" +
                    "SET debugInfo = substr(debugInfo, 1, $RECOVERED_DEBUG_HALF_CHARS)\n" +
                    "    || char(10) || char(10)\n" +
                    "    || '[... EasyType startup recovery: oversized debugInfo truncated ...]'\n" +
                    "    || char(10) || char(10)\n" +
                    "    || substr(debugInfo, -$RECOVERED_DEBUG_HALF_CHARS)\n" +
                    "WHERE debugInfo IS NOT NULL\n" +
                    "  AND length(debugInfo) > $MAX_RECOVERED_DEBUG_CHARS",
            )
        }

        /** Does nothing. */
        suspend fun deduplicateIds(db: AppDatabase) {
            // No-op.
        }

        /**
         * 65536 characters. This is the length a debugInfo value must exceed before it is
         * truncated.
         */
        const val MAX_RECOVERED_DEBUG_CHARS = 64 * 1024
        /**
         * Two halves total 65400, which leaves room under MAX_RECOVERED_DEBUG_CHARS for the marker
         * and newlines.
         */
        private const val RECOVERED_DEBUG_HALF_CHARS = 32700
    }
}
