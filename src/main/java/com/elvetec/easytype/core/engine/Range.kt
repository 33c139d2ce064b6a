/*
 * Holds one byte span [startByte, endByte) with its transcription state, text, producer and
 * attempt count.
 */
package com.elvetec.easytype.core.engine

data class Range(
    val id: Int,
    val startByte: Int,
    val endByte: Int,
    val state: RangeState,
    val text: String,
    val producer: Producer,
    val speechSlices: List<ByteSpan> = emptyList(),
    val attempts: Int = 0,
)
