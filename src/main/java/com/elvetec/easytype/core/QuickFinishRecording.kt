package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording

/**
 * Always passes true as the second argument to finalizeRealtimeAndDeliver.
 */
suspend fun quickFinishRecording(manager: SessionManager, updated: Recording) {
            manager.finalizeRealtimeAndDeliver(updated, true)
        }
