package com.elvetec.easytype.data.model

/**
 * 模型引用：由 Provider id 与模型 id 共同确定一个模型。
 */
data class ModelRef(
    val providerId: String,
    val modelId: String,
)
