/*
 * Starts one coroutine per slice in the caller's scope, each passing that slice to the
 * orchestrator's transcribeWithinDeadline.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RetryIncompleteSlices(
    private val incompleteSlices: List<Slice>,
    private val orchestrator: TranscriptionOrchestrator,
) {

    suspend fun launchRetries(scope: CoroutineScope) {
        incompleteSlices.forEach {
            // Not awaited, so launchRetries returns before any transcription finishes; an empty
            // list launches nothing.
            scope.launch {
                orchestrator.transcribeWithinDeadline(it)
            }
        }
    }

}
