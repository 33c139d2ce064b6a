/*
 * Turns each finished recognizer sentence into a SentenceMark in the shared pool. The mark records
 * the current PCM buffer length and the sentence's speech span as byte offsets. Both branches add
 * the mark. Only when postprocessing is enabled does maybeSegment then run, which may cut a
 * segment from the pool.
 */
package com.elvetec.easytype.ui

import androidx.compose.runtime.MutableState
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.core.engine.SentenceMark
import com.elvetec.easytype.core.realtime.RtSeg
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope

fun handleFinalSentence(
    beginMs: Int,
    bytesPerSec: Int,
    endMs: Int,
    text: String,
    whitePool: MutableList<SentenceMark>,
    partial: MutableState<String>,
    pcm: ByteArrayOutputStream,
    segStartByte: MutableState<Int>,
    postprocessing: MutableState<Boolean>,
    minDurationSec: MutableState<Int>,
    minChars: MutableState<Int>,
    gapBytes: Int,
    segId: MutableState<Int>,
    segments: MutableList<RtSeg>,
    batchPolicy: MutableState<String>,
    trimSilence: MutableState<Boolean>,
    padBytes: Int,
    app: EasyTypeApp,
    ui: CoroutineScope,
    sampleRate: Int,
    maxDurationSec: MutableState<Int>
) = run {
    setPartial(partial, "")
    // The end position is the number of bytes captured so far; if reading the size fails, it falls
    // back to the current segment start.
    val curByte = runCatching { pcm.size() }.getOrElse { segStartByte.value }
    // Convert ms to byte offsets, rounded down to an even byte (-1 when unknown)
    val bStart = if (beginMs >= 0) (beginMs.toLong() * bytesPerSec / 1000).toInt() and -2 else -1
    // With bytesPerSec 88200, endMs 5 gives 441, which the mask lowers to 440.
    val bEnd = if (endMs >= 0) (endMs.toLong() * bytesPerSec / 1000).toInt() and -2 else -1
    val item = SentenceMark(text = text, endByte = curByte, speechStartByte = bStart, speechEndByte = bEnd)
    if (postprocEnabled(postprocessing)) {
        whitePool.add(item)
        maybeSegment(
            whitePool, segStartByte, bytesPerSec, postprocessing,
            pcm, minDurationSec, minChars, gapBytes, segId, segments,
            batchPolicy, trimSilence, padBytes, app, ui, sampleRate, maxDurationSec
        )
    } else {
        whitePool.add(item)
    }
}
