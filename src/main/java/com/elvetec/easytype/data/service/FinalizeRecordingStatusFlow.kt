/*
 * Maps each slice list from the source to true once nothing is pending or processing, publishing
 * completed/total progress on the orchestrator and logging counts.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import kotlinx.coroutines.flow.Flow

class FinalizeRecordingStatusFlow(
    private val source: Flow<List<Slice>>,
    private val orchestrator: TranscriptionOrchestrator,
) : Flow<Boolean> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Boolean>) {
        source.collect { slices ->
            val pending = slices.count { it.status == SliceStatus.PENDING || it.status == SliceStatus.PROCESSING }
            val completed = slices.count { it.status == SliceStatus.COMPLETED }
            val failed = slices.count { it.status == SliceStatus.FAILED }
            // Failed slices count toward the total but not toward completed: 3 completed and 1
            // failed of 5 gives 3 to 5.
            orchestrator._progress.value = completed to slices.size
            orchestrator.logger.info("Orchestrator", "slices status: $completed completed, $failed failed, $pending pending, ${slices.size} total")
            // An empty list emits true.
            collector.emit(pending == 0)
        }
    }
}
