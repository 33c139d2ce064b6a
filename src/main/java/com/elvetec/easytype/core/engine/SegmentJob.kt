/*
 * Carries one segment's id, byte bounds and speech slices to SegmentTranscriber.transcribe.
 */
package com.elvetec.easytype.core.engine

data class SegmentJob(
    val id: Int,
    val startByte: Int,
    val endByte: Int,
    val speechSlices: List<ByteSpan>,
)
