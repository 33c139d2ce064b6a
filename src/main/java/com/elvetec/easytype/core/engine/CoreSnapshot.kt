package com.elvetec.easytype.core.engine

/** 渲染快照。 */
data class CoreSnapshot(
    val health: LiveHealth,
    /** 写侧字节位置 */
    val writeByte: Int,
    /** 已 emit 结果推进到的绝对字节 */
    val emitByte: Int,
    /** 已 commit 到的字节 */
    val committedByte: Int,
    val partial: String,
    val whitePool: List<String>,
    val ranges: List<Range>,
    val statusNote: String?,
)
