package com.elvetec.easytype.data.service

/**
 * 连通性轮询节奏（纯函数，可单测）。
 *
 * - 离线：逐级退避 5s → 15s → 30s → 1m → 2m → 5m 封顶。
 * - 在线：前台 60s；后台 5 分钟。
 */
object ConnectivityProbePolicy {
    const val FOREGROUND_INTERVAL_MS = 60_000L
    const val BACKGROUND_INTERVAL_MS = 5 * 60_000L

    private val offlineRetryScheduleMs = longArrayOf(
        5_000L,    // 第 1 次失败后 5 秒
        15_000L,   // 15 秒
        30_000L,   // 30 秒
        60_000L,   // 1 分钟
        120_000L,  // 2 分钟
        300_000L   // 5 分钟封顶
    )

    /**
     * @param consecutiveOffline 当前连续离线次数（1 起算）。
     * @param foreground 前台时在线轮询走 60s，否则 5 分钟。
     */
    fun nextDelayMs(isOffline: Boolean, consecutiveOffline: Int, foreground: Boolean): Long {
        if (!isOffline) {
            return if (foreground) FOREGROUND_INTERVAL_MS else BACKGROUND_INTERVAL_MS
        }
        // A count of zero or less uses 5s, and seven or more stays at 300s; for example, 3 gives
        // 30s.
        val idx = (consecutiveOffline - 1).coerceIn(0, offlineRetryScheduleMs.lastIndex)
        return offlineRetryScheduleMs[idx]
    }
}
