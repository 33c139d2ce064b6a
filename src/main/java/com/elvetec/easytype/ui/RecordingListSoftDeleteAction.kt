/*
 * Binds a holder and a recording so a later suspend invoke soft-deletes that recording.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.ui.state.RecordingListStateHolder

internal class _RecordingListSoftDeleteAction(private val holder: RecordingListStateHolder, private val recording: Recording) {
    suspend operator fun invoke() { holder.softDelete(recording) }
}
