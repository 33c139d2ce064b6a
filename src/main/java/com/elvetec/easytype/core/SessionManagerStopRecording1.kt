package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording

/** 停录后对更新后的录音做实时结果收尾并出稿。 */
internal suspend fun SessionManager.finalizeUpdatedRecording(updated: Recording) {
        finalizeRealtimeAndDeliver(updated, beginUseCase = false)
    }
