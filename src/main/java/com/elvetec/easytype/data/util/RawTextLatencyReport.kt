/*
 * Carries one raw-text latency breakdown: total time, stage timings, slowest slice index and
 * request details, with null where a figure is absent.
 */
package com.elvetec.easytype.data.util

data class RawTextLatencyReport(
    val totalMs: Long?,
    val slowestSliceIndex: Int?,
    val stages: List<RawTextLatencyStage>,
    val hasLegacyNetworkOnly: Boolean,
    val wireAudioBytes: Long?,
    val attempt: Int?,
    val retryCount: Int?,
    val format: String?,
    val model: String?,
    val endpoint: String?,
    val networkType: String?
)
