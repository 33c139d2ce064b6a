package com.elvetec.easytype.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/** Returns to IDLE after [seconds] if the session is still in CONFIRMING. */
internal suspend fun SessionManager.scheduleConfirmAutoDismissBody(seconds: Int) {
    // Seconds become milliseconds in Long, so 3 waits 3000 ms; zero or a negative count returns at
    // once.
    delay(seconds * 1000L)
    // Re-check state under lock — if user acted, we're no longer in CONFIRMING.
    stateMutex.withLock {
        if (_state.value == SessionState.CONFIRMING) {
            logger.info("SessionManager", "confirm panel auto-dismissed after ${seconds}s → IDLE")
            resetToIdleLocked()
        }
    }
}
