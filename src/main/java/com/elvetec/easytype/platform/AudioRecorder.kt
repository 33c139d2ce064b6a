package com.elvetec.easytype.platform

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingFileManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AudioRecorder(
    private val fileManager: RecordingFileManager,
    private val db: AppDatabase,
    private val logger: Logger
) {
    private var audioRecord: AudioRecord? = null
    private var recordingJob: Job? = null
    private var timerJob: Job? = null
    private val _elapsedTime = MutableStateFlow(0.0)
    val elapsedTime: StateFlow<Double> = _elapsedTime

    private var currentRecordingId: String = ""
    private var currentUserId: String = "local"
    private var currentSliceIndex = 0
    /**
     * The loop reads this on every iteration, so a change applies to the slice already in
     * progress.
     */
    var sliceDuration = 30 // seconds
    private var isPaused = false
    private var recordingStartTime = 0L
    private var sliceStartTime = 0L
    private var pausedDuration = 0L
    private var pauseStartTime = 0L

    private val sampleRate = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioEncoding = AudioFormat.ENCODING_PCM_16BIT
    private val aacBitRate = 64000

    // Optional hook receiving each PCM frame read from the mic
    var onPcmFrame: ((ShortArray, Int) -> Unit)? = null

    // Called once per recording session, before the first slice's DB row is inserted.
    var onBeforeFirstSlice: (suspend () -> Unit)? = null

    /** Called on [Dispatchers.IO] each time a slice is finalized and its file is ready. */
    var onSliceReady: ((Slice) -> Unit)? = null

    /**
     * This is written by start() on the caller's thread and cleared on the IO thread, hence
     * Volatile.
     */
    @Volatile private var pendingFirstSlicePrep: (suspend () -> Unit)? = null

    /** How long [stop] lets the record loop capture the tail before cancelling it. */
    companion object {
        private const val TAIL_GRACE_MS = 400L
        /** How long a flush waits for the encoder's last buffer after end of stream. */
        private const val FLUSH_TIMEOUT_MS = 500L
    }

    // Primed-next-recorder plumbing: prime() builds an AudioRecord ahead of time;
    // start() adopts it if present (else builds fresh). prime() is a no-op while
    // a recorder is live or already primed.
    @Volatile private var primedRecord: AudioRecord? = null

    /** Build and hold a ready-to-startRecording AudioRecord. No-op when one is
     *  already live or primed. */
    fun prime() {
        if (audioRecord != null || primedRecord != null) return
        try {
            val r = newAudioRecord()
            if (r.state == AudioRecord.STATE_INITIALIZED) {
                primedRecord = r
                logger.info("AudioRecorder", "primed next recorder")
            } else {
                r.release()
            }
        } catch (e: Exception) {
            logger.warn("AudioRecorder", "prime failed: ${e.message}")
        }
    }

    private fun newAudioRecord(): AudioRecord {
        val min = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioEncoding)
        // The buffer is twice the platform minimum. If the minimum query fails, the fallback is
        // 32000 bytes, which is one second of 16-bit mono audio at 16 kHz.
        val bufferSize = if (min > 0) min * 2 else sampleRate * 2
        return AudioRecord(
            MediaRecorder.AudioSource.MIC,
            sampleRate, channelConfig, audioEncoding, bufferSize
        )
    }

    fun start(
        recordingId: String,
        userId: String,
        scope: CoroutineScope,
        initialElapsedSeconds: Double = 0.0,
        startSliceIndex: Int = 1
    ): Boolean {
        currentRecordingId = recordingId
        currentUserId = userId
        currentSliceIndex = startSliceIndex
        pendingFirstSlicePrep = onBeforeFirstSlice
        isPaused = false
        _elapsedTime.value = initialElapsedSeconds

        pausedDuration = 0L

        // Offset start time by initialElapsedSeconds so the timer begins from where it left off
        recordingStartTime = System.currentTimeMillis() - (initialElapsedSeconds * 1000).toLong()

        // Adopt a primed recorder if one is present and initialized; otherwise build fresh.
        val adoptedPrimed = primedRecord
        // The primed recorder is cleared before use so it is never adopted twice. A
        // non-initialized one is released rather than started.
        primedRecord = null
        val record: AudioRecord = if (adoptedPrimed != null &&
            adoptedPrimed.state == AudioRecord.STATE_INITIALIZED) {
            adoptedPrimed
        } else {
            adoptedPrimed?.release()
            newAudioRecord()
        }

        // If startRecording throws, release the instance so it isn't leaked.
        try {
            record.startRecording()
        } catch (e: Exception) {
            logger.error("AudioRecorder", "start() failed: ${e.message}")
            try { record.release() } catch (_: Exception) {}
            return false
        }

        // audioRecord is set only after startRecording succeeds. A failed start therefore leaves
        // it null, and prime() stays usable.
        audioRecord = record

        startSliceRecording(scope)
        startTimer(scope)
        logger.info("AudioRecorder", "start() recordingId=$recordingId")
        return true
    }

    suspend fun stop(): Double {
        isPaused = false
        val total = _elapsedTime.value
        // Let the record loop capture the mic's tail before it is cancelled.
        // Skipped on cancel.
        if (!isCancelling) recordingJob?.takeIf { it.isActive }?.let { delay(TAIL_GRACE_MS) }
        timerJob?.cancel()
        // A slice rollover may have replaced the job while it was being cancelled, so keep
        // cancelling until no newer job is left.
        var job = recordingJob
        while (job != null) {
            job.cancel()
            job.join()
            job = recordingJob.takeIf { it !== job }
        }
        recordingJob = null
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null
        // This is reset only after join(), so the cancelled job's finally block has already read
        // it as true and discarded its slice.
        isCancelling = false
        // Warm up a recorder for the next session.
        prime()
        logger.info("AudioRecorder", "stop() total=${"%.1f".format(total)}s")
        return total
    }

    // Read by `stop()` and by startSliceRecording's loop to know whether the
    // user has called `cancel()`. Volatile so the IO thread sees the flip.
    @Volatile private var isCancelling: Boolean = false

    /**
     * Stop the recording without sealing the in-flight slice.
     * Returns the elapsed time at stop.
     */
    suspend fun cancel(): Double {
        isCancelling = true
        return stop()
    }

    fun pause() {
        isPaused = true
        pauseStartTime = System.currentTimeMillis()
        // Cancelling the job makes its finally block seal the current slice. resume() then opens a
        // new slice with the next index.
        recordingJob?.cancel()
        recordingJob = null
        logger.info("AudioRecorder", "pause() — slice $currentSliceIndex sealed")
    }

    fun resume(scope: CoroutineScope) {
        if (!isPaused) return
        // Paused time accumulates across pauses so the timer can leave it out. For example, two 3
        // s pauses give pausedDuration = 6000.
        pausedDuration += (System.currentTimeMillis() - pauseStartTime)
        isPaused = false
        currentSliceIndex++
        startSliceRecording(scope)
        logger.info("AudioRecorder", "resume() — new slice $currentSliceIndex")
    }

    private fun startTimer(scope: CoroutineScope) {
        timerJob?.cancel()
        timerJob = scope.launch {
            while (isActive) {
                if (!isPaused) {
                    val now = System.currentTimeMillis()
                    // Elapsed time is wall time minus paused time, so it stays frozen while
                    // paused.
                    _elapsedTime.value = (now - recordingStartTime - pausedDuration) / 1000.0
                }
                delay(100)
            }
        }
    }

    private fun startSliceRecording(scope: CoroutineScope) {
        recordingJob?.cancel()
        sliceStartTime = System.currentTimeMillis()

        // Blocking mic reads, codec calls and DB writes run on the IO dispatcher.
        recordingJob = scope.launch(Dispatchers.IO) {
            // The filename and slice row use currentSliceIndex as it is when this job starts,
            // before any handoff increments it.
            val filename = fileManager.generateSliceFilename(currentRecordingId, currentSliceIndex)
            val file = fileManager.fileForSlice(filename)

            val slice = Slice(
                userId = currentUserId,
                recordingId = currentRecordingId,
                sliceIndex = currentSliceIndex,
                filename = filename,
                status = SliceStatus.PENDING
            )

            // First slice only: run the caller-supplied hook before inserting the slice row.
            pendingFirstSlicePrep?.let { prep ->
                pendingFirstSlicePrep = null
                prep()
            }
            // The row is inserted as PENDING before encoding starts, and the same slice is later
            // updated with its duration.
            db.sliceDao().insert(slice)

            // Setup Encoder
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1)
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            format.setInteger(MediaFormat.KEY_BIT_RATE, aacBitRate)

            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            val muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var muxerTrackIndex = -1
            var isMuxerStarted = false

            val bufferSize = 1024 // Use a mono buffer size
            val pcmBuffer = ShortArray(bufferSize)
            val bufferInfo = MediaCodec.BufferInfo()

            // For PCM to AAC conversion: One AAC frame requires 1024 PCM samples (for 16-bit mono).
            val samplesPerFrame = 1024
            val inputBuffer = ByteBuffer.allocate(samplesPerFrame * 2) // 16-bit = 2 bytes per sample
            // Each 16-bit sample is written as two bytes, low byte first.
            inputBuffer.order(ByteOrder.LITTLE_ENDIAN)
            var presentationTimeUs = 0L

            // Set once this job has sealed its slice and handed off to the next one;
            // the cleanup below then skips sealing.
            var handedOff = false

            try {
                while (isActive) {
                    if (isPaused) {
                        delay(100)
                        continue
                    }

                    // stop() clears audioRecord, which ends the loop here if the job is still
                    // running.
                    val record = audioRecord ?: break
                    val read = record.read(pcmBuffer, 0, pcmBuffer.size)
                    if (read > 0) {
                        // Stream raw PCM frames to the optional listener.
                        onPcmFrame?.invoke(pcmBuffer, read)
                        // Push PCM data to codec
                        var samplesProcessed = 0
                        while (samplesProcessed < read) {
                            val inIndex = codec.dequeueInputBuffer(10000)
                            if (inIndex >= 0) {
                                val codecInputBuffer = codec.getInputBuffer(inIndex) ?: break
                                codecInputBuffer.clear()

                                // The codec buffer size is in bytes and each sample takes 2 bytes.
                                // For example, a 4096-byte buffer holds up to 2048 samples, so a
                                // full 1024-sample read fits in one buffer.
                                val samplesToProcess = minOf(read - samplesProcessed, codecInputBuffer.capacity() / 2)
                                inputBuffer.clear()
                                for (i in 0 until samplesToProcess) {
                                    inputBuffer.putShort(pcmBuffer[samplesProcessed + i])
                                }
                                // After flip(), limit() is the number of bytes written, and that
                                // value is passed as the size to queueInputBuffer.
                                inputBuffer.flip()
                                codecInputBuffer.put(inputBuffer)

                                codec.queueInputBuffer(
                                    inIndex, 0, inputBuffer.limit(),
                                    presentationTimeUs, 0
                                )
                                // Estimate PTS based on processed samples
                                presentationTimeUs += (samplesToProcess.toLong() * 1_000_000 / sampleRate)
                                samplesProcessed += samplesToProcess
                            } else {
                                break // Codec busy; skip the rest of this read
                            }
                        }

                        // Drain encoded packets without blocking the capture loop.
                        val (trackIndex, muxerStarted) =
                            drainEncoder(codec, muxer, bufferInfo, muxerTrackIndex, isMuxerStarted)
                        muxerTrackIndex = trackIndex
                        isMuxerStarted = muxerStarted
                    }

                    // Check for slice completion
                    val now = System.currentTimeMillis()
                    val duration = (now - sliceStartTime) / 1000.0
                    // This check runs only after a read returns, so a slice can run slightly past
                    // sliceDuration. The measured duration is what gets stored.
                    if (duration >= sliceDuration) {
                        // Signal End of Stream to encoder to flush
                        isMuxerStarted = flushEncoder(codec, muxer, bufferInfo, muxerTrackIndex, isMuxerStarted).second

                        codec.stop()
                        codec.release()
                        // MediaMuxer.stop() throws if the muxer was never started, for example
                        // when the codec produced no output format before the slice ended.
                        if (isMuxerStarted) {
                            muxer.stop()
                        }
                        muxer.release()

                        val sealed = slice.copy(duration = duration, updatedAt = System.currentTimeMillis())
                        db.sliceDao().update(sealed)
                        onSliceReady?.invoke(sealed)
                        // Tells the finally block that this slice is already sealed and reported,
                        // so it is not updated or handed off twice.
                        handedOff = true
                        logger.info("AudioRecorder", "slice ${slice.sliceIndex} done (${"%.1f".format(duration)}s, ${file.length()} bytes)")

                        // Continue with the next slice
                        currentSliceIndex++
                        sliceStartTime = System.currentTimeMillis()
                        startSliceRecording(scope)
                        return@launch
                    }
                }
            } finally {
                // Flush and release the encoder whenever the loop ends, unless the rollover above
                // already flushed and released it.
                if (!handedOff) try {
                    isMuxerStarted = flushEncoder(codec, muxer, bufferInfo, muxerTrackIndex, isMuxerStarted).second
                    codec.stop()
                    codec.release()
                    if (isMuxerStarted) {
                        muxer.stop()
                    }
                    muxer.release()
                } catch (e: Exception) {
                    logger.warn("AudioRecorder", "encoder cleanup error: ${e.message}")
                }

                // Runs when pause() or stop() cancels the job mid-slice. NonCancellable lets the
                // DB update and the onSliceReady callback finish inside an already-cancelled
                // coroutine.
                if (!handedOff && !isCancelling) {
                    // Seal the partial slice even though this job is being cancelled.
                    withContext(NonCancellable) {
                        val finalDuration = (System.currentTimeMillis() - sliceStartTime) / 1000.0
                        val sealed = slice.copy(duration = finalDuration, updatedAt = System.currentTimeMillis())
                        db.sliceDao().update(sealed)
                        onSliceReady?.invoke(sealed)
                        logger.info("AudioRecorder", "slice ${slice.sliceIndex} sealed (${"%.1f".format(finalDuration)}s, ${file.length()} bytes)")
                    }
                } else if (!handedOff && isCancelling) {
                    logger.info("AudioRecorder", "slice ${slice.sliceIndex} discarded (cancelled)")
                }
            }
        }
    }

    private fun drainEncoder(
        codec: MediaCodec,
        muxer: MediaMuxer,
        bufferInfo: MediaCodec.BufferInfo,
        trackIdx: Int,
        started: Boolean
    ): Pair<Int, Boolean> {
        var muxerTrackIndex = trackIdx
        var isMuxerStarted = started
        while (true) {
            val outIndex = codec.dequeueOutputBuffer(bufferInfo, 0)
            // The muxer can only take a track once the codec reports its output format, so the
            // muxer is started here.
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                muxerTrackIndex = muxer.addTrack(codec.outputFormat)
                muxer.start()
                isMuxerStarted = true
                continue
            }
            if (outIndex >= 0) {
                val outBuffer = codec.getOutputBuffer(outIndex) ?: break
                // Codec-config data reaches the muxer through the output format, not as samples.
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                    bufferInfo.size = 0
                }
                // Encoded samples that arrive before the muxer has started are released without
                // being written.
                if (bufferInfo.size > 0 && isMuxerStarted) {
                    outBuffer.position(bufferInfo.offset)
                    outBuffer.limit(bufferInfo.offset + bufferInfo.size)
                    muxer.writeSampleData(muxerTrackIndex, outBuffer, bufferInfo)
                }
                codec.releaseOutputBuffer(outIndex, false)
                if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                continue
            }
            // A negative result that is not a format change means no output is ready yet. With a 0
            // timeout, the drain returns instead of blocking.
            break
        }
        return muxerTrackIndex to isMuxerStarted
    }

    private fun flushEncoder(
        codec: MediaCodec,
        muxer: MediaMuxer,
        bufferInfo: MediaCodec.BufferInfo,
        trackIdx: Int,
        started: Boolean
    ): Pair<Int, Boolean> {
        // End of stream is signalled with an empty input buffer. If no buffer frees up within 10
        // ms, the drain below runs without that flag.
        val inIndex = codec.dequeueInputBuffer(10000)
        if (inIndex >= 0) {
            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        // Once end of stream is queued, the drain repeats until the codec returns its last
        // buffer; otherwise it stops as soon as no output is ready.
        // The repeat is bounded, so a codec that never returns end of stream cannot hang stop().
        var state = drainEncoder(codec, muxer, bufferInfo, trackIdx, started)
        val deadline = System.currentTimeMillis() + FLUSH_TIMEOUT_MS
        while (inIndex >= 0 && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0 &&
            System.currentTimeMillis() < deadline) {
            state = drainEncoder(codec, muxer, bufferInfo, state.first, state.second)
        }
        return state
    }
}
