/*
 * Turns a stream of PCM audio into ordered, transcribed ranges by combining a live streaming
 * recognizer with per-range batch transcription, all driven by one coroutine that reads commands
 * from an unbounded channel. Public calls, recognizer callbacks and timer coroutines only post
 * commands; the loop applies each one to private state and then publishes a snapshot. Audio is
 * appended at writeByte, live sentences wait in a pool until they are cut into a range at
 * emitByte, and committedByte marks the settled prefix. When the live link fails, the core
 * degrades to fixed-size batch slices and may later race a recovery task.
 */
package com.elvetec.easytype.core.engine

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * 核心状态机：单协程 actor。writeByte/emitByte/committedByte、gen 及各标志位全收进这里，
 * 不变量“healthy 时才把音频送进实时 ASR”由状态机结构保证（degraded/paused 不送音频）。
 *
 * 所有外部输入（音频、ASR 回调、定时器、finish/pause/resume）都变成 [Cmd] 投进 channel，
 * 由单协程串行消费，无共享可变状态、不用 @Synchronized。快照（[CoreSnapshot]）每个命令后发一次。
 */
class TranscriptCore(
    private val scope: CoroutineScope,
    private val cfg: CoreConfig,
    private val liveFactory: () -> LiveAsr,
    private val transcriber: SegmentTranscriber,
    private val buffer: AudioBuffer,
    private val log: (String) -> Unit = {},
    private val debugSink: CoreDebugSink? = null,
) {
    /** 快照回调：在核心协程里同步调用，调用方自行切主线程再推 UI。 */
    var onSnapshot: ((CoreSnapshot) -> Unit)? = null

    // Unlimited capacity means trySend from any thread queues the command instead of suspending or
    // dropping it for lack of room, and the single loop consumes commands in posting order.
    private val channel = Channel<Cmd>(Channel.UNLIMITED)

    // Used alike by public calls, recognizer listeners and timer coroutines; the trySend result is
    // ignored, and state only ever changes inside loop.
    private fun post(cmd: Cmd) {
        channel.trySend(cmd)
    }

    private fun debug(message: String) {
        debugSink?.record(message)
    }

    // ====================== 公开 API ======================

    fun begin() {
        // The reset is queued before the loop is launched, so it is the first command a new loop
        // sees; later begin calls reuse the running loop and only queue another reset.
        post(Cmd.ResetAndBegin)
        if (loopJob == null) loopJob = scope.launch { loop() }
    }

    // The command keeps a reference to bytes, not a copy, until the loop appends it to the buffer.
    fun feed(bytes: ByteArray, len: Int) = post(Cmd.Feed(bytes, len))

    fun pause() = post(Cmd.Pause)

    fun resume() = post(Cmd.Resume)

    /** finish 无论如何都必须回一个 FinalResult（异常也由调用方 catch 后兜底）。 */
    suspend fun finishUp(quick: Boolean): FinalResult {
        // Completed by completeFinish, by the immediate STOPPED path in handleFinish, or with an
        // empty result by handleCancel; until one of those runs, this call stays suspended.
        val ack = CompletableDeferred<FinalResult>()
        post(Cmd.Finish(quick, ack))
        return ack.await()
    }

    fun cancel() = post(Cmd.Cancel)

    // Reads the volatile field, so it can be polled from any thread without going through the
    // channel.
    fun snapshot(): CoreSnapshot = lastSnapshot

    /** 最新快照（未消费也可轮询）。 */
    @Volatile var lastSnapshot: CoreSnapshot = emptySnapshot()
        // Written only by emitSnapshot inside the loop; starts as an all-zero STOPPED snapshot.
        private set

    // ====================== Cmd ======================

    private sealed interface Cmd {
        object ResetAndBegin : Cmd
        class Feed(val bytes: ByteArray, val len: Int) : Cmd
        /**
         * Live callbacks carry the gen of the task that produced them; handlers drop any whose gen
         * differs from the current one.
         */
        class LiveReady(val gen: Int) : Cmd
        class LivePartial(val gen: Int, val text: String) : Cmd
        class LiveFinal(val gen: Int, val text: String, val beginMs: Int, val endMs: Int) : Cmd
        class LiveClosed(val gen: Int) : Cmd
        class LiveError(val gen: Int, val msg: String) : Cmd
        class ConnectTimeout(val gen: Int) : Cmd
        object Reconnect : Cmd
        object Tick : Cmd
        object Pause : Cmd
        object PauseFinalize : Cmd
        object Resume : Cmd
        class Finish(val quick: Boolean, val ack: CompletableDeferred<FinalResult>) : Cmd
        /**
         * Finish timeouts and batch results carry batchEpoch instead, so those from before a begin
         * or cancel are ignored.
         */
        class FinishTimeout(val epoch: Int) : Cmd
        object Cancel : Cmd
        class BatchDone(
            val epoch: Int,
            val rangeId: Int,
            val attemptsUsed: Int,
            val result: Result<String>,
        ) : Cmd

        /**
         * Posted by a range's deadline timer after batchRangeDeadlineMs.
         */
        class BatchExpired(
            val epoch: Int,
            val rangeId: Int,
        ) : Cmd
    }

    // Thresholds compared against the absolute peak and the RMS of signed 16-bit samples in
    // hasSpeechEnergy.
    private companion object {
        const val LOCAL_SPEECH_PEAK = 800
        const val LOCAL_SPEECH_RMS = 120.0
    }

    // Assigned only by the first begin and never cleared, so one consumer loop runs per instance.
    private var loopJob: Job? = null

    // ====================== 状态 ======================

    private var health: LiveHealth = LiveHealth.STOPPED

    // The live recognizer task currently owned; null after cancel, degrade, pause or finish, and
    // handleReconnect starts a task only while it is null.
    private var live: LiveAsr? = null
    private var gen = 0                 // 只用于让过期 LiveTask 回调作废
    private var liveTaskOriginByte = 0  // 当前 LiveTask PCM 起点
    // Counts failed connects and drops since the last ready; reset on ready, resume and begin, and
    // compared with reconnectMax before degrading.
    private var reconnectAttempts = 0
    // Fires ConnectTimeout for the gen it was armed with; cancelled on ready, pause, degrade and
    // by cancelTimers.
    private var connectTimer: Job? = null

    // 音频时间轴：writeByte（入缓冲）→ emitByte（已切段）→ committedByte（已落定连续前缀）
    private var writeByte = 0
    private var readyByte = 0   // liveTask 罩住的起点（ready 时记录）
    // Start of audio not yet assigned to any range; every emit path starts its range here and
    // moves it to that range's end, so ranges tile the timeline without gaps.
    private var emitByte = 0
    // End of the longest run of COMMITTED ranges starting from the first range, recomputed by
    // recomputeCommitted.
    private var committedByte = 0

    // 当前待切片段候选池 + 范围状态机 + 部分识别
    private val ranges = mutableListOf<Range>()                  // 按 emit 顺序追加，即 startByte 单调
    // Holds finished live sentences with their mapped end bytes until a cut turns them into a
    // range; cleared on degradeToBatch and on promotion to healthy.
    private val whitePool = mutableListOf<SentenceMark>()        // 待切段候选句
    private var partial = ""                                     // 句中实时草稿
    // Monotonic id source, so ids also follow emit order; reset only by begin.
    private var rangeIdSeq = 0

    // 批量转写：每段一个独立协程，结果以 BatchDone 投回核心协程
    private var batchEpoch = 0                  // 每次 begin/cancel 自增，使旧数据/旧 job 回调作废
    // Running transcription coroutine per range id; an entry is removed when its result arrives or
    // its deadline expires.
    private val batchJobs = linkedMapOf<Int, Job>()
    // Per-range deadline timers that outlive retries, so a range's deadline counts from its first
    // launch; reconcileFailed relaunches only ranges whose timer is still active.
    private val batchDeadlineJobs = linkedMapOf<Int, Job>()
    // Ranges whose deadline passed or whose finish wait timed out; launchTranscribe and
    // handleBatchDone ignore them from then on.
    private val expiredBatchRanges = linkedSetOf<Int>()

    // 看门狗
    private var watchdog: Job? = null
    // Incremented only by handleTick, so it counts elapsed watchdog periods for the recovery
    // cooldown.
    private var tickCount = 0
    private var lastRecoverTick = -1000         // 初值使首次恢复不受冷却限制
    // True between a pause request and the live task's close or the pause drain timer; while set,
    // ticks do nothing and a second pause is ignored.
    private var pausePending = false

    // finishing：finishing 后 onPartial/onFinal 仍处理
    private var finishing = false
    // True while finish waits for the live stream to close so that late sentences can still
    // attach; cleared by the matching close or error.
    private var finishLiveDraining = false
    // The waiter from finishUp; set to null right after being completed by completeFinish or
    // handleCancel.
    private var finishAck: CompletableDeferred<FinalResult>? = null

    // Human-readable status passed through snapshots; null before begin and after cancel.
    private var statusNote: String? = null

    // 实时任务覆盖过的录音区间：切段时交给 robustUploadPlan 计算上传计划。
    private val coveredRanges = mutableListOf<ByteSpan>()
    private var coverOpenStart = -1   // 当前进行中的覆盖段开始字节，-1 表示未开

    // Merged byte spans of fed chunks that passed the energy test; they decide whether text-less
    // stretches become batch ranges or empty committed ranges, and spans wholly before emitByte
    // are pruned.
    private val localSpeechHints = mutableListOf<ByteSpan>()

    // Runs until the channel closes or the scope is cancelled; each command is fully handled,
    // including any ranges it emits, before its snapshot is published, so observers only see state
    // between commands.
    private suspend fun loop() {
        for (cmd in channel) {
            when (cmd) {
                is Cmd.ResetAndBegin -> handleBegin()
                is Cmd.Feed -> handleFeed(cmd)
                is Cmd.LiveReady -> handleLiveReady(cmd)
                is Cmd.LivePartial -> handleLivePartial(cmd)
                is Cmd.LiveFinal -> handleLiveFinal(cmd)
                is Cmd.LiveClosed -> handleLiveDown(cmd.gen, closed = true, msg = null)
                is Cmd.LiveError -> handleLiveDown(cmd.gen, closed = false, msg = cmd.msg)
                is Cmd.ConnectTimeout -> handleConnectTimeout(cmd.gen)
                is Cmd.Reconnect -> handleReconnect()
                is Cmd.Tick -> handleTick()
                is Cmd.Pause -> handlePause()
                is Cmd.PauseFinalize -> finalizePause()
                is Cmd.Resume -> handleResume()
                is Cmd.Finish -> handleFinish(cmd)
                is Cmd.FinishTimeout -> handleFinishTimeout(cmd.epoch)
                is Cmd.Cancel -> handleCancel()
                is Cmd.BatchDone -> handleBatchDone(cmd)
                is Cmd.BatchExpired -> handleBatchExpired(cmd)
            }
            emitSnapshot()
        }
    }

    // ====================== 启动 / 校准 ======================

    private fun handleBegin() {
        // Timers and batch jobs from the previous session are stopped, and bumping batchEpoch
        // makes any of their already queued results stale.
        cancelTimers()
        cancelBatchWork()
        batchEpoch++
        expiredBatchRanges.clear()
        // The old task is cancelled but live is replaced by startLiveTask, whose fresh gen
        // invalidates the old task's callbacks.
        live?.cancel()

        health = LiveHealth.CONNECTING
        writeByte = 0
        emitByte = 0
        committedByte = 0
        ranges.clear()
        whitePool.clear()
        partial = ""
        statusNote = "连接中…"
        reconnectAttempts = 0
        rangeIdSeq = 0
        tickCount = 0
        lastRecoverTick = -1000
        finishing = false
        finishLiveDraining = false
        finishAck = null
        pausePending = false

        coveredRanges.clear()
        coverOpenStart = -1
        localSpeechHints.clear()

        log("begin: 录音开始，等待实时连接")
        debug(
            "core.begin sampleRate=${cfg.sampleRate} bps=${cfg.bps} deSilence=${cfg.deSilence} " +
                "minDurSec=${cfg.minDurSec} minChars=${cfg.minChars} maxDurSec=${cfg.maxDurSec} " +
                "degradedSliceSec=${cfg.degradedSliceSec} batchRetryMax=${cfg.batchRetryMax}"
        )
        // The first live task is anchored at byte 0, matching the freshly cleared timeline.
        startLiveTask(originByte = 0)
        startWatchdog()
    }

    // ====================== 入音频 ======================

    private fun handleFeed(cmd: Cmd.Feed) {
        // Audio arriving while STOPPED, such as after finish completes or after cancel, is dropped
        // without touching the buffer.
        if (health == LiveHealth.STOPPED) return
        val recordStartByte = writeByte
        buffer.append(cmd.bytes, cmd.len)
        writeByte += cmd.len
        // Energy is judged per chunk; the whole chunk's span is either recorded or skipped.
        recordLocalSpeechHint(recordStartByte, writeByte, cmd.bytes, cmd.len)
        // 只有 HEALTHY 与 RECOVERING（恢复任务赛跑中）才送音频给实时 ASR；
        // CONNECTING/DEGRADED/PAUSED 只进缓冲。
        if (health == LiveHealth.HEALTHY || health == LiveHealth.RECOVERING) {
            // Buffering happens in every non-stopped state, so batch ranges can later read audio
            // that the live recognizer never received.
            live?.sendAudio(cmd.bytes, cmd.len)
        }
    }

    // ====================== 实时 ASR 回调 ======================

    private fun handleLiveReady(cmd: Cmd.LiveReady) {
        // Ready from a superseded task is ignored; the connect timer is cancelled only for the
        // current one.
        if (cmd.gen != gen) return
        connectTimer?.cancel(); connectTimer = null
        // 按当前状态分流：
        liveTaskOriginByte = writeByte
        // The live origin was just moved to writeByte, so sentence timestamps from this task are
        // mapped from the byte where it became ready rather than where it was started.
        when (health) {
            LiveHealth.CONNECTING -> {
                health = LiveHealth.HEALTHY
                reconnectAttempts = 0
                readyByte = writeByte                          // LiveTask 罩住的接续起点
                // Opens a coverage window that closeCoverage later turns into a covered span for
                // upload planning.
                coverOpenStart = readyByte                    // 罩住即覆盖起点
                statusNote = "聆听中…"
                log("ready → HEALTHY, origin=readyByte=$writeByte")
                debug(
                    "live.ready gen=${cmd.gen} originByte=$writeByte health=CONNECTING->HEALTHY"
                )
            }
            LiveHealth.RECOVERING -> {
                log("recovery task ready, origin=$writeByte → HEALTHY")
                debug(
                    "live.ready gen=${cmd.gen} originByte=$writeByte health=RECOVERING->HEALTHY"
                )
                promoteToHealthy()
            }
            else -> { /* DEGRADED/PAUSED/STOPPED：LiveTask 晚到，忽略 */ }
        }
    }

    private fun handleLivePartial(cmd: Cmd.LivePartial) {
        if (cmd.gen != gen) return
        // During finish, non-blank partial text is offered to the newest unsettled range as
        // fallback; both bytes are writeByte, which bypasses the span test in attachLateLiveText.
        if (finishing && cmd.text.isNotBlank()) {
            attachLateLiveText(cmd.text, writeByte, writeByte, "partial")
        }
        when (health) {
            LiveHealth.HEALTHY -> partial = cmd.text
            LiveHealth.RECOVERING -> { //任一回调证明 healthy → 提拔成 primary
                promoteToHealthy()
                partial = cmd.text
            }
            else -> {}
        }
    }

    private fun handleLiveFinal(cmd: Cmd.LiveFinal) {
        if (cmd.gen != gen) return
        when (health) {
            LiveHealth.HEALTHY -> acceptLiveFinal(cmd.text, cmd.beginMs, cmd.endMs)
            LiveHealth.RECOVERING -> {
                // 这是 recoveryTask 的回调，说明 healthy → 提拔 + 接收
                promoteToHealthy()
                // Promotion runs first because it clears the pool; accepting first would discard
                // this very sentence.
                acceptLiveFinal(cmd.text, cmd.beginMs, cmd.endMs)
            }
            else -> {}
        }
    }

    private fun acceptLiveFinal(text: String, beginMs: Int, endMs: Int) {
        partial = ""
        // Converts the task-relative milliseconds into absolute bytes from liveTaskOriginByte; the
        // result is used as start, raw end and accepted end, and only the accepted end decides
        // whether the sentence is new.
        val (start, rawEnd, acceptedEnd) = TimelineMath.mapSentence(
            liveTaskOriginByte, beginMs, endMs, cfg.bps,
            writeByte, writeByte,
        )
        // A sentence ending at or before emitByte belongs to audio already assigned to a range, so
        // it is not pooled again.
        if (acceptedEnd > emitByte) {
            whitePool.add(SentenceMark(text, acceptedEnd, start, rawEnd))
            debug(
                "live.final accepted textChars=${text.length} beginMs=$beginMs endMs=$endMs " +
                    "mappedStart=$start mappedRawEnd=$rawEnd acceptedEnd=$acceptedEnd " +
                    "emitByteBefore=$emitByte writeByte=$writeByte"
            )
            maybeSegment()
            return
        }
        // 句子落在已切段之前：finishing 时把文本挂到已发射的范围上兜底，尽量保住文本。
        if (finishing) {
            // Outside finish such late sentences are dropped.
            attachLateLiveText(text, start, acceptedEnd, "final")
        }
    }

    /** 晚到的识别文本兜底：
     * 挂到最近一个尚无结果（或无文本）的范围上，避免转写失败时整段无文本。 */
    private fun attachLateLiveText(text: String, startByte: Int, endByte: Int, source: String) {
        val t = text.trim(); if (t.isEmpty()) return
        // Picks the newest range that is still unsettled or lacks text; COMMITTED silent ranges
        // qualify too because their text is blank.
        val idx = ranges.indexOfLast { it.state == RangeState.PENDING || it.state == RangeState.TRANSCRIBING || it.state == RangeState.FAILED || it.text.isBlank() }
        if (idx < 0) return
        val r = ranges[idx]
        // A live range already holds its own sentence text, which is kept as its fallback.
        if (r.producer == Producer.LIVE && r.text.isNotBlank()) return
        // A non-empty span wholly outside the chosen range is skipped unless its end falls inside
        // the range's bounds; for range 1000-2000, span 2100-2400 is skipped, while span 800-1000
        // is attached because its end equals the range start.
        if (endByte > startByte && (startByte >= r.endByte || endByte <= r.startByte) && !(endByte <= r.endByte && r.startByte <= endByte)) return
        // Only the text changes, not the state, so a later successful batch result still replaces
        // it unless that result is blank.
        ranges[idx] = r.copy(text = t)
        debug("range.liveFallback.attach id=${r.id} source=$source producer=${r.producer} " +
            "mapped=$startByte-$endByte textChars=${t.length}")
    }

    private fun handleLiveDown(eventGen: Int, closed: Boolean, msg: String?) {
        if (eventGen != gen) return
        // A close caused by pause finalizes the pause here rather than waiting for the drain
        // timer; PauseFinalize later finds pausePending false and does nothing.
        if (pausePending) {
            enterPaused() // 用户 pause 触发的关流直接进入暂停
            return
        }
        // During finish, any close or error of the current task ends the drain; tryCompleteFinish
        // then completes once no range is pending or transcribing.
        if (finishing) {
            debug("live.finishDrainDone gen=$eventGen closed=$closed message=${msg ?: "(closed)"}")
            finishLiveDraining = false
            live = null
            tryCompleteFinish(false)
            return
        }
        if (health == LiveHealth.STOPPED) return
        if (health == LiveHealth.PAUSED) return
        if (health == LiveHealth.DEGRADED) return // LiveTask 掉线在 degraded 下没用，等 recoveryTask 回调

        if (msg != null) statusNote = "实时转写出错：$msg"
        // The covered window ends where the stream broke.
        closeCoverage()
        // liveTask 流断 → 重试（固定间隔，最多 reconnectMax 次）。
        log("live down (${msg ?: "closed"}) at byte=$writeByte, attempts=$reconnectAttempts")
        debug(
            "live.down gen=$eventGen closed=$closed byte=$writeByte attempts=$reconnectAttempts " +
                "message=${msg ?: "(closed)"}"
        )
        live?.cancel(); live = null
        connectTimer?.cancel(); connectTimer = null

        // A failing recovery task does not count toward reconnectAttempts; it returns to DEGRADED
        // and restarts the cooldown.
        if (health == LiveHealth.RECOVERING) {
            // 恢复任务挂了 → 退回批量，设冷却期
            degradeOrCooldown()
            return
        }
        // Example with reconnectMax 2 and no ready in between: the first and second drops each
        // retry after reconnectBackoffMs, and the third degrades.
        reconnectAttempts++
        if (reconnectAttempts <= cfg.reconnectMax) {
            health = LiveHealth.CONNECTING
            // This delay is not tracked by cancelTimers. handleReconnect re-checks CONNECTING,
            // finishing and that no task is running before it starts a task.
            scope.launch { delay(cfg.reconnectBackoffMs); post(Cmd.Reconnect) }
        } else {
            degradeToBatch("重连多次失败")
        }
    }

    private fun handleConnectTimeout(eventGen: Int) {
        if (eventGen != gen) return
        // Only connecting and recovering tasks time out here; a task that became HEALTHY had its
        // timer cancelled on ready.
        if (health == LiveHealth.CONNECTING) {
            // 启动连接超时或 resume 重连超时 → 走重连计数。
            live?.cancel(); live = null
            // Connect timeouts share this counter with stream drops, so the two together reach
            // reconnectMax.
            reconnectAttempts++
            debug("live.connectTimeout gen=$eventGen health=CONNECTING byte=$writeByte attempts=$reconnectAttempts")
            if (reconnectAttempts <= cfg.reconnectMax) {
                // Health stays CONNECTING during the backoff; handleReconnect starts the next task
                // only if nothing changed that meanwhile.
                scope.launch { delay(cfg.reconnectBackoffMs); post(Cmd.Reconnect) }
            } else {
                degradeToBatch("连接超时")
            }
        } else if (health == LiveHealth.RECOVERING) {
            // 恢复连接超时（不累计重连次数）→ 关旧恢复任务、退回批量
            debug("live.connectTimeout gen=$eventGen health=RECOVERING byte=$writeByte")
            degradeOrCooldown()
        }
    }

    private fun handleReconnect() {
        // Guards against a stale Reconnect, since resume, degrade, finish or another reconnect may
        // have run during the backoff.
        if (health == LiveHealth.CONNECTING && !finishing && live == null) startLiveTask(writeByte)
    }

    // ====================== 看门狗 ======================

    private fun handleTick() {
        // While a pause drain is pending the watchdog does nothing, so no range is cut from a
        // stream that is closing.
        if (health == LiveHealth.STOPPED || pausePending) return
        tickCount++
        if (health == LiveHealth.HEALTHY) maybeSegment()
        if (health == LiveHealth.DEGRADED || health == LiveHealth.RECOVERING) drainProducerB()
        // Recovery needs DEGRADED, no live task, no finish and an elapsed cooldown; example: with
        // watchdogMs 500 and recoverCooldownMs 10000, 20 ticks must pass since the last degrade or
        // recovery attempt.
        if (health == LiveHealth.DEGRADED && cfg.enableRecovery && live == null && !finishing
            && (tickCount - lastRecoverTick) * cfg.watchdogMs >= cfg.recoverCooldownMs) {
            startRecoveryTask()
        }
    }

    // ====================== pause / resume ======================

    private fun handlePause() {
        if (health == LiveHealth.STOPPED || health == LiveHealth.PAUSED || pausePending) return
        // With an open stream, pause asks the recognizer to finish so final sentences can still
        // arrive and waits up to pauseDrainMs for the close; otherwise it pauses at once.
        if ((health == LiveHealth.HEALTHY || health == LiveHealth.RECOVERING) && live != null) {
            pausePending = true
            closeCoverage()
            connectTimer?.cancel(); connectTimer = null
            statusNote = "暂停中…"
            live?.finish()
            // This drain timer is not tracked; finalizePause and enterPaused recheck pausePending
            // and finishing before acting.
            scope.launch { delay(cfg.pauseDrainMs); post(Cmd.PauseFinalize) }
            return
        }
        enterPaused()
    }

    private fun finalizePause() {
        if (finishing) {
            pausePending = false
            return
        }
        // Already resolved by the stream closing or by resume.
        if (!pausePending) return
        enterPaused()
    }

    private fun enterPaused() {
        if (finishing) {
            pausePending = false
            return
        }
        if (health == LiveHealth.STOPPED) {
            pausePending = false
            return
        }
        // Coverage may already have been closed by handlePause; a second call adds nothing because
        // the window was reset to -1.
        closeCoverage()
        // 进 pause 时的 partial 强制入池，待后续切段。
        if (partial.isNotBlank()) {
            // The partial gets writeByte as its end, so it spans all audio fed so far.
            whitePool.add(SentenceMark(partial, writeByte))
            partial = ""
        }
        live?.cancel(); live = null
        connectTimer?.cancel(); connectTimer = null
        // Bumping gen makes late callbacks from the cancelled task stale.
        gen++
        pausePending = false
        health = LiveHealth.PAUSED
        statusNote = "已暂停"
    }

    private fun handleResume() {
        // Resume acts on a completed pause or on one still draining; in the draining case the
        // closing task is dropped early and its partial is kept.
        if (health != LiveHealth.PAUSED && !pausePending) return
        if (pausePending) {
            if (partial.isNotBlank()) {
                whitePool.add(SentenceMark(partial, writeByte))
                partial = ""
            }
            live?.cancel()
            live = null
            gen++
            pausePending = false
        }
        health = LiveHealth.CONNECTING
        reconnectAttempts = 0
        // Audio fed while paused was buffered but not streamed; the new task starts at writeByte,
        // leaving that audio between emitByte and writeByte to be cut later.
        statusNote = "连接中…"
        // resume 起新 liveTask，从 writeByte（非 emitByte）起 origin。
        startLiveTask(writeByte)
    }

    // ====================== finish ======================

    private fun handleFinish(cmd: Cmd.Finish) {
        // Finishing an idle or already finished core returns the current assembly immediately.
        if (health == LiveHealth.STOPPED) {
            cmd.ack.complete(assemble())
            return
        }
        finishing = true
        pausePending = false
        finishAck = cmd.ack

        // Pending partial text becomes a sentence so the final cut can include it.
        if (partial.isNotBlank()) {
            whitePool.add(SentenceMark(partial, writeByte))
            partial = ""
        }

        // Without a healthy stream the rest is cut into slices of at most degradedSliceBytes;
        // example: 2.5 slices of unsent audio yield two full batch ranges and a half-size last
        // one.
        if (health == LiveHealth.DEGRADED || health == LiveHealth.RECOVERING || health == LiveHealth.CONNECTING) {
            // 降级/恢复/启动连接期：按 degraded 切片上限切段，提交给 producer B。
            while (writeByte - emitByte > 0) {
                val settleBoundary = minOf(emitByte + cfg.degradedSliceBytes, writeByte)
                emitBatchSegment(emitByte, settleBoundary)
                if (settleBoundary == writeByte) break
            }
        } else {
            // HEALTHY or PAUSED: the pool, if non-empty, becomes one final live range.
            cutSegment(true)
        }
        // Anything still left between emitByte and writeByte becomes a batch range if it holds
        // local speech, or a silent committed range otherwise.
        finishRemainingTail()

        // The drain is awaited only when a task exists; gen is not bumped, so that task's later
        // close still matches and reaches the finishing branch of handleLiveDown.
        finishLiveDraining = live != null &&
            (health == LiveHealth.HEALTHY || health == LiveHealth.RECOVERING || health == LiveHealth.CONNECTING)
        live?.finish()
        live = null
        cancelTimers()
        // FAILED ranges still within their attempt cap and deadline get another transcription
        // before waiting starts.
        reconcileFailed()
        // Arms the finishWaitMs timeout when anything is still outstanding.
        tryCompleteFinish(scheduleTimeout = true)
    }

    private fun handleFinishTimeout(epoch: Int) {
        // Stale timeouts from an earlier session or arriving after finish completed are ignored.
        if (!finishing || epoch != batchEpoch) return
        val pendingIds = ranges
            .filter { it.state == RangeState.PENDING || it.state == RangeState.TRANSCRIBING }
            .map { it.id }
        // Marking them expired before cancelling makes any BatchDone already queued for them a
        // no-op.
        expiredBatchRanges.addAll(pendingIds)
        cancelBatchWork()
        var changed = false
        for (i in ranges.indices) {
            val r = ranges[i]
            if (r.state == RangeState.PENDING || r.state == RangeState.TRANSCRIBING) {
                ranges[i] = if (r.text.isNotBlank()) {
                    // 本段已有快速识别文本：保住文本并提交。
                    debug("range.transcribe.timeoutFallback id=${r.id} producer=${r.producer} textChars=${r.text.length}")
                    r.copy(state = RangeState.COMMITTED)
                } else {
                    // Ranges with no text end FAILED, and assemble leaves them out.
                    r.copy(state = RangeState.FAILED)
                }
                changed = true
            }
        }
        if (changed) recomputeCommitted()
        // Completes even if the live drain has not closed yet.
        completeFinish()
    }

    // ====================== cancel ======================

    private fun handleCancel() {
        cancelTimers()
        // Bumping the epoch discards results from jobs that finish despite cancellation.
        cancelBatchWork(); batchEpoch++
        live?.cancel()
        live = null
        // The gen bump silences the old task's callbacks.
        gen++
        health = LiveHealth.STOPPED
        finishing = false
        finishLiveDraining = false
        pausePending = false
        // finish 等待中被取消时回空结果，调用方不会因为 await 永远卡住。
        finishAck?.complete(FinalResult("", emptyList()))
        finishAck = null
        ranges.clear()
        whitePool.clear()
        partial = ""
        writeByte = 0
        emitByte = 0
        committedByte = 0
        coveredRanges.clear()
        coverOpenStart = -1
        localSpeechHints.clear()
        statusNote = null
    }

    // ====================== producer B 完成 ======================

    private fun handleBatchDone(cmd: Cmd.BatchDone) {
        if (cmd.epoch != batchEpoch) return              // 旧 job / 旧录音回调，作废
        // Removed before the expired check so finished jobs never stay in the map.
        batchJobs.remove(cmd.rangeId)
        if (cmd.rangeId in expiredBatchRanges) return
        // Late results after cancel are dropped; after finish completes, health is STOPPED and
        // finishing false, so those are dropped too.
        if (health == LiveHealth.STOPPED && !finishing) return
        val idx = ranges.indexOfFirst { it.id == cmd.rangeId }
        if (idx < 0) return
        // Attempts add up across launches and are capped; example: batchRetryMax 3 gives a hard
        // cap of 6, so 3 earlier attempts plus 3 now reach 6 and allow no further launch.
        val totalAttempts = (ranges[idx].attempts + cmd.attemptsUsed).coerceAtMost(batchAttemptHardCap())

        if (cmd.result.isSuccess) {
            // Success stops the deadline timer so the range cannot expire later.
            batchDeadlineJobs.remove(cmd.rangeId)?.cancel()
            val txt = cmd.result.getOrNull().orEmpty()
            val quickText = ranges[idx].text
            // A blank batch result keeps any quick live text already on the range.
            ranges[idx] = ranges[idx].copy(
                state = RangeState.COMMITTED,
                text = if (txt.isBlank()) quickText else txt,
                attempts = totalAttempts,
            )
            recomputeCommitted()
            reconcileFailed()   // 顺带重启仍有配额的 FAILED 段
        } else {
            //本批量段最终失败但有快速识别文本 → 将文本写为已提交输出，保证最终结果有内容。
            val prev = ranges[idx]
            ranges[idx] = if (prev.text.isNotBlank()) {
                debug("range.transcribe.errorFallback id=${prev.id} producer=${prev.producer} textChars=${prev.text.length}")
                prev.copy(state = RangeState.COMMITTED, attempts = totalAttempts)
            } else {
                // 无快速识别文本 → FAILED，后续由 reconcileFailed 视配额重转。
                prev.copy(state = RangeState.FAILED, attempts = totalAttempts)
            }
        }
        // Each settled range rechecks whether finish can complete.
        if (finishing) tryCompleteFinish(scheduleTimeout = false)
    }

    private fun handleBatchExpired(cmd: Cmd.BatchExpired) {
        if (cmd.epoch != batchEpoch) return
        batchDeadlineJobs.remove(cmd.rangeId)
        expiredBatchRanges.add(cmd.rangeId)
        // The running job is cancelled, and its cancellation path posts no BatchDone.
        batchJobs.remove(cmd.rangeId)?.cancel()
        val idx = ranges.indexOfFirst { it.id == cmd.rangeId }
        if (idx < 0) return
        val range = ranges[idx]
        // Ranges already COMMITTED keep their result.
        if (range.state != RangeState.PENDING && range.state != RangeState.TRANSCRIBING && range.state != RangeState.FAILED) return
        ranges[idx] = if (range.text.isNotBlank()) {
            debug("range.transcribe.deadlineFallback id=${range.id} textChars=${range.text.length}")
            range.copy(state = RangeState.COMMITTED)
        } else {
            debug("range.transcribe.deadline id=${range.id} deadlineMs=${cfg.batchRangeDeadlineMs}")
            range.copy(state = RangeState.FAILED)
        }
        recomputeCommitted()
        if (finishing) tryCompleteFinish(scheduleTimeout = false)
    }

    // ====================== 切段逻辑 ======================

    /** HEALTHY 下每 tick 及每个 final 句后检查：min/max 双阈值。 */
    private fun maybeSegment() {
        // Duration counts all audio since emitByte, including audio after the last pooled
        // sentence.
        val poolChars = whitePool.sumOf { it.text.length }
        val poolDurSec = (writeByte - emitByte).toDouble() / cfg.bps
        // No finished sentence yet, so only the maxDurSec cap can cut.
        if (whitePool.isEmpty()) {
            //尚未形成完整候选句时，按 maxDurSec 作为安全上限兜底。
            if (poolDurSec >= cfg.maxDurSec) {
                if (partial.isNotBlank()) {
                    whitePool.add(SentenceMark(partial, writeByte))
                    partial = ""
                    cutSegment(true)
                } else {
                    // Example: with bps 32000 and maxDurSec 30 the cut lands 960000 bytes after
                    // emitByte; with local speech in that stretch it goes to batch, otherwise it
                    // is committed as silence.
                    val cutEnd = emitByte + cfg.maxDurSec * cfg.bps
                    if (hasLocalSpeechHint(emitByte, cutEnd)) emitBatchSegment(emitByte, cutEnd)
                    else emitSilentRange(emitByte, cutEnd)
                }
            }
            return
        }
        // 双门槛：时间下界（minDurSec）+ 字数下界（minChars）都达到才切。
        if (poolDurSec >= cfg.minDurSec && poolChars >= cfg.minChars) {
            // Even with both gates met, the cut ends at the last sentence end, not at writeByte.
            cutSegment(false)
            return
        }
        // 原始上限只作为安全兜底：即使候选句边界迟迟未到，也避免段越来越大。
        if (poolDurSec >= cfg.maxDurSec) forceCutUpper()
    }

    /** 把 whitePool 全部消费成一段切段。 */
    private fun cutSegment(@Suppress("UNUSED_PARAMETER") force: Boolean) {
        // 先丢弃已被切过的（endByte <= emitByte）
        whitePool.removeAll { it.endByte <= emitByte }
        // Sentences already behind emitByte were removed just above; if none remain, nothing is
        // emitted.
        if (whitePool.isEmpty()) return
        val sents = whitePool.toList()
        whitePool.clear()
        // The range ends at the last sentence's end; audio after it stays unemitted for the next
        // cut.
        emitLiveSegment(sents, sents.last().endByte)
    }

    /** 达到 maxDurSec：按上限截断一段，保留 upper 之后的句子继续累积。 */
    private fun forceCutUpper() {
        if (whitePool.isEmpty()) return
        // upper is the byte where maxDurSec of audio after emitByte ends.
        val upper = emitByte + cfg.maxDurSec * cfg.bps
        // Example: pool ends 100, 300 and 700 with upper 500 give cutIdx 2, emitting the first two
        // sentences up to 300; if no sentence ends by upper, the first one is taken anyway so the
        // pool always shrinks.
        val cutIdx = whitePool.indexOfLast { it.endByte <= upper }.let { if (it >= 0) it + 1 else 1 }  // 至少切到第 1 条
        val sents = whitePool.subList(0, cutIdx).toList()
        // Removing from the front keeps the later sentences in order for the next cut.
        repeat(cutIdx) { whitePool.removeAt(0) }
        emitLiveSegment(sents, sents.last().endByte)
    }

    private fun emitLiveSegment(sents: List<SentenceMark>, endByteRaw: Int) {
        // Clamping keeps the range inside buffered audio and after emitByte; a clamped end at
        // emitByte yields no range.
        val endByte = endByteRaw.coerceIn(emitByte, writeByte)
        if (endByte <= emitByte) return
        // Sentence texts joined with newlines become the range's quick text.
        val text = sents.joinToString("\n") { it.text }.trim()
        // 无文本：落成静音段，不送转写。
        if (text.isEmpty()) {
            emitSilentRange(emitByte, endByte)
            return
        }

        // With deSilence the upload is a list of speech slices inside the range, adjusted by live
        // coverage; otherwise the full range is uploaded.
        val spans = if (cfg.deSilence) {
            // 段内 de-silence：用 sentences 作语音边界提示规划上传切片。
            val planned = TimelineMath.planSpeechSlices(sents, emitByte, endByte, writeByte, cfg.padBytes)
            // 结合实时覆盖区间修正上传计划。
            TimelineMath.robustUploadPlan(emitByte, endByte, planned, currentCoverage())
        } else {
            listOf(ByteSpan(emitByte, endByte))
        }
        // rangeIdSeq is post-incremented, so the first range of a session has id 0.
        val r = Range(rangeIdSeq++, emitByte, endByte, RangeState.PENDING, text, Producer.LIVE, spans)
        // emitByte moves only after the range has captured the old value as its start.
        emitByte = endByte
        ranges.add(r)
        // Hints ending at or before the new emitByte can no longer affect any cut.
        pruneLocalSpeechHints()

        val originalBytes = endByte - r.startByte
        val uploadBytes = spans.sumOf { it.end - it.start }
        log("live seg #${r.id} [${r.startByte},${r.endByte}) 理论=${originalBytes}B 实际上传=${uploadBytes}B deSilence=${cfg.deSilence}")
        debug(
            "range.emit id=${r.id} producer=LIVE original=${r.startByte}-${r.endByte} " +
                "originalBytes=$originalBytes uploadBytes=$uploadBytes deSilence=${cfg.deSilence} " +
                "sentenceCount=${sents.size} speechSlices=${formatSpans(spans)} " +
                "sentenceEndBytes=${sents.joinToString(prefix = "[", postfix = "]") { it.endByte.toString() }} " +
                "coverage=${formatSpans(currentCoverage())}"
        )
        // Transcription runs even though the range already has live text; that text serves as
        // fallback on failure or deadline.
        launchTranscribe(r)
    }

    private fun emitBatchSegment(start: Int, endRaw: Int) {
        val end = endRaw.coerceIn(start, writeByte)
        if (end <= start) return
        // Batch ranges start without text and without speech slices, so launchTranscribe uploads
        // the whole span.
        val r = Range(rangeIdSeq++, start, end, RangeState.PENDING, "", Producer.BATCH, emptyList())
        emitByte = end
        ranges.add(r)
        pruneLocalSpeechHints()
        debug(
            "range.emit id=${r.id} producer=BATCH original=${r.startByte}-${r.endByte} " +
                "originalBytes=${end - start} uploadBytes=${end - start} deSilence=false " +
                "speechSlices=[] reason=degraded_or_tail_full_upload"
        )
        launchTranscribe(r)
    }

    // 无本地语音提示的静音段：直接记为 COMMITTED 空文本，不送转写。
    private fun emitSilentRange(start: Int, end: Int) {
        if (end <= start) return
        val id = rangeIdSeq++
        ranges.add(Range(id, start, end, RangeState.COMMITTED, "", Producer.LIVE, emptyList()))
        emitByte = end
        pruneLocalSpeechHints()
        // Silent ranges are committed at once, so committedByte can move past them immediately.
        recomputeCommitted()
        debug(
            "range.silent id=$id original=$start-$end originalBytes=${end - start} " +
                "reason=local_speech_hint_absent"
        )
    }

    // 尾巴：有本地语音提示走批量转写，否则落成静音段。
    private fun finishRemainingTail() {
        if (emitByte >= writeByte) return
        if (hasLocalSpeechHint(emitByte, writeByte)) {
            emitBatchSegment(emitByte, writeByte)
            return
        }
        emitSilentRange(emitByte, writeByte)
    }

    /** 降级/恢复期：按 degradedSliceBytes 切满整片交给批量转写。 */
    private fun drainProducerB() {
        // During finish the remainder is sliced by handleFinish instead.
        if (finishing) return
        // Only whole slices are emitted; example: 2.5 slices of audio give two ranges and the half
        // slice waits for more audio or for finish.
        while (writeByte - emitByte >= cfg.degradedSliceBytes) {
            val start = emitByte
            val slicedEnd = start + cfg.degradedSliceBytes
            emitBatchSegment(start, slicedEnd)
        }
    }

    // ====================== 两级 producer ======================

    /** 把范围交给批量转写：本次最多 min(batchRetryMax, 剩余配额) 次尝试，另设单段截止定时；
     *  结果以 BatchDone 投回核心协程，被取消时不投递。 */
    private fun launchTranscribe(r: Range) {
        // Expired ranges are never relaunched.
        if (r.id in expiredBatchRanges) return
        val existing = batchJobs[r.id]
        // At most one active job per range.
        if (existing?.isActive == true) return
        val idx = ranges.indexOfFirst { it.id == r.id }
        if (idx >= 0) ranges[idx] = ranges[idx].copy(state = RangeState.TRANSCRIBING)

        // An empty slice list means the whole range is uploaded.
        val speechSlices = r.speechSlices.ifEmpty { listOf(ByteSpan(r.startByte, r.endByte)) }
        val job = SegmentJob(r.id, r.startByte, r.endByte, speechSlices)
        val epoch = batchEpoch
        val rangeId = r.id
        // Example: hard cap 6 with 4 attempts used leaves 2, so with batchRetryMax 3 this launch
        // may try twice.
        val remainingAttempts = (batchAttemptHardCap() - r.attempts).coerceAtLeast(0)
        val maxAttempts = minOf(cfg.batchRetryMax, remainingAttempts)
        // With no attempts left nothing runs and no result is posted.
        if (maxAttempts == 0) return
        val deadlineJob = batchDeadlineJobs[rangeId]
        // The deadline timer is created on the first launch and reused across relaunches, so
        // retries do not extend it.
        if (deadlineJob == null || !deadlineJob.isActive) {
            batchDeadlineJobs[rangeId] = scope.launch {
                delay(cfg.batchRangeDeadlineMs)
                post(Cmd.BatchExpired(epoch, rangeId))
            }
        }

        // Started lazily so the job is stored in batchJobs before its body can run.
        val coro = scope.launch(start = CoroutineStart.LAZY) {
            var attemptsUsed = 0
            fun attempt(): Boolean {
                attemptsUsed++
                return true
            }

            suspend fun callWithRetry(): Result<String>? {
                var pcm = ByteArray(0)
                // A failed buffer read leaves an empty array, and transcription is still attempted
                // with it.
                try { pcm = buffer.readSlices(speechSlices, cfg.gapBytes) } catch (ignored: Throwable) {}
                while (attempt()) {
                    debug(
                        "range.transcribe.start id=$rangeId attempt=$attemptsUsed " +
                            "original=${r.startByte}-${r.endByte} originalBytes=${r.endByte - r.startByte} " +
                            "uploadPcmBytes=${pcm.size} speechSlices=${formatSpans(speechSlices)} " +
                            "gapBytes=${cfg.gapBytes}"
                    )
                    // 纯文本转写：不传任何历史语境。
                    try {
                        val out = transcriber.transcribe(job, pcm)
                        debug("range.transcribe.success id=$rangeId attempt=$attemptsUsed textChars=${out.length}")
                        return Result.success(out)
                    } catch (ce: CancellationException) {
                        debug("range.transcribe.cancel id=$rangeId attempt=$attemptsUsed epoch=$epoch")
                        return null
                    } catch (t: Throwable) {
                        debug("range.transcribe.error id=$rangeId attempt=$attemptsUsed error=${t.javaClass.simpleName}: ${t.message}")
                        // Example with maxAttempts 2: the first error waits batchRetryBackoffMs
                        // and retries, the second returns the failure.
                        if (attemptsUsed >= maxAttempts) return Result.failure(t)
                        delay(cfg.batchRetryBackoffMs)
                    }
                }
                return null
            }

            // BatchDone reports attemptsUsed so handleBatchDone can add it to the range's total.
            callWithRetry()?.let { post(Cmd.BatchDone(epoch, rangeId, attemptsUsed, it)) }
        }
        batchJobs[rangeId] = coro
        coro.start()
    }

    /** reconciler：FAILED 范围若总次数未达 batchAttemptHardCap 且单段截止未到，重启 producer B。 */
    private fun reconcileFailed() {
        val cap = batchAttemptHardCap()
        for (i in ranges.indices) {
            val r = ranges[i]
            if (r.state != RangeState.FAILED || r.attempts >= cap) continue
            val job = batchDeadlineJobs[r.id]
            // Ranges without an active deadline timer, including expired ones, stay FAILED.
            if (job == null || !job.isActive) continue
            launchTranscribe(r)
        }
    }

    // Total attempts allowed per range across all launches.
    private fun batchAttemptHardCap(): Int = cfg.batchRetryMax * 2

    private fun cancelBatchWork() {
        batchJobs.values.forEach { it.cancel() }
        batchJobs.clear()
        batchDeadlineJobs.values.forEach { it.cancel() }
        batchDeadlineJobs.clear()
    }

    // ====================== 降级 / 恢复 ======================

    private fun degradeToBatch(reason: String) {
        // Does nothing for a core already degraded or stopped.
        if (health == LiveHealth.DEGRADED || health == LiveHealth.STOPPED) return
        closeCoverage()
        log("DEGRADE($reason) at byte=$writeByte")
        debug("live.degrade reason=$reason byte=$writeByte emitByte=$emitByte committedByte=$committedByte")
        health = LiveHealth.DEGRADED
        partial = ""
        whitePool.clear() // 丢弃候选池，剩余录音改走产出方 B
        live?.cancel(); live = null
        connectTimer?.cancel(); connectTimer = null
        gen++
        lastRecoverTick = tickCount
        statusNote = "已降级：批量转写（$reason）"
        // Audio already buffered past emitByte is sliced right away.
        drainProducerB()
    }

    // Unlike degradeToBatch, the pool and partial are kept and nothing is sliced here; the next
    // tick drains full slices.
    private fun degradeOrCooldown() {
        closeCoverage()
        health = LiveHealth.DEGRADED
        live?.cancel(); live = null
        gen++
        lastRecoverTick = tickCount
        statusNote = "已降级：批量转写"
        debug("live.degradeOrCooldown byte=$writeByte emitByte=$emitByte committedByte=$committedByte")
    }

    private fun startRecoveryTask() {
        // The cooldown restarts from this attempt, so a failing recovery waits a full cooldown
        // before the next.
        lastRecoverTick = tickCount
        health = LiveHealth.RECOVERING
        // The task starts at writeByte; in RECOVERING, audio is streamed to it while full batch
        // slices keep being drained.
        startLiveTask(writeByte)
        statusNote = "尝试恢复实时…"
    }

    /**
     * 恢复任务的回调（onReady/onFinalSentence/onPartial）都会调用：把 health 置 HEALTHY，
     * 清空候选池与草稿，并从当前 writeByte 重开覆盖窗口。
     */
    private fun promoteToHealthy() {
        health = LiveHealth.HEALTHY
        reconnectAttempts = 0
        // Pooled sentences from before the switch are dropped; emitByte stays where batch slicing
        // stopped, so audio between it and writeByte is cut later from the new task's sentences.
        whitePool.clear()
        partial = ""
        readyByte = writeByte
        coverOpenStart = writeByte
        statusNote = "聆听中…"
        log("RECOVER → HEALTHY at byte=$writeByte")
        debug("live.recover byte=$writeByte emitByte=$emitByte")
    }

    /** 起一个新的实时 ASR 任务：回调携带本任务 gen，过期则丢弃；并武装建连超时。 */
    private fun startLiveTask(originByte: Int) {
        // Pre-incrementing gen both invalidates callbacks from any previous task and tags this
        // one's.
        val myGen = ++gen
        liveTaskOriginByte = originByte
        val task = liveFactory()
        live = task
        debug("live.start gen=$myGen originByte=$originByte writeByte=$writeByte")
        // The listener only posts commands tagged with myGen, so it can be called from any thread.
        task.start(object : LiveAsr.Listener {
            override fun onReady() = post(Cmd.LiveReady(myGen))
            override fun onPartial(text: String) = post(Cmd.LivePartial(myGen, text))
            override fun onFinalSentence(text: String, beginMs: Int, endMs: Int) =
                post(Cmd.LiveFinal(myGen, text, beginMs, endMs))
            override fun onClosed() = post(Cmd.LiveClosed(myGen))
            override fun onError(message: String) = post(Cmd.LiveError(myGen, message))
        })
        connectTimer?.cancel()
        connectTimer = scope.launch {
            delay(cfg.connectTimeoutMs)
            post(Cmd.ConnectTimeout(myGen))
        }
    }

    // ====================== 工具 ======================

    private fun startWatchdog() {
        watchdog?.cancel()
        watchdog = scope.launch {
            // Ticks are posted every watchdogMs until cancelTimers cancels the job.
            while (isActive) { delay(cfg.watchdogMs); post(Cmd.Tick) }
        }
    }

    // Untracked delays such as reconnect, pause drain and finish timeout are not cancelled here;
    // their handlers recheck state.
    private fun cancelTimers() {
        watchdog?.cancel(); watchdog = null
        connectTimer?.cancel(); connectTimer = null
    }

    private fun recordLocalSpeechHint(start: Int, end: Int, bytes: ByteArray, len: Int) {
        if (end <= start || !hasSpeechEnergy(bytes, len)) return
        val last = localSpeechHints.lastOrNull()
        // Chunks starting within gapBytes of the last hint extend it; example: with gapBytes 3200,
        // hint 0-6400 and a speech chunk 8000-9600 merge into 0-9600.
        if (last != null && start <= last.end + cfg.gapBytes) {
            localSpeechHints[localSpeechHints.lastIndex] = ByteSpan(last.start, end)
        } else {
            localSpeechHints.add(ByteSpan(start, end))
        }
    }

    // 16 位小端 PCM：RMS 或峰值任一过阈即视为有语音。
    private fun hasSpeechEnergy(bytes: ByteArray, len: Int): Boolean {
        var sumSq = 0.0
        var peak = 0
        var samples = 0
        var i = 0
        // An odd trailing byte is ignored.
        while (i + 1 < len) {
            // Reads a little-endian signed 16-bit sample; example: bytes 0x10 then 0xFF give
            // 0xFF10, which as a short is -240, so its absolute value is 240.
            val v = ((bytes[i].toInt() and 0xff) or (bytes[i + 1].toInt() shl 8)).toShort().toInt()
            val a = abs(v)
            if (a > peak) peak = a
            sumSq += v.toDouble() * v.toDouble()
            samples++
            i += 2
        }
        // A chunk shorter than two bytes never counts as speech.
        if (samples == 0) return false
        return sqrt(sumSq / samples) >= LOCAL_SPEECH_RMS || peak >= LOCAL_SPEECH_PEAK
    }

    // True when clipping the hints to start..end leaves any span.
    private fun hasLocalSpeechHint(start: Int, end: Int): Boolean =
        TimelineMath.clip(localSpeechHints, start, end).isNotEmpty()

    private fun pruneLocalSpeechHints() {
        localSpeechHints.removeAll { it.end <= emitByte }
    }

    // finish：所有 PENDING/TRANSCRIBING 段落定且实时流收尾后才回 assemble 结果；scheduleTimeout 时挂 finishWaitMs 兜底超时。
    private fun tryCompleteFinish(scheduleTimeout: Boolean) {
        val stillPending = ranges.any { it.state == RangeState.PENDING || it.state == RangeState.TRANSCRIBING }
        if (stillPending || finishLiveDraining) {
            if (scheduleTimeout) {
                val epoch = batchEpoch
                // The timeout carries the current epoch so it cannot affect a later session.
                scope.launch { delay(cfg.finishWaitMs); post(Cmd.FinishTimeout(epoch)) }
            }
            return
        }
        completeFinish()
    }

    private fun completeFinish() {
        // Makes a repeated call after completion a no-op.
        if (health == LiveHealth.STOPPED && finishAck == null) return
        health = LiveHealth.STOPPED
        cancelTimers()
        cancelBatchWork()
        val ack = finishAck
        finishAck = null
        finishing = false
        finishLiveDraining = false
        // Assembly runs after health is STOPPED, so batch results arriving later are dropped by
        // handleBatchDone.
        ack?.complete(assemble())
    }

    private fun closeCoverage() {
        // An empty window, such as one opened at the current writeByte, adds no span.
        if (coverOpenStart >= 0 && coverOpenStart < writeByte) {
            coveredRanges.add(ByteSpan(coverOpenStart, writeByte))
        }
        coverOpenStart = -1
    }

    // 当前覆盖视图：已 close 的覆盖段 + 正在 open 的窗口
    private fun currentCoverage(): List<ByteSpan> {
        val result = mutableListOf<ByteSpan>()
        result.addAll(coveredRanges)
        if (coverOpenStart >= 0 && coverOpenStart < writeByte) {
            result.add(ByteSpan(coverOpenStart, writeByte))
        }
        return result
    }

    private fun recomputeCommitted() {
        var b = 0
        // Example: ranges 0-100 and 100-250 COMMITTED, 250-400 TRANSCRIBING and 400-500 COMMITTED
        // give committedByte 250.
        for (r in ranges.sortedBy { it.startByte }) {
            if (r.state == RangeState.COMMITTED) b = r.endByte else break
        }
        committedByte = b
    }

    private fun assemble(): FinalResult {
        val sorted = ranges.sortedBy { it.startByte }
        // 空文本的 COMMITTED 段（静音段）跳过，不进拼接。
        val text = sorted.filter { it.state == RangeState.COMMITTED && it.text.isNotBlank() }
            .joinToString("\n") { it.text }.trim()
        // The returned list is a sorted copy that still includes FAILED and silent ranges.
        return FinalResult(text, sorted.toList())
    }

    private fun emitSnapshot() {
        // Only pooled texts are exposed, not their byte marks.
        val pending = whitePool.map { it.text }
        val snap = CoreSnapshot(
            health,
            writeByte,
            emitByte,
            committedByte,
            partial,
            pending,
            ranges.sortedBy { it.startByte }.toList(),
            statusNote,
        )
        lastSnapshot = snap
        // Invoked on the core coroutine, so a slow callback delays the next command.
        onSnapshot?.invoke(snap)
    }

    private fun emptySnapshot() = CoreSnapshot(
        LiveHealth.STOPPED, 0, 0, 0,
        "", emptyList(), emptyList(), null,
    )

    // Example: a single span 100-300 prints as [100-300(200B)].
    private fun formatSpans(spans: List<ByteSpan>): String =
        spans.joinToString(prefix = "[", postfix = "]") { "${it.start}-${it.end}(${it.end - it.start}B)" }
}
