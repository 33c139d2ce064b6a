package com.elvetec.easytype.data.service

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Media in the forms the on-device Gemma model takes: WAV audio, JPEG test picture, asset bytes. */
object GemmaMedia {

    /** Mono float samples (-1..1) as a 16-bit PCM WAV file. */
    fun floatPcmToWav(samples: FloatArray, sampleRate: Int): ByteArray {
        val dataBytes = samples.size * 2
        val buf = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN)
        buf.put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
        buf.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(sampleRate).putInt(sampleRate * 2).putShort(2).putShort(16)
        buf.put("data".toByteArray()).putInt(dataBytes)
        for (s in samples) buf.putShort((s.coerceIn(-1f, 1f) * 32767f).toInt().toShort())
        return buf.array()
    }

    /** A generated test picture: a red circle on white, as JPEG. */
    fun testImageJpeg(): ByteArray {
        val bmp = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        Canvas(bmp).apply {
            drawColor(Color.WHITE)
            drawCircle(128f, 128f, 90f, Paint().apply { color = Color.RED; isAntiAlias = true })
        }
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            .also { bmp.recycle() }
    }

    fun readAssetBytes(context: Context, name: String): ByteArray =
        context.assets.open(name).use { it.readBytes() }
}
