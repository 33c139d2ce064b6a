package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps each slice list from [source] to whether any slice is still pending or processing. */
class SlicePendingFlow(
    private val source: Flow<List<Slice>>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // One Boolean is emitted per list, so repeated false or true values are not collapsed.
        source.collect(SlicePendingCollector(collector))
    }
}
