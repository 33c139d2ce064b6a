/*
 * Converts recorded audio into a DashScopeAudioPayload for DashScope speech requests. M4A bytes
 * are wrapped as they are. Mono 16-bit PCM is run through a MediaCodec AAC-LC encoder, and each
 * output frame gets its own 7-byte ADTS header from adtsHeader. Both paths record the source size,
 * the size that is sent and the elapsed milliseconds. Each call creates and releases its own
 * encoder, so calls share no state.
 */
package com.elvetec.easytype.data.service

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

import java.io.ByteArrayOutputStream
import kotlin.math.min

/**
 * DashScope 语音专用的音频编码器：**PCM -> AAC frame -> ADTS**。
 *
 * - 仅抽取 AAC frame，在 Kotlin 里拼 7 字节 ADTS header（MP4 box 不进 payload）。
 *
 * @see MediaCodec
 */
object DashScopeAudioTransport {

    // 48 kbps 约 6 KB/s
    private const val AAC_BIT_RATE = 48_000
    /**
     * Each dequeue call waits at most 10 ms. An idle loop pass can block twice, once for input and
     * once for output.
     */
    private const val DEQUEUE_TIMEOUT_US = 10_000L
    // 连续无进展的 dequeue 次数上限，超过视为编码器无响应
    private const val MAX_IDLE_DEQUEUES = 1_000

    /** AAC ADTS 采样率索引表；未命中则拒发，避免写坏 header */
    private val ADTS_SAMPLE_RATES = intArrayOf(
        96_000, 88_200, 64_000, 48_000, 44_100, 32_000, 24_000, 22_050, 16_000,
        12_000, 11_025, 8_000, 7_350,
    )

    /** m4a 直接作为 payload，浅封装（不落盘、不编码，仅计可观测字段） */
    fun fromM4a(source: ByteArray): DashScopeAudioPayload {
        // No work happens between the two timestamps, so preprocessMs here is close to zero.
        val t0 = System.nanoTime()
        return DashScopeAudioPayload(
            bytes = source,
            mimeType = "audio/mp4",
            format = "m4a",
            sourceBytes = source.size,
            wireAudioBytes = source.size,
            preprocessMs = elapsedMs(t0),
        )
    }

    /**
     * 单声道 PCM s16le -> AAC-LC + ADTS。
     * [sampleRate] 须在 ADTS 采样率表内（如 16000/44100/48000）；单声道为固定假设。
     */
    fun fromPcm16Mono(source: ByteArray, sampleRate: Int): DashScopeAudioPayload {
        // The rate is checked before any codec is created, so adtsHeader cannot fail on the rate
        // halfway through encoding.
        require(sampleRate in ADTS_SAMPLE_RATES) {
            "AAC/ADTS 不支持采样率 $sampleRate"
        }
        // Fewer than two bytes cannot hold one 16-bit sample.
        require(source.size >= 2) { "PCM 音频为空" }
        val t0 = System.nanoTime()
        val adts = encodePcm16Mono(source, sampleRate)
        return DashScopeAudioPayload(
            bytes = adts,
            mimeType = "audio/aac",
            format = "aac/adts",
            sourceBytes = source.size,
            wireAudioBytes = adts.size,
            preprocessMs = elapsedMs(t0),
        )
    }

    // ---- 内部编码（仅暴露封装好的 AAC+ADTS 帧） -------------------------------------

    /** PCM 小端 s16le，MONO [sampleRate] -> ADTS 流（逐 AAC frame 封装，非 MP4） */
    private fun encodePcm16Mono(source: ByteArray, sampleRate: Int): ByteArray {
        val format = MediaFormat.createAudioFormat(
            MediaFormat.MIMETYPE_AUDIO_AAC,
            sampleRate,
            1,
        ).apply {
            setInteger(
                MediaFormat.KEY_AAC_PROFILE,
                MediaCodecInfo.CodecProfileLevel.AACObjectLC,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, AAC_BIT_RATE)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16_384)
        }
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        // The initial capacity is a size guess. At 16 kHz, mono PCM is 32 KB/s and 48 kbps AAC is
        // about 6 KB/s, so output is roughly a fifth of the input.
        val out = ByteArrayOutputStream((source.size / 5).coerceAtLeast(1024))
        val info = MediaCodec.BufferInfo()
        var sourcePos = 0
        var sawInputEos = false
        var sawOutputEos = false
        var idleDequeues = 0
        var failure: Throwable? = null

