/*
 * Keeps appended PCM bytes in one growable in-memory array and returns chosen byte ranges joined
 * into a new array, with optional zero-filled gaps between them. Every public method is
 * synchronized on the instance, so appends, reads and resets never interleave.
 */
package com.elvetec.easytype.core.realtime

import com.elvetec.easytype.core.engine.AudioBuffer
import com.elvetec.easytype.core.engine.ByteSpan

/**
 * ============================================================================
 * [功能概述] 基于 ByteArray 的 AudioBuffer 实现
 * ============================================================================
 *
 * - 内存 PCM 存储
 * - 支持片段裁剪与拼接
 *
 * ============================================================================
 */
class ByteArrayAudioBuffer : AudioBuffer {

    /**
     * Only the first pcmSize bytes are valid data.
     */
    private var pcm: ByteArray = ByteArray(INITIAL_CAPACITY)
    private var pcmSize: Int = 0

    @Synchronized
    override fun append(bytes: ByteArray, len: Int) {
        require(len in 0..bytes.size) { "无效 PCM 长度: $len/${bytes.size}" }
        // Grows the array before copying, so copyInto stays within bounds.
        ensureCapacity(pcmSize + len)
        bytes.copyInto(pcm, pcmSize, 0, len)
        pcmSize += len
    }

    @Synchronized
    override fun size(): Int = pcmSize

    @Synchronized
    override fun readSlices(spans: List<ByteSpan>, gapBytes: Int): ByteArray {
        require(gapBytes >= 0) { "gapBytes 不能为负数" }
        // Clamps each span to 0..pcmSize and keeps end at or above start, then drops empty spans.
        // For example, a span of 100..50 becomes 100..100 and is skipped.
        val validSpans = spans.mapNotNull { span ->
            val start = span.start.coerceIn(0, pcmSize)
            val end = span.end.coerceIn(start, pcmSize)
            if (end > start) start to end else null
        }
        if (validSpans.isEmpty()) return ByteArray(0)

        val baseTotal = validSpans.sumOf { (it.second - it.first).toLong() }
        // Gaps go only between spans. Three spans with gapBytes 10 add 20 bytes.
        val total = baseTotal + gapBytes.toLong() * (validSpans.size - 1)
        require(total <= Int.MAX_VALUE.toLong()) { "PCM 切片结果过大: $total" }

        val out = ByteArray(total.toInt())
        var offset = 0
        validSpans.forEachIndexed { index, (start, end) ->
            if (index > 0 && gapBytes > 0) {
                // The gap stays zero because the new array starts zero-filled.
                offset += gapBytes // 间隔留空
            }
            val len = end - start
            pcm.copyInto(out, offset, start, end)
            offset += len
        }
        return out
    }

    @Synchronized
    fun reset() {
        pcmSize = 0
        // Keeps arrays up to RETAIN_CAPACITY for reuse and replaces larger ones so their memory
        // can be released.
        if (pcm.size > RETAIN_CAPACITY) {
            pcm = ByteArray(INITIAL_CAPACITY)
        }
    }

    private fun ensureCapacity(required: Int) {
        if (required <= pcm.size) return
        var newCapacity = pcm.size
        while (newCapacity < required) {
            // Capacity doubles, capped at Int.MAX_VALUE. For example, 64KB needing 200KB grows to
            // 128KB, then to 256KB.
            val next = (newCapacity.toLong() * 2L).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            check(next > pcm.size) { "PCM 缓冲过大: $required" }
            newCapacity = next
        }
        pcm = pcm.copyOf(newCapacity)
    }

    private companion object {
        private const val INITIAL_CAPACITY = 64 * 1024                    // 64KB
        private const val RETAIN_CAPACITY = 2 * 1024 * 1024              // 2MB
    }
}
