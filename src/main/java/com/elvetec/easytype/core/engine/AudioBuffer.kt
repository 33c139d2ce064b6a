package com.elvetec.easytype.core.engine

/** Appendable audio byte store that can read back selected byte ranges. */
interface AudioBuffer {
    fun append(bytes: ByteArray, len: Int)
    fun size(): Int
    /**
     * Each span is a byte range into this buffer, as defined by [ByteSpan].
     */
    fun readSlices(spans: List<ByteSpan>, gapBytes: Int): ByteArray
}
