package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingFileManager
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class TranscriptionOrchestrator(
    private val db: AppDatabase,
    private val logger: Logger,
    private val fileManager: RecordingFileManager,
    private val maxRetries: Int,
) {
    private val activeSliceTasks = ConcurrentHashMap<String, ActiveSliceTask>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun onSliceReady(slice: Slice) {
        logger.info("Orchestrator", "slice ${slice.sliceIndex} ready, starting transcription")
        lateinit var activeTask: ActiveSliceTask
        // Started lazily so the task is registered before it can remove itself.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try {
                transcribeWithinDeadline(slice)
            } finally {
                // Two-argument remove deletes the entry only if it still maps to this task, so a
                // newer task registered for the same slice id stays in the map.
                activeSliceTasks.remove(slice.id, activeTask)
            }
        }
        activeTask = ActiveSliceTask(
            recordingId = slice.recordingId,
            updatedAt = slice.updatedAt,
            job = job,
        )
        // Only one task runs per slice id: a repeat call replaces the earlier task and cancels it.
        activeSliceTasks.put(slice.id, activeTask)?.job?.cancel()
        job.start()
    }

    fun cancelRecordingTasks(recordingId: String) {
        activeSliceTasks.values
            .filter { it.recordingId == recordingId }
            .forEach { task -> task.job.cancel(CancellationException("recording cancelled")) }
    }

    private suspend fun transcribeWithinDeadline(slice: Slice) {
        try {
            withTimeout(ASR_DEADLINE_MS) {
                transcribeSlice(slice)
            }
        } catch (e: TimeoutCancellationException) {
            markSliceDeadlineExceeded(slice)
        }
    }

    /**
     * Elapsed time counts from slice readiness and is clamped at 0, e.g. ready at 1000 and
     * completed at 53500 gives 52500.
     */
    private suspend fun markSliceDeadlineExceeded(slice: Slice, sliceReadyEpochMs: Long = slice.updatedAt) {
        val completedAt = System.currentTimeMillis()
        val sliceDao = db.sliceDao()
        val current = sliceDao.getById(slice.id) ?: slice
        // A slice that has already left PENDING or PROCESSING is never overwritten. If the row is
        // gone, the passed slice is used.
        if (current.status != SliceStatus.PENDING && current.status != SliceStatus.PROCESSING) return

        val message = "ASR deadline exceeded (${ASR_DEADLINE_MS}ms)"
        val providerName = current.provider ?: "unknown"
        // Any failure resolving or reading the audio file records a size of 0.
        val audioSizeBytes = runCatching {
            fileManager.fileForSlice(current.filename).length()
        }.getOrDefault(0L)
        val debug = buildSliceAsrDebug(
            slice = current,
            providerName = providerName,
            audioSizeBytes = audioSizeBytes,
            responseText = null,
            responseRawJson = null,
            attemptCount = maxRetries,
            lastErrorStage = null,
            lastErrorClass = message,
            previousRequestDebug = current.debugInfo,
            sliceReadyEpochMs = sliceReadyEpochMs,
            providerResponseStartedAt = null,
            providerResponseFinishedAt = null,
            providerRequestElapsedMs = (completedAt - sliceReadyEpochMs).coerceAtLeast(0L),
        )
        sliceDao.update(
            current.copy(
                status = SliceStatus.FAILED,
                debugInfo = debug,
                processingErrorMessage = message,
                updatedAt = completedAt,
            )
        )
        logger.error("Orchestrator", "slice ${slice.sliceIndex} exceeded ${ASR_DEADLINE_MS}ms deadline")
    }

    private companion object {
        const val ASR_DEADLINE_MS = 52_000L
    }
}
