package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingFileManager
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TranscriptionOrchestrator(
    private val db: AppDatabase,
    private val fileManager: RecordingFileManager,
    private val logger: Logger,
) {

    // In-flight per-slice transcription tasks, keyed by slice id.
    private val activeSliceTasks = ConcurrentHashMap<String, ActiveSliceTask>()

    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the scope and every other
     * retry launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 9. Finalization —————————————————————————————————————————————————————————

    /**
     * Hard guard: kills any still-outstanding slice transcription Jobs for this
     * recording, then marks every PENDING or PROCESSING slice as having missed
     * its deadline.
     */
    private suspend fun expireOutstandingSlices(recordingId: String) {
        // Cancel active per-slice Jobs first so they stop writing transcripts
        // that would race against our final state.
        val activeTasks = activeSliceTasks.filterValues { it.recordingId == recordingId }
        // filterValues returns a new map, so this snapshot still holds each task's
        // sliceReadyEpochMs even if tasks leave activeSliceTasks while they cancel.
        activeTasks.values.forEach { task ->
            task.job.cancel(CancellationException("recording finalization deadline exceeded"))
        }

        val slices = db.sliceDao().getByRecordingId(recordingId)

        // Two-pass approach: collect outstanding slices, then mark each one.
        // The filter prevents markSliceDeadlineExceeded from running on PROCESSED/LOST slices.
        slices
            .filter { it.status == SliceStatus.PENDING || it.status == SliceStatus.PROCESSING }
            .forEach { slice ->
                val activeTask = activeTasks[slice.id]
                // A slice with a running task is timed from when it became ready; otherwise its
                // last update time is used.
                markSliceDeadlineExceeded(slice, activeTask?.sliceReadyEpochMs ?: slice.updatedAt)
            }
    }

    // 10. Public helper — resolveRetryMode ————————————————————————————————————

    /**
     * Inspects current DB state to determine which retry strategy applies.
     *
     * **Decision rules:**
     *
     * REPROCESS   — there is at least one non-LOST slice and every non-LOST
     *               slice has rawText != null.
     *
     * FAILED_ONLY — otherwise, when at least one FAILED, PENDING or PROCESSING
     *               slice still has its audio file present.
     *
     * null        — all retryable slices have their audio file deleted. Caller
     *               should report failure.
     */
    suspend fun resolveRetryMode(recordingId: String): RetryMode? {
        val allSlices = db.sliceDao().getByRecordingId(recordingId)
        val nonLost = allSlices.filter { it.status != SliceStatus.LOST }

        // The emptiness check matters because all() is true on an empty list, so a recording whose
        // slices are all LOST would otherwise get REPROCESS.
        if (nonLost.isNotEmpty() && nonLost.all { it.rawText != null }) {
            return RetryMode.REPROCESS
        }

        val retryable = allSlices.filter {
            it.status == SliceStatus.FAILED ||
            it.status == SliceStatus.PENDING ||
            it.status == SliceStatus.PROCESSING
        }
        // Only FAILED, PENDING and PROCESSING slices count, so leftover audio of PROCESSED or LOST
        // slices does not make FAILED_ONLY available.
        val anyAudioExists = retryable.any { fileManager.fileForSlice(it.filename).exists() }
        return if (anyAudioExists) RetryMode.FAILED_ONLY else null
    }

    /**
     * Returns the appropriate retry mode for Regenerate. Returns FULL if any
     * slice file exists locally, REPROCESS if no audio files exist.
     */
    suspend fun resolveRegenerateMode(recordingId: String): RetryMode {
        val slices = db.sliceDao().getByRecordingId(recordingId)
        // Every slice is checked whatever its status, so one surviving file of a LOST or PROCESSED
        // slice is enough for FULL.
        return if (slices.any { fileManager.fileForSlice(it.filename).exists() }) {
            RetryMode.FULL
        } else {
            RetryMode.REPROCESS
        }
    }

    // 11. Public helpers — retry / regenerate / retryFailed ——————————————————

    fun retry(recordingId: String, mode: RetryMode) {
        scope.launch {
            retryInternal(recordingId, mode)
        }
    }

    /**
     * Resolves the retry mode from DB state and runs it.
     */
    fun retryFailed(recordingId: String) {
        scope.launch {
            // Null means no retryable slice has audio, so nothing is retried.
            val mode = resolveRetryMode(recordingId) ?: run {
                logger.warn("Orchestrator", "retryFailed: no retryable slices for $recordingId")
                return@launch
            }
            retryInternal(recordingId, mode)
        }
    }

}
