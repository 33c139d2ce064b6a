/*
 * Drives TranscriptCore from start to finish on a single-thread coroutine scope, with a scripted
 * live link and a lambda transcriber, and checks the snapshots and finish results it gives. The
 * fake LiveAsr keeps the listener the core passes to start, so each test can inject ready, error,
 * sentence and partial events itself. feedSpeech pushes 3200-byte chunks, await polls snapshot()
 * every 10 ms for up to 10 s, and finish runs finishUp under a 10 s timeout. Most tests call begin
 * and wait for HEALTHY before feeding, and the scope is cancelled after each test.
 */
package com.elvetec.easytype.core.engine

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import com.elvetec.easytype.core.realtime.ByteArrayAudioBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.Executors

/** The rules the realtime jobs rest on: segment cut and commit, retries, batch fallback, assembly order. */
class TranscriptCoreTest {
    /**
     * One thread runs all of the core's coroutines one at a time, apart from the test thread that
     * feeds and polls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    /**
     * Watchdog and backoffs of 10–20 ms let reconnects and retries finish well inside the 10 s
     * polling budget. minDurSec = 1 lets one second of fed audio (32000 bytes) cut a range.
     */
    private val cfg = CoreConfig(
        minDurSec = 1, minChars = 1, degradedSliceSec = 1, watchdogMs = 20,
        reconnectBackoffMs = 10, batchRetryBackoffMs = 10, finishWaitMs = 5000,
    )
    /**
     * Set by the fake start, so after a reconnect it points at the newest link's listener.
     */
    private var listener: LiveAsr.Listener? = null

    /** A live link that is ready at once (or fails at once); the test speaks for it through [listener]. */
    private fun live(fails: Boolean = false): () -> LiveAsr = {
        object : LiveAsr {
            override fun start(listener: LiveAsr.Listener) {
                this@TranscriptCoreTest.listener = listener
                // With fails set, every connect attempt reports an error at once, which is how the
                // last test pushes the core into DEGRADED.
                if (fails) listener.onError("down") else listener.onReady()
            }
            override fun sendAudio(bytes: ByteArray, len: Int) {}
            /**
             * Closing is reported at once, through the most recently stored listener.
             */
            override fun finish() { listener?.onClosed() }
            override fun cancel() {}
        }
    }

    /**
     * The transcriber ignores the PCM and answers per job, so each test picks text, delay or
     * failure by job id.
     */
    private fun core(live: () -> LiveAsr, transcribe: suspend (SegmentJob) -> String) =
        TranscriptCore(scope, cfg, live, object : SegmentTranscriber {
            override suspend fun transcribe(job: SegmentJob, pcm: ByteArray) = transcribe(job)
        }, ByteArrayAudioBuffer())

    /**
     * Checks the predicate on a fresh snapshot every 10 ms. On timeout the error message carries
     * the last snapshot.
     */
    private fun await(core: TranscriptCore, what: (CoreSnapshot) -> Boolean): CoreSnapshot {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            core.snapshot().takeIf(what)?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("not reached: ${core.snapshot()}")
    }

    /** [seconds] of a loud tone, so the core's local speech hint sees speech. */
    private fun feedSpeech(core: TranscriptCore, seconds: Int) {
        // 3200 bytes are 1600 little-endian 16-bit samples. The high (odd) bytes flip between 0x10
        // and -0x10 every 10 samples, giving a ±4096 square wave. Ten chunks make 32000 bytes, one
        // fed second.
        val chunk = ByteArray(3200) { i -> if (i % 2 == 1) (if (i % 40 < 20) 0x10 else -0x10).toByte() else 0 }
        repeat(seconds * 10) { core.feed(chunk, chunk.size) }
    }

    /** Starts [core] with a healthy live stream, feeds two seconds of speech and two live sentences over it. */
    private fun speakTwoSentences(core: TranscriptCore) {
        core.begin()
        await(core) { it.health == LiveHealth.HEALTHY }
        feedSpeech(core, 2)
        // Waits until both seconds are buffered, so the sentence times fall on audio the core
        // already holds.
        await(core) { it.writeByte == 64_000 }
        // At 32 bytes per ms, 0–1000 and 1000–2000 ms map to bytes 0–32000 and 32000–64000.
        listener!!.onFinalSentence("one", 0, 1000)
        listener!!.onFinalSentence("two", 1000, 2000)
    }

    /**
     * withTimeout turns a hung finish into a test failure instead of a stalled run.
     */
    private fun finish(core: TranscriptCore, quick: Boolean = false) = runBlocking { withTimeout(10_000) { core.finishUp(quick) } }

    @After
    fun stop() = scope.cancel()

    @Test
    fun liveSentencesCutRangesThatCommitInPrefixOrderAndAssembleByPosition() {
        val firstGate = CompletableDeferred<Unit>()
        // Job 0 blocks on firstGate, so job 1 is always transcribed first.
        val core = core(live()) { job -> if (job.id == 0) firstGate.await(); "batch ${job.id}" }
        speakTwoSentences(core)

        // The second range is re-transcribed first; the committed prefix still stops before the first.
        val s = await(core) { it.ranges.size == 2 && it.ranges[1].state == RangeState.COMMITTED }
        assertEquals(listOf(0, 32_000), s.ranges.map { it.startByte })
        assertEquals("one", s.ranges[0].text)
        // Range 1 is committed, but the committed prefix cannot pass range 0, which is still
        // pending, so it stays at 0.
        assertEquals(0, s.committedByte)
        firstGate.complete(Unit)
        assertEquals(64_000, await(core) { it.ranges.all { r -> r.state == RangeState.COMMITTED } }.committedByte)

        val result = finish(core)
        // Text is joined by range position, not by completion order, even though job 1 finished
        // first.
        assertEquals("batch 0\nbatch 1", result.rawText)
        assertNull(TimelineMath.checkRangeInvariants(result.ranges))
    }

