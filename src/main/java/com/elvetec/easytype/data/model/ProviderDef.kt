package com.elvetec.easytype.data.model

/**
 * 用户可注册的 Provider 定义。
 */
data class ProviderDef(
    val id: String,
    val name: String,
    val baseUrl: String,
    val apiKey: String = "",
    val builtin: Boolean = false,
    val models: List<ModelDef>
)
