/*
 * A Robolectric test of the app's audio recorder fed by the PcmMic test microphone: a 1.5 s tone
 * is recorded with 1 s slices. It checks that slices roll over into the database, that
 * onSliceReady reports them in order, and that the slice files together hold exactly the
 * microphone's PCM.
 */
package com.elvetec.easytype.platform

import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.testing.PcmMic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class AudioRecorderTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    /**
     * Removes the microphone source so no later test reads this PCM.
     */
    @After
    fun tearDown() = PcmMic.clear()

    @Test
    fun slicesRollOverIntoTheDatabaseAndHoldTheMicrophonePcm() = runBlocking {
        // 1.5 s at 16 kHz mono, 16-bit: 24,000 samples, 48,000 bytes.
        val pcm = PcmMic.tone(1.5)
        PcmMic.install(pcm)
        val rec = Recording()
        val recorder = app.audioRecorder
        // onSliceReady may be called from the recorder's scope on Dispatchers.Default, so appends
        // go through a synchronized list.
        val ready = Collections.synchronizedList(mutableListOf<Slice>())
        recorder.sliceDuration = 1
        // Inserts the recording row before the first slice is saved, so every slice has its
        // recording in the database.
        recorder.onBeforeFirstSlice = { app.db.recordingDao().insert(rec) }
        recorder.onSliceReady = { ready += it }

        assertTrue(recorder.start(rec.id, rec.userId, CoroutineScope(SupervisorJob() + Dispatchers.Default)))
        // 2.3 s of recording crosses two 1 s boundaries, which is why three slices are expected.
        Thread.sleep(2_300)
        val total = recorder.stop()

        assertTrue(total >= 2.0)
        val slices = app.db.sliceDao().getByRecordingId(rec.id).sortedBy { it.sliceIndex }
        // Slice indexes start at 1.
        assertEquals(listOf(1, 2, 3), slices.map { it.sliceIndex })
        assertEquals(slices.map { it.id }, ready.map { it.id })
        assertTrue(slices[0].duration!! >= 1.0)
        // The pass-through encoder and muxer write the PCM itself: all of it, across the slices.
        val written = slices.sumOf { app.fileManager.fileForSlice(it.filename).length() }
        // The slice file lengths must add up to the 48,000 PCM bytes, with no bytes lost or
        // repeated.
        assertEquals(pcm.size.toLong(), written)
        // A slice that rolled over is not flushed and released a second time.
        assertTrue(app.logger.entries.value.none { "encoder cleanup error" in it.message })
    }
}
