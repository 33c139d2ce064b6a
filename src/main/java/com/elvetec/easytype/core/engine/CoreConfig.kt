/*
 * Holds every tunable engine parameter with its default and derives byte sizes from the sample
 * rate, assuming 16-bit mono audio. The derived getters recompute on each read, so a copy with a
 * different sampleRate gets matching byte sizes.
 */
package com.elvetec.easytype.core.engine

/** 全部可调参数。 */
data class CoreConfig(
    // 切片节奏
    val sampleRate: Int = 16000,
    val minDurSec: Int = 10, val minChars: Int = 20, val maxDurSec: Int = 30,
    val padMs: Int = 100, val gapMs: Int = 150,
    // 链路材料
    val connectTimeoutMs: Long = 5000, val silenceTimeoutMs: Long = 9000,
    val recoverStableMs: Long = 3000, val recoverCooldownMs: Long = 4000,
    val recoverProbeTimeoutMs: Long = 6000, val degradedSliceSec: Int = 10,
    val watchdogMs: Long = 1000,
    val reconnectMax: Int = 3, val reconnectBackoffMs: Long = 800,
    val batchRetryMax: Int = 3, val batchRetryBackoffMs: Long = 800,
    val batchRangeDeadlineMs: Long = 52_000, val finishWaitMs: Long = 8000,
    val pauseDrainMs: Long = 2500,
    // 旋钮(默认开)
    val enableRecovery: Boolean = true,
    val deSilence: Boolean = true
) {
    // 16 位单声道：每秒字节数
    val bps get() = sampleRate * 2
    // 字节数向下取偶，对齐到整样本
    val gapBytes get() = bps * gapMs / 1000 and 1.inv()
    /**
     * With the defaults, 32000 * 100 / 1000 = 3200 bytes; masking with 1.inv() clears the low bit,
     * so an odd product rounds down to an even count.
     */
    val padBytes get() = bps * padMs / 1000 and 1.inv()
    /**
     * No masking is needed here because bps is always even; the default 10 s gives 320000 bytes.
     */
    val degradedSliceBytes get() = degradedSliceSec * bps
}
