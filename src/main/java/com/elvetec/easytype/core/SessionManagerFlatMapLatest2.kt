package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** slicePending 的 flatMapLatest lambda 体。 */
internal suspend fun SessionManager.emitSlicePending(collector: FlowCollector<Boolean>, recording: Recording?) {
        // With no recording nothing can be pending, so a single false is emitted and the flow
        // completes.
        val flow = if (recording == null) {
            flowOf(false)
        } else {
            db.sliceDao().observeByRecordingId(recording.id)
                .mapSlicePending()
        }
        collector.emitAll(flow)
    }
