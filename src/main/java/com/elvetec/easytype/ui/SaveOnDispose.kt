/*
 * Compose effect cleanup that, on disposal, saves the edited text only when it differs from the
 * initial text.
 */
package com.elvetec.easytype.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.elvetec.easytype.data.model.Recording

class SaveOnDispose(
    private val latestSave: State<Triple<Recording, String, String>>,
    private val onSaveEdited: (Recording, String) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // The state is read at disposal, so the latest triple is used.
        val (rec, edited, initial) = latestSave.value
        if (edited != initial) onSaveEdited(rec, edited)
    }
}
