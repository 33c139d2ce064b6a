/*
 * Transcribes every target slice concurrently in the caller's scope, reading each slice's file and
 * using the orchestrator's retrying transcription under a timeout. Results are collected by slice
 * index.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.Slice
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withTimeout

class RetranscribeAllScope(
    private val targets: List<Slice>,
    private val orchestrator: TranscriptionOrchestrator,
    private val overrideAsrRef: ModelRef?,
    private val glossaryPrompt: String,
) {
    suspend fun run(scope: kotlinx.coroutines.CoroutineScope): Map<Int, RetranscribeSliceResult> {
        return targets.map { slice ->
            scope.async {
                // A separate provider is created for each slice.
                val provider = orchestrator.createProvider(overrideAsrRef)
                val bytes = orchestrator.fileManager.fileForSlice(slice.filename).readBytes()
                // withTimeout throws after 52 seconds, and awaitAll then rethrows, so one slow
                // slice fails the whole run.
                slice.sliceIndex to withTimeout(52_000) {
                    orchestrator.transcribeOnceWithRetry(provider, bytes, glossaryPrompt)
                }
            }
        }.awaitAll().toMap()
    }
}
