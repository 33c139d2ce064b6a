package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.SliceStatus

/**
 * One slice row as written to an export file, with nullable slice fields.
 * Soft-deleted rows carry `deletedAt`.
 */
data class SliceExportRow(
    val id: String,
    val userId: String,
    val recordingId: String,
    val sliceIndex: Int,
    val filename: String,
    val status: SliceStatus,
    val rawText: String?,
    val duration: Double?,
    val provider: String?,
    val error: String?,
    val deletedAt: Long?,
    val updatedAt: Long,
    val dirty: Boolean
)
