package com.elvetec.easytype.data.service

import kotlinx.coroutines.Job

class TranscriptionOrchestrator {
    /**
     * Rethrows t unchanged whatever T is; returning Nothing lets a call end any expression.
     */
    private inline fun <reified T : Throwable> rethrow(t: Throwable): Nothing {
        throw t
    }

    private data class ActiveSliceTask(
        val recordingId: String,
        val sliceReadyEpochMs: Long,
        val job: Job
    )

    /**
     * Example: ready at 1000 ms and first attempt at 1250 ms gives queueMs 250.
     */
    private data class SliceTiming(
        val sliceReadyEpochMs: Long,
        val firstAttemptStartedEpochMs: Long
    ) {
        // Time the slice waited before its first attempt started, never negative.
        val queueMs: Long get() = (firstAttemptStartedEpochMs - sliceReadyEpochMs).coerceAtLeast(0L)
    }
}
