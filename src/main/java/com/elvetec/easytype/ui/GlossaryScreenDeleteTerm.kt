/*
 * Removes a glossary item by handing it straight to holder.deleteTerm, suspending until that
 * returns.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.ui.state.GlossaryStateHolder

suspend fun deleteTermFromGlossaryScreen(
    holder: GlossaryStateHolder,
    item: GlossaryItem,
) {
    holder.deleteTerm(item)
}
