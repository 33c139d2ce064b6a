package com.elvetec.easytype.ui

import kotlinx.coroutines.delay

/**
 * Polls every 150 ms and returns only once no segment is PENDING, so it loops until something else
 * changes those states or the caller is cancelled.
 */
suspend fun waitForPendingSegments(segments: List<Seg>) {
    while (segments.any { it.state == SegState.PENDING }) {
        delay(150)
    }
}
