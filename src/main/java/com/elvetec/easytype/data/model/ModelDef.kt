package com.elvetec.easytype.data.model

/**
 * 模型定义：id、显示名（默认同 id）、能力集合，以及是否为内置模型。
 */
data class ModelDef(
    val id: String,
    val name: String = id,
    val capabilities: Set<ModelCapability>,
    val builtin: Boolean = false,
)
