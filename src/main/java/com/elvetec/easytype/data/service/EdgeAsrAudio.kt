/*
 * Gathers audio helpers for on-device speech recognition. decodeM4aToMonoFloat and loadWavAsset
 * turn compressed or WAV audio into mono floats scaled by 1/32768. PcmRecorder captures 16 kHz
 * microphone PCM on a background thread and converts it the same way. The decoder reports the
 * sample rate it actually produced, while WAV and recorder output carry no rate of their own.
 */
package com.elvetec.easytype.data.service

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaRecorder

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.text.Charsets

/**
 * 端侧 ASR 共用音频工具：m4a 解码、WAV 资产解析与 PCM16 录音。
 */
object EdgeAsrAudio {

    /**
     * This rate is used for recording and as the fallback rate when decoding fails.
     */
    const val SAMPLE_RATE = 16000

    /** m4a → 单声道 float[-1,1]，返回样本与其**真实采样率**（以解码器输出格式为准） */
    data class Decoded(val samples: FloatArray, val sampleRate: Int)

    /**
     * 解码 m4a 为单声道 float [-1,1]（复用 Media 框架）。声道数与采样率以解码器输出格式为准，按声道取均值。
     * 失败兜底返回 16 k 空样本。
     */
    fun decodeM4aToMonoFloat(m4aData: ByteArray): Decoded {
        /**
         * MediaExtractor is given a file path, so the bytes are first written to a temporary file.
         * The finally block deletes that file on every exit, including the early return.
         */
        val temp = java.io.File.createTempFile("edge_asr_", ".m4a")
        var extractor: MediaExtractor? = null
        var codec: MediaCodec? = null
        return try {
            temp.writeBytes(m4aData)
            extractor = MediaExtractor()
            extractor.setDataSource(temp.absolutePath)
            val trackCount = extractor.trackCount
            var audioTrack = -1
            var format: android.media.MediaFormat? = null
            for (i in 0 until trackCount) {
                val f = extractor.getTrackFormat(i)
                // Only the first track whose MIME type starts with "audio/" is decoded. Any other
                // tracks are ignored.
                if (f.getString(android.media.MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                    audioTrack = i
                    format = f
                    break
                }
            }
            if (audioTrack < 0 || format == null) {
                return Decoded(FloatArray(0), SAMPLE_RATE)
            }
            extractor.selectTrack(audioTrack)
            // These values come from the container. They are replaced if the decoder reports a
            // different output format.
            var sampleRate = format.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
            var channels = format.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
            codec = MediaCodec.createDecoderByType(format.getString(android.media.MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            val out = ByteArrayOutputStream(65536)
            val info = MediaCodec.BufferInfo()
            var sawInputEos = false
            var sawOutputEos = false
            var bufArr = ByteArray(8192)
            while (!sawOutputEos) {
                if (!sawInputEos) {
                    val inIndex = codec.dequeueInputBuffer(10_000)
                    if (inIndex >= 0) {
                        val inputBuf = codec.getInputBuffer(inIndex)!!
                        val sampleSize = extractor.readSampleData(inputBuf, 0)
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEos = true
                        } else {
                            codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, 10_000)
                if (outIndex >= 0) {
                    if (info.size > 0) {
                        val outBuf = codec.getOutputBuffer(outIndex)!!
                        outBuf.position(info.offset)
                        // The copy buffer grows when an output chunk is larger than it. It is
                        // never shrunk.
                        if (bufArr.size < info.size) bufArr = ByteArray(info.size)
                        outBuf.get(bufArr, 0, info.size)
                        out.write(bufArr, 0, info.size)
                    }
                    codec.releaseOutputBuffer(outIndex, false)
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEos = true
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's output rate and channel count can differ from the track
                    // format, and the down-mix below uses whatever values were last seen here.
                    val outFormat = codec.outputFormat
                    sampleRate = outFormat.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE)
                    channels = outFormat.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                }
            }
            codec.stop()

            // The decoder output is read as interleaved 16-bit little-endian PCM. Integer division
            // drops any incomplete final frame.
            val bytes = out.toByteArray()
            val shortBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val pcmCount = bytes.size / 2
            val monoFrames = pcmCount / channels
            val mono = FloatArray(monoFrames)
            for (i in 0 until monoFrames) {
                var sum = 0
                for (ch in 0 until channels) sum += shortBuffer.short
                // Channels are averaged. For example, a stereo frame of 1000 and 3000 gives 2000 /
                // 32768, which is about 0.061.
                mono[i] = sum.toFloat() / channels / 32768f
            }
            Decoded(mono, sampleRate)
        } catch (_: Exception) {
            Decoded(FloatArray(0), SAMPLE_RATE)
        } finally {
            codec?.release()
            extractor?.release()
            temp.delete()
        }
    }

    /**
     * 解析 WAV 资产为单声道 float [-1,1]。
     * 假定 PCM16 小端 mono：查找 data chunk 后按 16-bit 小端解码。
     */
    fun loadWavAsset(context: android.content.Context, assetName: String): FloatArray {
        val bytes = context.assets.open(assetName).use { it.readBytes() }
        // Skips the 12-byte RIFF header (RIFF id, size and WAVE tag) and walks the chunks from the
        // first chunk id onward.
        var cursor = 12
        var dataOffset = -1
        var dataSize = 0
        while (cursor + 8 <= bytes.size) {
            val chunkId = String(bytes, cursor, 4, Charsets.US_ASCII)
            val chunkSize = java.nio.ByteBuffer.wrap(bytes, cursor + 4, 4)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt()
            if (chunkId == "data") {
                dataOffset = cursor + 8
                dataSize = chunkSize
                break
            }
            // Odd-sized chunks are followed by one pad byte. For example, a 16-byte "fmt " chunk
            // at offset 12 moves the cursor to 36, so a data chunk there starts its samples at 44.
            cursor += 8 + chunkSize + (chunkSize and 1)
        }
        require(dataOffset >= 0) { "WAV 缺少 data chunk" }
        // The end is clamped to the file size so that a declared data size larger than the asset
        // does not read past the array.
        val end = minOf(dataOffset + dataSize, bytes.size)
        val sampleCount = (end - dataOffset) / 2
        val pcm = FloatArray(sampleCount)
        val bb = java.nio.ByteBuffer.wrap(bytes, dataOffset, end - dataOffset)
            .order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // The fmt chunk is never read, so stereo or non-16-bit data would be misread as mono
        // 16-bit samples.
        for (i in 0 until sampleCount) pcm[i] = bb.short / 32768f
        return pcm
    }

    /** 非阻塞 PCM16 录音（按住说话）；stop 后返回累积的 16 k 单声道 float 样本。 */
    class PcmRecorder {
        /**
         * The worker thread writes to buffer. stop reads it only after joining the thread.
         */
        private var thread: Thread? = null
        @Volatile
        private var recording = false
        private val buffer = ByteArrayOutputStream()

        @Suppress("MissingPermission")
        fun start() {
            // A second start while recording is ignored. buffer is cleared only here, so each
            // recording begins empty.
            if (recording) return
            buffer.reset()
            val minBuffer = maxOf(
                AudioRecord.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                ),
                SAMPLE_RATE * 2,
            )
            val record = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuffer,
            )
            // The flag is set before the thread starts so that its loop does not exit at once.
            recording = true
            thread = Thread {
                val readBuf = ByteArray(minBuffer)
                try {
                    record.startRecording()
                    while (recording) {
                        val n = record.read(readBuf, 0, readBuf.size)
                        if (n > 0) buffer.write(readBuf, 0, n)
                    }
                } catch (_: IllegalStateException) {
                    // An uninitialized recorder yields no samples.
                } finally {
                    // stop is called only if recording actually began, because stop throws on a
                    // recorder that never started. release always runs.
                    if (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) record.stop()
                    record.release()
                }
            }.also { it.start() }
        }

        fun stop(): FloatArray {
            recording = false
            // Waits at most 2 seconds for the thread to stop after the flag is cleared.
            thread?.join(2000)
            thread = null
            // buffer is not cleared here, so calling stop again without start returns the same
            // samples.
            val bytes = buffer.toByteArray()
            val shorts = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            val count = bytes.size / 2
            val floats = FloatArray(count)
            for (i in 0 until count) {
                floats[i] = shorts.short / 32768f
            }
            return floats
        }
    }
}
