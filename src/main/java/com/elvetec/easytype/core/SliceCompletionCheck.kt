package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording

import kotlinx.coroutines.flow.first

/** Suspends until no slice of [recording] is PENDING or PROCESSING. */
internal suspend fun SessionManager.awaitSlicesDone(recording: Recording): Boolean {
    // Only ever returns true; an empty recording returns on the first list.
    return SliceCompletionFlow(db.sliceDao().observeByRecordingId(recording.id)).first { it }
}
