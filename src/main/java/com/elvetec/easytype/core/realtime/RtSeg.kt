/*
 * One text segment tied to a byte range, with a state, optional slices and byte counts that
 * default to zero.
 */
package com.elvetec.easytype.core.realtime

data class RtSeg(
    val id: Int,
    val text: String,
    val startByte: Int,
    val endByte: Int,
    val state: RtSegState,
    val isNote: Boolean = false,
    val slices: List<Pair<Int, Int>> = emptyList(),
    val theoryBytes: Int = 0,
    val uploadBytes: Int = 0
)
