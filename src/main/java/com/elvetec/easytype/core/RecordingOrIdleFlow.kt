package com.elvetec.easytype.core

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Passes on only RECORDING and IDLE states from [source]. */
class RecordingOrIdleFlow(
    private val source: Flow<SessionState>
) : Flow<SessionState> {
    override suspend fun collect(collector: FlowCollector<SessionState>) {
        // Each collect subscribes to source anew and wraps that collector as the downstream.
        source.collect(RecordingOrIdleCollector(collector))
    }
}