    @Test
    fun failedTranscriptionIsRetriedAndKeepsTheLiveTextWhenAttemptsRunOut() {
        val calls = mutableMapOf<Int, Int>()
        val core = core(live()) { job ->
            val n = synchronized(calls) { calls.merge(job.id, 1, Int::plus)!! }
            // Job 0 fails only on its first call, while job 1 fails on every call. So range 0 ends
            // with batch text after 2 attempts, and range 1 uses all batchRetryMax attempts and
            // keeps its live sentence.
            if (job.id == 1 || n == 1) throw java.io.IOException("HTTP 500 #$n")
            "batch ${job.id}"
        }
        speakTwoSentences(core)

        val result = finish(core)
        assertEquals("batch 0\ntwo", result.rawText)
        assertEquals(listOf(2, cfg.batchRetryMax), result.ranges.map { it.attempts })
        // The producer stays LIVE for both ranges, even though range 0's text came from the batch
        // model.
        assertEquals(listOf(Producer.LIVE, Producer.LIVE), result.ranges.map { it.producer })
    }

    @Test
    fun lateLiveTextDuringFinishKeepsTheSentencesOfALiveRange() {
        val gate = CompletableDeferred<Unit>()
        // Sentences shorter than minDurSec stay pooled, so finishing cuts both into one live range.
        val core = TranscriptCore(scope, cfg.copy(minDurSec = 5), live(), object : SegmentTranscriber {
            override suspend fun transcribe(job: SegmentJob, pcm: ByteArray): String { gate.await(); throw java.io.IOException("down") }
        }, ByteArrayAudioBuffer())
        speakTwoSentences(core)
        // UNDISPATCHED runs finishUp on this thread up to its first suspension, so finishing has
        // already begun when the partial arrives.
        val done = scope.async(start = CoroutineStart.UNDISPATCHED) { core.finishUp(false) }
        listener!!.onPartial("two more")
        gate.complete(Unit)

        assertEquals("one\ntwo", runBlocking { withTimeout(10_000) { done.await() } }.rawText)
    }

    @Test
    fun uploadKeepsOnlySpeechTheLiveLinkHeardButAllAudioItMissedWhileReconnecting() {
        val jobs = java.util.Collections.synchronizedList(mutableListOf<SegmentJob>())
        val core = core(live()) { job -> jobs += job; "batch ${job.id}" }
        core.begin()
        await(core) { it.health == LiveHealth.HEALTHY }
        feedSpeech(core, 1)
        await(core) { it.writeByte == 32_000 }
        // 200–800 ms covers bytes 6400–25600 of the first task.
        listener!!.onFinalSentence("one", 200, 800)
        await(core) { it.ranges.size == 1 }
        // The link drops; the audio fed before it reconnects is only buffered.
        listener!!.onError("reset")
        feedSpeech(core, 1)
        await(core) { it.health == LiveHealth.HEALTHY && it.writeByte == 64_000 }
        feedSpeech(core, 1)
        await(core) { it.writeByte == 96_000 }
        listener!!.onFinalSentence("two", 0, 1000) // relative to the new task's start (byte 64000)

        val result = finish(core)
        // The first range ends where sentence one ends (25600). The second runs on to the end of
        // the second sentence (96000).
        assertEquals(listOf(0 to 25_600, 25_600 to 96_000), result.ranges.map { it.startByte to it.endByte })
        // Heard audio goes up as its sentences (padded); the stretch the link missed (32000-64000) goes up whole.
        val pad = cfg.padBytes
        // The heard sentence goes up padded by padBytes before its start (6400 − pad) and ends at
        // 25600.
        assertEquals(listOf(ByteSpan(6_400 - pad, 25_600)), jobs.first { it.id == 0 }.speechSlices)
        // The stretch the link missed (32000–64000) and the second heard sentence (64000–96000) go
        // up as one span.
        assertEquals(listOf(ByteSpan(32_000, 96_000)), jobs.first { it.id == 1 }.speechSlices)
    }

    @Test
    fun liveLinkThatKeepsFailingFallsBackToBatchSlicesAndStillFinishes() {
        // The start byte divided by 32000 gives the slice index, so the text shows which slice was
        // sent.
        val core = core(live(fails = true)) { job -> "slice ${job.startByte / 32_000}" }
        core.begin()
        val degraded = await(core) { it.health == LiveHealth.DEGRADED }
        assertTrue(degraded.statusNote!!.startsWith("已降级"))
        // Three fed seconds with degradedSliceSec = 1 should give three one-second batch slices.
        feedSpeech(core, 3)

        val result = finish(core)
        assertEquals("slice 0\nslice 1\nslice 2", result.rawText)
        // Every range is batch-made and exactly 32000 bytes long.
        assertTrue(result.ranges.all { it.producer == Producer.BATCH && it.endByte - it.startByte == 32_000 })
        assertNull(TimelineMath.checkRangeInvariants(result.ranges))
    }
}
