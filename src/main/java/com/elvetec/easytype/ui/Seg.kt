/*
 * Immutable text segment with a byte range, a SegState, and optional note flag, slices and byte
 * counters.
 */
package com.elvetec.easytype.ui

internal data class Seg(
    val id: Int,
    val text: String,
    val startByte: Int,
    val endByte: Int,
    val state: SegState,
    val isNote: Boolean = false,
    val slices: List<Pair<Int, Int>> = emptyList(),
    val theoryBytes: Int = 0,
    val uploadBytes: Int = 0,
)
