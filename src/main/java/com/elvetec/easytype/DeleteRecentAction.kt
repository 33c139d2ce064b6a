/*
 * Zero-argument callback that passes its stored id to the delete function when invoked.
 */
package com.elvetec.easytype

internal class DeleteRecentAction(
    private val del: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        del(id)
    }
}
