package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** hasFailedSlice 的 flatMapLatest lambda 体，与 slicePending 同一模式。 */
internal suspend fun SessionManager.emitHasFailedSlice(collector: FlowCollector<Boolean>, recording: Recording?) {
        // Without a recording there can be no failed slice, so one false is emitted before
        // completing.
        val flow = if (recording == null) {
            flowOf(false)
        } else {
            db.sliceDao().observeByRecordingId(recording.id)
                .mapHasFailedSlice()
        }
        collector.emitAll(flow)
    }
