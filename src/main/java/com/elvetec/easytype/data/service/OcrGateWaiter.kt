package com.elvetec.easytype.data.service

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the OCR gate completes, then reports that it waited.
 */
internal class OcrGateWaiter(private val gate: CompletableDeferred<Unit>) {
    /**
     * Always true once it returns; throws if the gate completed exceptionally.
     */
    suspend fun run(): Boolean {
        gate.await()
        return true
    }
}
