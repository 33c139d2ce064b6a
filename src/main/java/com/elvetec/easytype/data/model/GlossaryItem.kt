package com.elvetec.easytype.data.model

import java.util.Locale
import java.util.UUID

/** 词库条目（dirty 标记尚未同步的修改） */
data class GlossaryItem(
    val id: String = UUID.randomUUID().toString().lowercase(Locale.ROOT),
    val userId: String = "local",
    val content: String,
    val deletedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var dirty: Boolean = true
)
