/*
 * Tests AppDatabase through its DAOs. The first test writes two recordings, two slices and a
 * glossary item for its own user and checks reads, ordering, search, paged export, soft delete
 * with sync flags and the cascade from recordings to slices. The second builds a version-6 file
 * with plain SQLiteDatabase and opens it with AppDatabase.openTemp to check what the migration
 * leaves in the rows.
 */
package com.elvetec.easytype.data.util

import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    private companion object {
        // createdAt of the test's rows; new uses FUTURE + 1 so it is the newest of all.
        const val FUTURE = 4_000_000_000_000L
    }

    @Test
    fun recordingsSlicesAndGlossaryRoundTrip() = runBlocking {
        val db = app.db
        val user = "u-roundtrip"
        // The database is the process-wide instance, so export counts are taken as differences and
        // the rows are dated after anything another test may have stored.
        val before = listOf(db.recordingDao().countAllForExport(), db.sliceDao().countAllForExport(), db.glossaryDao().countAllForExport())
        // Durations 2.5 and 1.0 give the 3.5 that totalDuration returns for the user.
        val old = Recording(userId = user, createdAt = FUTURE, duration = 2.5, status = RecordingStatus.COMPLETED,
            rawText = "hello raw", cleanedText = "Hello world", polishMode = PolishMode.LLM, updatedAt = 1_000)
        // RECORDED status is what puts new, and not the COMPLETED old, in getInterrupted.
        val new = Recording(userId = user, createdAt = FUTURE + 1, duration = 1.0, status = RecordingStatus.RECORDED, updatedAt = 2_000)
        db.recordingDao().insert(old)
        db.recordingDao().insert(new)
        // Slices go in out of index order, so the 0, 1 order read back comes from the query.
        db.sliceDao().insert(Slice(userId = user, recordingId = old.id, sliceIndex = 1, filename = "b.m4a", status = SliceStatus.FAILED))
        db.sliceDao().insert(Slice(userId = user, recordingId = old.id, sliceIndex = 0, filename = "a.m4a", status = SliceStatus.COMPLETED, rawText = "hello"))
        db.glossaryDao().insert(GlossaryItem(userId = user, content = "EasyType"))

        // Every field survives the round trip, including the double duration and polishMode.
        assertEquals(old, db.recordingDao().getById(old.id))
        // Newest first: new is later than old in both createdAt and updatedAt.
        assertEquals(listOf(new.id, old.id), db.recordingDao().getAll(user).first().map { it.id })
        assertEquals(listOf(old.id), db.recordingDao().search(user, "world").first().map { it.id })
        assertEquals(listOf(new.id), db.recordingDao().getInterrupted(user).map { it.id })
        assertEquals(listOf(0, 1), db.sliceDao().observeByRecordingId(old.id).first().map { it.sliceIndex })
        assertEquals(listOf("b.m4a"), db.sliceDao().getFailedSlices(old.id).map { it.filename })
        assertEquals(3.5, db.recordingDao().totalDuration(user)!!, 0.0)
        assertEquals(listOf("EasyType"), db.glossaryDao().getAll(user).first().map { it.content })

        // Paged export: newest first, two pages of one.
        assertEquals(listOf(new.id), db.recordingDao().getExportPage(1, 0).map { it.id })
        assertEquals(listOf(old.id), db.recordingDao().getExportPage(1, 1).map { it.id })
        // One large page is searched for the failed slice to check that its status is exported.
        assertEquals(SliceStatus.FAILED, db.sliceDao().getExportPage(1000, 0).single { it.recordingId == old.id && it.sliceIndex == 1 }.status)

        // Soft delete hides the row from the user's lists and counts, keeps it for sync and export.
        db.recordingDao().markSynced(listOf(old.id, new.id))
        db.recordingDao().softDeleteRecording(old.id, 5_000)
        db.recordingDao().softDeleteSlicesByRecording(old.id, 5_000)
        val glossId = db.glossaryDao().getAll(user).first().single().id
        db.glossaryDao().softDelete(glossId, 5_000)
        assertEquals(listOf(new.id), db.recordingDao().getAll(user).first().map { it.id })
        assertEquals(1, db.recordingDao().count(user))
        assertEquals(listOf(old.id), db.recordingDao().fetchDirty(user).map { it.id })
        // Soft-deleted slices carry the deletedAt passed in and are dirty for sync.
        assertTrue(db.sliceDao().getByRecordingId(old.id).all { it.deletedAt == 5_000L && it.dirty })
        assertEquals(0, db.glossaryDao().count(user))
        // count skips the deleted term while getAllSync still returns it.
        assertEquals(1, db.glossaryDao().getAllSync(user).size)
        val after = listOf(db.recordingDao().countAllForExport(), db.sliceDao().countAllForExport(), db.glossaryDao().countAllForExport())
        // Export counts include soft-deleted rows: two recordings, two slices and one term.
        assertEquals(listOf(2, 2, 1), after.zip(before) { a, b -> a - b })

        // Deleting the recording row cascades to its slices.
        db.recordingDao().hardDeleteByIds(listOf(old.id))
        assertTrue(db.sliceDao().getByRecordingId(old.id).isEmpty())
    }

    @Test
    fun oldDatabaseIsMigratedToTheCurrentSchema() = runBlocking {
        // A version-6 file: no debugInfo columns yet and the literal text 'null' left by old syncs.
        val file = app.getDatabasePath("v6.db").apply { parentFile?.mkdirs() }
        // Plain SQLiteDatabase builds the file without Room, so no migration runs while it is
        // written.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v6 ->
            v6.execSQL("CREATE TABLE `recordings` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `duration` REAL, `status` TEXT NOT NULL, `sliceCount` INTEGER NOT NULL, `rawText` TEXT, `cleanedText` TEXT, `provider` TEXT, `deviceId` TEXT, `error` TEXT, `deletedAt` INTEGER, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `contextText` TEXT, `postProcessRawOutput` TEXT, `humanCorrectedText` TEXT, `polishMode` TEXT NOT NULL DEFAULT 'LLM', `polishModelRef` TEXT, PRIMARY KEY(`id`))")
            v6.execSQL("CREATE TABLE `slices` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `recordingId` TEXT NOT NULL, `sliceIndex` INTEGER NOT NULL, `filename` TEXT NOT NULL, `status` TEXT NOT NULL, `rawText` TEXT, `duration` REAL, `provider` TEXT, `error` TEXT, `deletedAt` INTEGER, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`recordingId`) REFERENCES `recordings`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            v6.execSQL("CREATE INDEX `index_slices_recordingId` ON `slices` (`recordingId`)")
            v6.execSQL("CREATE TABLE `glossary` (`id` TEXT NOT NULL, `userId` TEXT NOT NULL, `content` TEXT NOT NULL, `deletedAt` INTEGER, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            // The literal text null in rawText and provider, and dirty 0, are what the migration
            // is checked against.
            v6.execSQL("INSERT INTO recordings (id, userId, createdAt, status, sliceCount, rawText, cleanedText, provider, updatedAt, dirty) VALUES ('r1', 'local', 1, 'COMPLETED', 0, 'null', 'kept', 'null', 1, 0)")
            // Setting user_version to 6 makes Room migrate from version 6 when the file is opened.
            v6.version = 6
        }
        // openTemp opens this file by name, apart from the process-wide instance, and it is closed
        // in finally.
        val db = AppDatabase.openTemp(app, "v6.db")
        try {
            val r = db.recordingDao().getById("r1")!!
            // The literal null strings become SQL NULL while cleanedText is left as it was.
            assertNull(r.rawText)
            assertNull(r.provider)
            assertEquals("kept", r.cleanedText)
            // debugInfo is a column the migration adds, empty for old rows.
            assertNull(r.debugInfo)
            // The migration does not mark the row dirty, so fetchDirty would not pick it up.
            assertFalse(r.dirty)
        } finally {
            db.close()
        }
    }
}
