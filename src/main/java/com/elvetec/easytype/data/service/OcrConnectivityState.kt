/*
 * Immutable snapshot of one connectivity check; defaults give UNKNOWN status, no latency and
 * checkedAt 0.
 */
package com.elvetec.easytype.data.service

data class OcrConnectivityState(
    val status: OcrConnectivity = OcrConnectivity.UNKNOWN,
    val providerLabel: String = "",
    val latencyMs: Long? = null,
    val message: String = "正在检测…",
    val checkedAt: Long = 0L,
)
