package com.elvetec.easytype.data.model

import java.util.UUID

/**
 * Slice data class representing a single recording slice
 */
data class Slice(
    val id: String = UUID.randomUUID().toString().lowercase(),
    val userId: String = "local",
    val recordingId: String,
    val sliceIndex: Int,
    val filename: String,
    var status: SliceStatus = SliceStatus.PENDING,
    var rawText: String? = null,
    var duration: Double? = null,
    var provider: String? = null,
    var error: String? = null,
    var deletedAt: Long? = null,
    var updatedAt: Long = System.currentTimeMillis(),
    var dirty: Boolean = true,
    var debugInfo: String? = null
)
