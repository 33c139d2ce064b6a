/*
 * Checks AccountsStateHolder's account data jobs: full backup and restore, spreadsheet export,
 * duplicate cleanup and copying a remote account into the local one. seed writes a recording with
 * two slices and their audio files; each test runs one job and checks both the rows and the files.
 * Exports are caught by calling Documents.captureNext before the job, and the bytes it collects
 * are read back afterwards.
 */
package com.elvetec.easytype.data.util

import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.ui.state.AccountsStateHolder
import com.elvetec.easytype.testing.Documents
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

@RunWith(RobolectricTestRunner::class)
class BackupAndExportTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    /**
     * AppDatabase keeps one instance per process while Robolectric gives each test a new data
     * directory. The backup reads the database file of this test's directory, so the app gets a
     * database opened there (empty).
     */
    private val db: AppDatabase = AppDatabase::class.java.getDeclaredField("INSTANCE").run {
        // Clearing the static INSTANCE first makes getInstance open a new database; writing it
        // into the app's db field makes app.db the same object.
        isAccessible = true
        set(null, null)
        AppDatabase.getInstance(app).also { fresh ->
            EasyTypeApp::class.java.getDeclaredField("db").apply { isAccessible = true }.set(app, fresh)
        }
    }
    /**
     * Declared after db, so the swap has already happened when accounts is built.
     */
    private val accounts = AccountsStateHolder(app)

    /** A recording of [user] with two slices whose audio files exist. */
    private suspend fun seed(user: String, createdAt: Long = 1_700_000_000_000, dirty: Boolean = false): Pair<Recording, List<Slice>> {
        val rec = Recording(userId = user, createdAt = createdAt, duration = 4.0, status = RecordingStatus.COMPLETED,
            rawText = "raw", cleanedText = "clean", sliceCount = 2, dirty = dirty)
        // Filenames come from generateSliceFilename with the recording id, which the local-copy
        // test relies on when it checks the renamed files.
        val slices = (0..1).map { i ->
            Slice(userId = user, recordingId = rec.id, sliceIndex = i, status = SliceStatus.COMPLETED, rawText = "s$i",
                filename = app.fileManager.generateSliceFilename(rec.id, i), dirty = dirty)
        }
        db.recordingDao().insert(rec)
        slices.forEach {
            db.sliceDao().insert(it)
            // Three bytes ending in the slice index let each restored or copied file be matched to
            // its slice.
            app.fileManager.fileForSlice(it.filename).writeBytes(byteArrayOf(1, 2, it.sliceIndex.toByte()))
        }
        return rec to slices
    }

    @Test
    fun backupZipRestoresRowsAndAudioIntoAnEmptyApp() = runBlocking {
        val user = "local"
        val (rec, slices) = seed(user)
        db.glossaryDao().insert(GlossaryItem(userId = user, content = "术语"))
        val zip = Documents.captureNext(app)
        val saved = accounts.exportFullBackup(app)
        // The tiny files round to 0 MB; the file name carries a date and time stamp.
        assertTrue(saved, saved.matches(Regex("已备份到 文档/EasyType-backup-\\d{8}_\\d{6}\\.zip\n\\d+ 个文件 · 0 MB")))

        // Empty the app: rows and audio gone.
        accounts.deleteLocalDataForUser(user)
        // The audio files are deleted here too, so the restore must bring them back.
        slices.forEach { app.fileManager.fileForSlice(it.filename).delete() }
        assertNull(db.recordingDao().getById(rec.id))

        // The captured zip is fed back as a stream into the same user.
        val restored = accounts.importBackupZip(app, zip.toByteArray().inputStream(), user)
        assertEquals("已合并到当前账户\n录音 1 · 切片 2 · 术语 1 · 音频 2\n（本地账户，不上云）", restored)
        val back = db.recordingDao().getById(rec.id)!!
        // The restored row matches the original except updatedAt and dirty, which is set so it
        // syncs.
        assertEquals(rec.copy(updatedAt = back.updatedAt, dirty = true), back)
        // Slices are compared with their original updatedAt put back, so only dirty is expected to
        // change.
        assertEquals(slices.map { it.copy(dirty = true) }, db.sliceDao().getByRecordingId(rec.id).map { it.copy(updatedAt = slices[it.sliceIndex].updatedAt) })
        assertEquals(listOf("术语"), db.glossaryDao().getAllSync(user).map { it.content })
        slices.forEach { assertTrue(app.fileManager.fileForSlice(it.filename).readBytes().contentEquals(byteArrayOf(1, 2, it.sliceIndex.toByte()))) }
    }

    @Test
    fun spreadsheetHoldsOneRowPerRecordingSliceAndTerm() = runBlocking {
        val (rec, slices) = seed("u-xlsx")
        db.glossaryDao().insert(GlossaryItem(userId = "u-xlsx", content = "EasyType"))
        // A soft-deleted term, deletedAt 5, still goes into the spreadsheet, making two terms.
        db.glossaryDao().softDelete(GlossaryItem(userId = "u-xlsx", content = "gone").also { db.glossaryDao().insert(it) }.id, 5)
        val out = Documents.captureNext(app)
        val message = accounts.exportXlsx(app)
        assertTrue(message, message.matches(Regex("已导出到 文档/EasyType-export-\\d{8}_\\d{6}\\.xlsx\n录音 1 · 切片 2 · 术语 2")))

        ReadableWorkbook(out.toByteArray().inputStream()).use { wb ->
            val sheets = wb.sheets.toList().associate { it.name to it.read().drop(1) }
            assertEquals(listOf("recordings", "slices", "glossary"), sheets.keys.toList())
            val recRow = sheets.getValue("recordings").single()
            // Cells 0, 4 and 7 hold id, status and cleaned text.
            assertEquals(listOf(rec.id, "COMPLETED", "clean"), listOf(recRow.getCellText(0), recRow.getCellText(4), recRow.getCellText(7)))
            assertEquals(slices.map { it.id }.sorted(), sheets.getValue("slices").map { it.getCellText(0) }.sorted())
            assertEquals(setOf("EasyType", "gone"), sheets.getValue("glossary").map { it.getCellText(2) }.toSet())
        }
    }

    @Test
    fun cleanupRemovesTheDuplicateRecordingAndKeepsTheOriginal() = runBlocking {
        val user = "u-dedupe"
        val (original, _) = seed(user, createdAt = 1_600_000_000_000, dirty = false)
        // Same user, createdAt and content; only the copy is dirty, and the clean original is the
        // one kept.
        val (copy, copySlices) = seed(user, createdAt = 1_600_000_000_000, dirty = true)

        // analyze only reports: one recording to delete, and the copy is still there.
        val dry = ImportCleanup(db, app.fileManager, app.logger).analyze(user)
        assertEquals(1, dry.deletedRecordings)
        assertTrue(db.recordingDao().getById(copy.id) != null)

        assertEquals("去重完成（本地）：保留 1 条，删重复 1 条、术语 0、音频 2", accounts.dedup(user))
        assertEquals(listOf(original.id), db.recordingDao().getAllSync(user).map { it.id })
        assertEquals(2, db.sliceDao().getByRecordingId(original.id).size)
        assertTrue(db.sliceDao().getByRecordingId(copy.id).isEmpty())
        // The copy's slice rows and audio files are gone along with it.
        copySlices.forEach { assertFalse(app.fileManager.fileForSlice(it.filename).exists()) }
    }

    @Test
    fun remoteAccountIsCopiedToTheLocalOneOnceWithItsAudio() = runBlocking {
        val (rec, slices) = seed("remote-u")
        db.glossaryDao().insert(GlossaryItem(userId = "remote-u", content = "术语"))
        // One recording, two slices, one term and two audio files are copied.
        assertEquals("已导出到本地账号\n录音 1 · 切片 2 · 术语 1 · 音频 2", accounts.importToLocal("remote-u"))

        val copy = db.recordingDao().getAllSync("local").single()
        assertTrue(copy.id != rec.id)
        // The copy differs only in id and userId; updatedAt and dirty are carried over unchanged.
        assertEquals(rec.copy(id = copy.id, userId = "local"), copy)
        val copiedSlices = db.sliceDao().getByRecordingId(copy.id)
        // Slice filenames have the old recording id replaced by the new one.
        assertEquals(slices.map { it.filename.replace(rec.id, copy.id) }, copiedSlices.map { it.filename })
        copiedSlices.forEach { assertTrue(app.fileManager.fileForSlice(it.filename).exists()) }
        assertEquals(listOf("术语"), db.glossaryDao().getAllSync("local").map { it.content })
        // The same import again finds the copy unchanged.
        assertEquals("已导出到本地账号\n录音 0 · 切片 0 · 术语 0 · 音频 0 · 未变跳过 1", accounts.importToLocal("remote-u"))
        assertEquals(1, db.recordingDao().getAllSync("local").size)
    }
}
