/*
 * Gives each non-lost slice its own coroutine in the supplied scope, calling the orchestrator's
 * transcribeWithinDeadline.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RetryNonLostSlices (
    private val nonLostSlices: List<Slice>,
    private val orchestrator: TranscriptionOrchestrator,
) {

    suspend fun launchRetries(scope: CoroutineScope) {
        nonLostSlices.forEach {
            // The calls run concurrently and may finish in any order.
            scope.launch {
                orchestrator.transcribeWithinDeadline(it)
            }
        }
    }

}
