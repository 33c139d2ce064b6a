/*
 * Exercises the on-device engines against ModelFileStandIn. It covers edge ASR downloads (resuming
 * after a dropped transfer, refusing changed bytes, deleting), a downloaded edge model
 * transcribing a slice in the pipeline, and a Gemma engine load failure that is reported rather
 * than thrown. Each test instance starts its own server in init. The model bytes come from a fixed
 * seed, and senseVoice rewrites the spec so each file is served with its real size and SHA-256.
 * Tests that record slices shadow PcmSliceExtractor, and recordOneSlice writes raw PCM, runs the
 * orchestrator and reads the slice back.
 */
package com.elvetec.easytype.data.service

import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.EdgeAsrModelSpec
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.model.GemmaModels
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.ui.components.runAudioTest
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standins.ModelFileStandIn
import standins.PcmSliceExtractor
import standins.StandInServer
import java.io.File
import java.security.MessageDigest
import kotlin.random.Random

/** On-device engines: model downloads from the file-host stand-in, edge ASR in the pipeline, Gemma's engine load. */
@RunWith(RobolectricTestRunner::class)
class OnDeviceEnginesTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val server = StandInServer()
    private val host = ModelFileStandIn().register(server)
    private val edge = app.edgeAsrManager
    /**
     * A fixed seed gives the same 400000 bytes on every run.
     */
    private val model = Random(7).nextBytes(400_000)

    init {
        server.start()
    }

    @After
    fun tearDown() = server.close()

    /**
     * read is a suspend function, so each poll runs it in runBlocking. After 30 s it fails with an
     * error.
     */
    private fun <T> await(read: suspend () -> T?): T {
        val until = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < until) {
            runBlocking { read() }?.let { return it }
            Thread.sleep(20)
        }
        error("timed out")
    }

    private fun path(url: String) = url.toHttpUrl().encodedPath

    /** SenseVoice at its own addresses, its files being [bytes] (served by the stand-in) with their sizes and hashes. */
    private fun senseVoice(vararg bytes: ByteArray): EdgeAsrModelSpec = EdgeAsrModels.SENSE_VOICE.let { spec ->
        spec.copy(files = spec.files.zip(bytes) { f, b ->
            host.serve(path(f.url), b)
            // Files and byte arrays pair up in order, and zip keeps only as many files as arrays
            // passed. The hash is lower-case hex SHA-256 of the served bytes, so the download
            // check matches them.
            val hash = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
            f.copy(sizeBytes = b.size.toLong(), sha256 = hash)
        })
    }

    private fun edgeStatus(spec: EdgeAsrModelSpec) = edge.statuses.value[spec.id]

    @Test
    fun edgeDownloadResumesAfterADropAndIsRefusedWhenTheBytesDiffer() {
        // Two files: the model bytes and a short text file.
        val spec = senseVoice(model, "hello 0\n".toByteArray())
        val dir = File(app.filesDir, "edge-models/${spec.id}")
        host.dropNext = true
        edge.download(spec)
        await { edgeStatus(spec) as? EdgeAsrManager.Status.Error }
        val kept = File(dir, "model.int8.onnx.part").length()
        assertTrue("kept $kept", kept in 1 until model.size)

        edge.download(spec)
        await { edgeStatus(spec) as? EdgeAsrManager.Status.Ready }
        val resumed = server.received.last { it.path!!.endsWith("model.int8.onnx") }
        // The second download asks only for the bytes after what the .part file already holds.
        assertEquals("bytes=$kept-", resumed.getHeader("Range"))
        assertArrayEquals(model, File(dir, "model.int8.onnx").readBytes())

        edge.delete(spec)
        await { edgeStatus(spec).takeIf { it == EdgeAsrManager.Status.NotDownloaded } }
        // One byte changed with the same size, so only the SHA-256 check can catch it.
        host.serve(path(spec.files[0].url), model.copyOf().also { it[9] = (it[9] + 1).toByte() })
        edge.download(spec)
        assertEquals("文件校验失败：model.int8.onnx", await { edgeStatus(spec) as? EdgeAsrManager.Status.Error }.message)
        // After the failed check, neither the final file nor its .part is left behind.
        assertFalse(File(dir, "model.int8.onnx").exists() || File(dir, "model.int8.onnx.part").exists())
    }

    @Test
    @Config(shadows = [PcmSliceExtractor::class])
    fun edgeModelTranscribesASliceInThePipeline() {
        val spec = senseVoice(model, "hello 0\n".toByteArray())
        edge.download(spec)
        await { edgeStatus(spec) as? EdgeAsrManager.Status.Ready }
        // Selects the downloaded edge model as the recording's speech engine.
        app.settings.asrModelRef = ModelRef(EdgeAsrModels.PROVIDER_ID, spec.id)

        val slice = runBlocking { recordOneSlice() }
        assertEquals(SliceStatus.COMPLETED, slice.status)
        assertEquals("edge_sense-voice", slice.provider)
        assertTrue("heard: ${slice.rawText}", slice.rawText!!.contains("test"))
    }

    @Test
    @Config(shadows = [PcmSliceExtractor::class])
    fun gemmaLoadFailureIsReportedNotThrown() {
        // The size is set to the served bytes, so the Gemma download completes against them.
        val spec = GemmaModels.E2B.copy(sizeBytes = model.size.toLong())
        host.serve(path(spec.url), model)
        val gemma = app.gemmaManager
        gemma.download(spec)
        await { gemma.statuses.value[spec.id] as? GemmaManager.Status.Ready }

        // The test screen's audio test: the engine's native library cannot load here, and that is its error text.
        val wav = GemmaMedia.floatPcmToWav(EdgeAsrAudio.loadWavAsset(app, "edge_asr_sample.wav"), EdgeAsrAudio.SAMPLE_RATE)
        val result = mutableStateOf<GemmaManager.TestResult?>(null)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        // runAudioTest reports through these state holders. After it returns, error holds the load
        // failure, result stays null and busy is false.
        runBlocking { runAudioTest(gemma, spec, mutableStateOf("转写"), mutableStateOf(wav), result, error, busy) }
        assertTrue("${error.value}", error.value!!.startsWith("引擎加载失败"))
        assertNull(result.value)
        assertFalse(busy.value)
        assertNull(gemma.testing.value)

        // As the speech engine of a recording, the slice fails with that error instead of ending the app.
        app.settings.asrModelRef = ModelRef(GemmaModels.PROVIDER_ID, spec.id)
        val slice = runBlocking { recordOneSlice() }
        assertEquals(SliceStatus.FAILED, slice.status)
        assertTrue("${slice.error}", slice.error!!.contains("引擎加载失败"))
    }

    /** One slice of speech (raw 16 kHz PCM, as slices are under Robolectric) through the orchestrator. */
    private suspend fun recordOneSlice(): Slice {
        // The recording starts as RECORDED, and its one slice is stored under its id.
        val recording = Recording(status = RecordingStatus.RECORDED)
        app.db.recordingDao().insert(recording)
        val slice = Slice(recordingId = recording.id, sliceIndex = 0, filename = "${recording.id}_0.m4a")
        // The .m4a name is kept, but the file holds raw PCM, which is what the shadowed extractor
        // reads.
        app.fileManager.fileForSlice(slice.filename).apply { parentFile!!.mkdirs() }
            .writeBytes(javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes())
        app.db.sliceDao().insert(slice)
        app.orchestrator.onSliceReady(slice)
        // The slice is read back right after finalizeRecording returns, and the tests expect a
        // final status on it.
        app.orchestrator.finalizeRecording(recording)
        return app.db.sliceDao().getByRecordingId(recording.id).single()
    }
}
