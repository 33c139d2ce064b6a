package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording
import kotlinx.coroutines.CancellationException

/** 把录音行写入 DB。 */
internal suspend fun SessionManager.insertRecording(recording: Recording) {
                try {
                    // A failed insert returns normally, so the caller cannot tell the row is
                    // missing; only a cancellation is rethrown.
                    db.recordingDao().insert(recording)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    // 写失败不向上抛，只记日志。
                    logger.warn("SessionManager", "recording insert failed: ${e.message}")
                }
}
