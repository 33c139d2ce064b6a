/*
 * Captures a recording and its edited text so a later suspend invoke saves them through the
 * holder's saveEdited.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.ui.state.RecordingListStateHolder

internal class _RecordingListSaveEditedAction(private val holder: RecordingListStateHolder, private val recording: Recording, private val text: String) {
    suspend operator fun invoke() { holder.saveEdited(recording, text) }
}
