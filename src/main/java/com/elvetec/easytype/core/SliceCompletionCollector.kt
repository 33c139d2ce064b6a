package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus

import kotlinx.coroutines.flow.FlowCollector

/** Maps each slice list to whether no slice is still PENDING or PROCESSING. */
internal class SliceCompletionCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<List<Slice>> {
    override suspend fun emit(value: List<Slice>) {
        // An empty list counts as done, because none is true when there are no slices.
        val allDone = value.none {
            it.status == SliceStatus.PENDING || it.status == SliceStatus.PROCESSING
        }
        downstream.emit(allDone)
    }
}
