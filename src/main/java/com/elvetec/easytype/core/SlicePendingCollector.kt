package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus

import kotlinx.coroutines.flow.FlowCollector

/** Emits true to [downstream] when any slice is PENDING or PROCESSING, false otherwise. */
class SlicePendingCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<List<Slice>> {
    override suspend fun emit(value: List<Slice>) {
        // An empty list gives false; any() stops at the first PENDING or PROCESSING slice.
        val hasPending = value.any {
            it.status == SliceStatus.PENDING || it.status == SliceStatus.PROCESSING
        }
        downstream.emit(hasPending)
    }
}
