package com.elvetec.easytype.data.util

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.dhatim.fastexcel.reader.ReadableWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackupAndExportTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    /**
     * AppDatabase keeps one instance per process, and Robolectric gives each test a new data
     * directory; the backup reads the database file of this test's directory, so the instance is
     * opened anew here.
     */
    private val db: AppDatabase = AppDatabase::class.java.getDeclaredField("INSTANCE").run {
        isAccessible = true
        (get(null) as AppDatabase?)?.close()
        set(null, null)
        AppDatabase.getInstance(app)
    }

    private companion object {
        val DOC: Uri = Uri.parse("content://media/external/file/1")
    }

    /** Stands for MediaStore: every insert returns [DOC]; the test reads what is written there. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?) = DOC
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    private fun captureNextDocument(): ByteArrayOutputStream {
        Robolectric.setupContentProvider(Documents::class.java, "media")
        return ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(DOC, it) }
    }

    /** A recording of [user] with two slices whose audio files exist. */
    private suspend fun seed(user: String, createdAt: Long = 1_700_000_000_000, dirty: Boolean = false): Pair<Recording, List<Slice>> {
        val rec = Recording(userId = user, createdAt = createdAt, duration = 4.0, status = RecordingStatus.COMPLETED,
            rawText = "raw", cleanedText = "clean", sliceCount = 2, dirty = dirty)
        val slices = (0..1).map { i ->
            Slice(userId = user, recordingId = rec.id, sliceIndex = i, status = SliceStatus.COMPLETED, rawText = "s$i",
                filename = app.fileManager.generateSliceFilename(rec.id, i), dirty = dirty)
        }
        db.recordingDao().insert(rec)
        slices.forEach {
            db.sliceDao().insert(it)
            app.fileManager.fileForSlice(it.filename).writeBytes(byteArrayOf(1, 2, it.sliceIndex.toByte()))
        }
        return rec to slices
    }

    @Test
    fun backupZipRestoresRowsAndAudioIntoAnEmptyApp() = runBlocking {
        val user = "u-backup"
        val (rec, slices) = seed(user)
        db.glossaryDao().insert(GlossaryItem(userId = user, content = "术语"))
        val zip = captureNextDocument()
        val exported = FullBackupExporter(app).exportToDocuments()
        assertTrue(exported.displayName.matches(Regex("EasyType-backup-\\d{8}_\\d{6}\\.zip")))

        // Empty the app: rows and audio gone.
        db.recordingDao().deleteAllForUser(user)
        db.glossaryDao().deleteAllForUser(user)
        slices.forEach { app.fileManager.fileForSlice(it.filename).delete() }
        assertNull(db.recordingDao().getById(rec.id))

        val r = BackupImporter(app, db, app.fileManager, app.logger).importZip(zip.toByteArray().inputStream(), user)
        assertEquals(BackupImporter.Result(1, 2, 1, 2), r)
        val back = db.recordingDao().getById(rec.id)!!
        assertEquals(rec.copy(updatedAt = back.updatedAt, dirty = true), back)
        assertEquals(slices.map { it.copy(dirty = true) }, db.sliceDao().getByRecordingId(rec.id).map { it.copy(updatedAt = slices[it.sliceIndex].updatedAt) })
        assertEquals(listOf("术语"), db.glossaryDao().getAllSync(user).map { it.content })
        slices.forEach { assertTrue(app.fileManager.fileForSlice(it.filename).readBytes().contentEquals(byteArrayOf(1, 2, it.sliceIndex.toByte()))) }
    }

    @Test
    fun spreadsheetHoldsOneRowPerRecordingSliceAndTerm() = runBlocking {
        val (rec, slices) = seed("u-xlsx")
        db.glossaryDao().insert(GlossaryItem(userId = "u-xlsx", content = "EasyType"))
        val out = captureNextDocument()
        val r = DataExporter(app, db).exportToDocuments()
        assertEquals(listOf(db.recordingDao().countAllForExport(), db.sliceDao().countAllForExport(), db.glossaryDao().countAllForExport()),
            listOf(r.recordings, r.slices, r.glossary))

        ReadableWorkbook(out.toByteArray().inputStream()).use { wb ->
            val sheets = wb.sheets.toList().associate { it.name to it.read() }
            assertEquals(listOf("recordings", "slices", "glossary"), sheets.keys.toList())
            assertEquals(r.recordings + 1, sheets.getValue("recordings").size)
            assertEquals(r.slices + 1, sheets.getValue("slices").size)
            assertEquals(r.glossary + 1, sheets.getValue("glossary").size)
            val recRow = sheets.getValue("recordings").single { it.getCellText(0) == rec.id }
            assertEquals("COMPLETED", recRow.getCellText(4))
            assertEquals("clean", recRow.getCellText(7))
            val sliceIds = sheets.getValue("slices").filter { it.getCellText(2) == rec.id }.map { it.getCellText(0) }
            assertEquals(slices.map { it.id }.sorted(), sliceIds.sorted())
            assertTrue(sheets.getValue("glossary").any { it.getCellText(2) == "EasyType" })
        }
    }

    @Test
    fun cleanupRemovesTheDuplicateRecordingAndKeepsTheOriginal() = runBlocking {
        val user = "u-dedupe"
        val (original, _) = seed(user, createdAt = 1_600_000_000_000, dirty = false)
        val (copy, copySlices) = seed(user, createdAt = 1_600_000_000_000, dirty = true)
        val cleanup = ImportCleanup(db, app.fileManager, app.logger)

        val dry = cleanup.analyze(user)
        assertEquals(1, dry.deletedRecordings)
        assertTrue(db.recordingDao().getById(copy.id) != null)

        val r = cleanup.cleanup(user)
        assertEquals(ImportCleanup.Report(keptRecordings = 1, deletedRecordings = 1, deletedSlices = 2, deletedGlossary = 0, audioDeleted = 2), r)
        assertEquals(listOf(original.id), db.recordingDao().getAllSync(user).map { it.id })
        assertEquals(2, db.sliceDao().getByRecordingId(original.id).size)
        assertTrue(db.sliceDao().getByRecordingId(copy.id).isEmpty())
        copySlices.forEach { assertFalse(app.fileManager.fileForSlice(it.filename).exists()) }
    }
}
