/*
 * Suspends, polling every 150 ms, until no segment in the list is PENDING; an empty list returns
 * at once.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.core.realtime.RtSeg
import com.elvetec.easytype.core.realtime.RtSegState
import kotlinx.coroutines.delay

suspend fun waitForPendingSegments(segments: List<RtSeg>) {
    while (segments.any { it.state == RtSegState.PENDING }) {
        delay(150)
    }
}
