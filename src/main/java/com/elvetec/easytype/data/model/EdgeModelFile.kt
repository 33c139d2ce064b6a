package com.elvetec.easytype.data.model

/** 单个文件的下载 + 校验信息。 */
data class EdgeModelFile(
    /** 目标文件名 */
    val name: String,
    /** 下载 URL */
    val url: String,
    /** 预期字节数 */
    val sizeBytes: Long,
    /** SHA-256 hex（小写）。 */
    val sha256: String,
)
