package com.elvetec.easytype.data.service

/** LLM 连通性状态。 */
data class LlmConnectivityState(
    val status: LlmConnectivity = LlmConnectivity.UNKNOWN,
    val providerLabel: String = "",
    val latencyMs: Long? = null,
    val message: String = "正在检测…",
    val checkedAt: Long = 0L,
)
