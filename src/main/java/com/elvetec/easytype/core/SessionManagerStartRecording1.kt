package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus

/** 把该分片标记为 COMPLETED 并清空错误信息（不删除）；更新失败时忽略。 */
internal suspend fun SessionManager.markSliceCompleted(slice: Slice) {
        // runCatching swallows update errors, so a failed write leaves the slice in its earlier
        // status.
        runCatching {
            db.sliceDao().update(
                slice.copy(
                    status = SliceStatus.COMPLETED,
                    errorMessage = ""
                )
            )
        }
    }
