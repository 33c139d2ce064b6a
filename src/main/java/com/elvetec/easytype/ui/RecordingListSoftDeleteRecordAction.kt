/*
 * Captures one recording so a later suspend invoke passes it to the holder's softDelete.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.ui.state.RecordingListStateHolder

private class _RecordingListSoftDeleteRecordAction(private val holder: RecordingListStateHolder, private val rec: Recording) {
    suspend operator fun invoke() { holder.softDelete(rec) }
}
