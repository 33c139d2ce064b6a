/*
 * Passes the item and new text to holder.updateTerm exactly as updateTermFromGlossaryScreen does,
 * adding no checks of its own.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.ui.state.GlossaryStateHolder

suspend fun updateTermFromGlossarySettings(
    holder: GlossaryStateHolder,
    item: GlossaryItem,
    text: String,
) {
    holder.updateTerm(item, text)
}
