package com.elvetec.easytype.testing

import android.media.AudioRecord
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Test microphone: every AudioRecord reads [pcm] (16 kHz mono s16le) from its own position, then
 * silence-free end of stream (0 samples). [install] before recording, [clear] afterwards.
 */
object PcmMic {
    fun install(pcm: ByteArray) {
        val sources = HashMap<AudioRecord, ShadowAudioRecord.AudioRecordSource>()
        ShadowAudioRecord.setSourceProvider { rec -> sources.getOrPut(rec) { Source(pcm) } }
    }

    fun clear() = ShadowAudioRecord.clearSource()

    /** PCM of a WAV file (44-byte header skipped). */
    fun wav(file: File): ByteArray = file.readBytes().copyOfRange(44, file.length().toInt())

    /** [seconds] of a 440 Hz tone. */
    fun tone(seconds: Double): ByteArray {
        val n = (16_000 * seconds).toInt()
        val b = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until n) b.putShort((8000 * sin(2 * PI * 440 * i / 16_000)).toInt().toShort())
        return b.array()
    }

    private class Source(val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
        var pos = 0
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val n = minOf(sizeInShorts, (pcm.size - pos) / 2)
            val bb = ByteBuffer.wrap(pcm, pos, n * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until n) audioData[offsetInShorts + i] = bb.short
            pos += n * 2
            return n
        }
    }
}
