/*
 * Holds one recording's columns as a flat value for export: timestamps are Long values, optional
 * texts and metadata are nullable, and dirty is a plain Boolean.
 */
package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.RecordingStatus

data class RecordingExportRow(
    val id: String,
    val userId: String,
    val createdAt: Long,
    val duration: Double?,
    val status: RecordingStatus,
    val sliceCount: Int,
    val rawText: String?,
    val cleanedText: String?,
    val provider: String?,
    val deviceId: String?,
    val error: String?,
    val deletedAt: Long?,
    val updatedAt: Long,
    val dirty: Boolean,
    val contextText: String?,
    val postProcessRawOutput: String?,
    val humanCorrectedText: String?
)
