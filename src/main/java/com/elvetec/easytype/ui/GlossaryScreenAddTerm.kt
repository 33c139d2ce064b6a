/*
 * Passes the new term unchanged to holder.addTerm and suspends until done.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.ui.state.GlossaryStateHolder

suspend fun addTermFromGlossaryScreen(
    holder: GlossaryStateHolder,
    term: String,
) {
    holder.addTerm(term)
}
