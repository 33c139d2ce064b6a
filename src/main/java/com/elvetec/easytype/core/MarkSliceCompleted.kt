package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus

suspend fun markSliceCompleted(manager: SessionManager, slice: Slice) {
        // Any exception from the update is rethrown, so callers see the failure.
        kotlin.runCatching {
            val dao = manager.db.sliceDao()
            // Clearing error means a slice that failed earlier keeps no stale message.
            dao.update(slice.copy(
                    status = SliceStatus.COMPLETED,
                    error = ""
                ))
        }.getOrThrow()
    }