        // Any exception, including the idle-timeout error, is stored in failure so that the codec
        // is still stopped and released before the exception is rethrown.
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            while (!sawOutputEos) {
                var progressed = false
                if (!sawInputEos) {
                    val inIx = codec.dequeueInputBuffer(DEQUEUE_TIMEOUT_US)
                    if (inIx >= 0) {
                        progressed = true
                        val buf = codec.getInputBuffer(inIx) ?: error("Required value was null.")
                        buf.clear()
                        val remaining = source.size - sourcePos
                        // Rounds the remaining byte count down to an even number so that a sample
                        // is never split. A single trailing odd byte gives 0, which ends the
                        // input.
                        val fill = remaining and 1.inv()
                        if (fill == 0) {
                            // The timestamp is in microseconds and is derived from the sample
                            // index. At 16000 Hz, sourcePos 32000 is sample 16000, which gives
                            // 1,000,000 µs.
                            codec.queueInputBuffer(
                                inIx, 0, 0,
                                sourcePos / 2L * 1_000_000L / sampleRate,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            sawInputEos = true
                        } else {
                            // The buffer may be smaller than the data left to send, so the copy is
                            // capped by its capacity and kept even. The rest is sent in later
                            // passes.
                            val copy = min(buf.remaining(), fill) and 1.inv()
                            buf.put(source, sourcePos, copy)
                            codec.queueInputBuffer(
                                inIx, 0, copy,
                                sourcePos / 2L * 1_000_000L / sampleRate,
                                0,
                            )
                            sourcePos += copy
                        }
                    }
                }
                when (val outIx = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US)) {
                    // A format change counts as progress so that the idle counter does not trip
                    // while the encoder is setting up.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> progressed = true
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    else -> if (outIx >= 0) {
                        progressed = true
                        val flags = info.flags
                        val isCodecConfig =
                            flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        // The codec-config buffer is left out because each ADTS header already
                        // carries the profile, sample-rate index and channel count.
                        if (info.size > 0 && !isCodecConfig) {
                            val outBuf = codec.getOutputBuffer(outIx) ?: error("Required value was null.")
                            outBuf.position(info.offset)
                            outBuf.limit(info.offset + info.size)
                            val rawLen = info.size
                            val raw = ByteArray(rawLen)
                            outBuf.get(raw)
                            out.write(adtsHeader(rawLen, sampleRate, channels = 1))
                            out.write(raw)
                        }
                        // The end-of-stream flag can arrive on a buffer that also carries data.
                        // That data is written above before the loop ends.
                        if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            sawOutputEos = true
                        }
                        codec.releaseOutputBuffer(outIx, false)
                    }
                }
                if (progressed) {
                    idleDequeues = 0
                } else {
                    idleDequeues++
                    if (idleDequeues >= MAX_IDLE_DEQUEUES) error("AAC 编码器无响应")
                }
            }
        } catch (t: Throwable) {
            failure = t
        }

        // stop is wrapped because configure or start may have failed first. release is still
        // always reached.
        runCatching { codec.stop() } // 异常路径下可能未 start
        codec.release()
        if (failure != null) throw failure
        val result = out.toByteArray()
        // A stream that ends with no audio frames is treated as an error rather than returning an
        // empty payload.
        if (result.isEmpty()) error("AAC 编码结果为空")
        return result
    }

    /** AAC-LC 的 7 字节 ADTS 头（单 raw block） */
    internal fun adtsHeader(
        payloadBytes: Int,
        sampleRate: Int,
        channels: Int,
    ): ByteArray {
        require(payloadBytes > 0) { "AAC frame 不能为空" }
        require(channels in 1..7) { "ADTS 不支持声道数 $channels" }
        // The index is the position of the rate in ADTS_SAMPLE_RATES. For example, 16000 gives
        // index 8.
        val srIndex = ADTS_SAMPLE_RATES.indexOf(sampleRate)
        require(srIndex >= 0) { "ADTS 不支持采样率 $sampleRate" }
        val frameLen = payloadBytes + 7
        // The ADTS frame length field is 13 bits, and the value includes the 7 header bytes.
        require(frameLen <= 0x1FFF) { "AAC frame 过大: $payloadBytes" }
        // syncword=FFF  MPEG-4  layer=0  no CRC(=1 no protection)
        val b0 = 0xFF
        val b1 = 0xF1
        // profile=01(AAC-LC, objectType 2) ; sampling_freq_index
        val prof = 0x40
        // The rate index sits in bits 5 to 2 of byte 2, below the two profile bits. For index 8
        // this gives 0x20, so b2 = 0x40 | 0x20 = 0x60 for mono.
        val scIdx = (srIndex shl 2) and 0x3C
        val chHigh = (channels shr 2) and 0x01
        val b2 = prof or scIdx or chHigh
        val chLow = (channels and 0x03) shl 6
        // The 13-bit frame length is split across bytes 3, 4 and 5. For a 300-byte payload,
        // frameLen is 307. Mono gives b3 = 0x40, b4 = 307 >> 3 = 38 (0x26), and b5 = (3 << 5) |
        // 0x1F = 0x7F.
        val b3 = chLow or (frameLen shr 11)
        val b4 = (frameLen shr 3) and 0xFF
        // The 0x1F bits in b5 and the 0xFC in b6 form the all-ones buffer-fullness value. The low
        // two bits of b6 record one raw data block.
        val b5 = ((frameLen and 0x07) shl 5) or 0x1F
        val b6 = 0xFC
        return byteArrayOf(
            b0.toByte(), b1.toByte(), b2.toByte(), b3.toByte(),
            b4.toByte(), b5.toByte(), b6.toByte(),
        )
    }

    /**
     * The result is clamped at zero so that a negative difference never gives a negative duration.
     */
    private fun elapsedMs(startedNanos: Long): Long {
        return ((System.nanoTime() - startedNanos) / 1_000_000L).coerceAtLeast(0)
    }
}
