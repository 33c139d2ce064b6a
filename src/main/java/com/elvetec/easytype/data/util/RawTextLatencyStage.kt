/*
 * One named stage of a latency breakdown; its duration may be null.
 */
package com.elvetec.easytype.data.util

data class RawTextLatencyStage(
    val label: String,
    val durationMs: Long?
)
