package com.elvetec.easytype.data.service

/** 当前 ASR provider 的连通性快照，供 UI 状态栏/信息卡读取。 */
data class AsrConnectivityState(
    val status: AsrConnectivity = AsrConnectivity.UNKNOWN,
    /** 正在探测的 provider 名。 */
    val providerLabel: String = "",
    /** 上次探测往返延迟（ms）；未测为 null。 */
    val latencyMs: Long? = null,
    /** 人类可读提示（离线原因/OFFLINE 文案）。 */
    val message: String = "正在检测…",
    /** 上次探测完成时间（epoch ms）；0 = 从未探测。 */
    val checkedAt: Long = 0L
)
