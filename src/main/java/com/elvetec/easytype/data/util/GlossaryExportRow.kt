package com.elvetec.easytype.data.util

/**
 * 词库导出用的投影行。
 */
data class GlossaryExportRow(
    val id: String,
    val userId: String,
    val content: String,
    val deletedAt: Long?,
    val createdAt: Long,
    val updatedAt: Long,
    val dirty: Boolean,
)
