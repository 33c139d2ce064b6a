package com.elvetec.easytype.data.service

/**
 * Status published by AsrConnectivityMonitor through the status field of its state.
 */
enum class AsrConnectivity {
    /** ASR 云端可达（或用户用本机端侧模型，本就无需联网）。 */
    ONLINE,

    /** 已配置密钥但云端不通（网络/鉴权/服务异常）。 */
    OFFLINE,

    /** 还没填 ASR 密钥。 */
    UNCONFIGURED,

    /** 初始未知（冷启动到首次探测前）。 */
    UNKNOWN,
}
