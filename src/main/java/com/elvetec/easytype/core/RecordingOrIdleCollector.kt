package com.elvetec.easytype.core

import kotlinx.coroutines.flow.FlowCollector

/** Forwards a state to [downstream] only when it is RECORDING or IDLE. */
class RecordingOrIdleCollector(
    private val downstream: FlowCollector<SessionState>
) : FlowCollector<SessionState> {
    override suspend fun emit(value: SessionState) {
        // Other states are dropped silently; repeated values still pass, so RECORDING twice emits
        // twice.
        if (value == SessionState.RECORDING || value == SessionState.IDLE) {
            downstream.emit(value)
        }
    }
}
