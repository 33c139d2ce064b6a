/*
 * Zero-argument callback that hands its stored id to onOpenRecent when invoked.
 */
package com.elvetec.easytype

internal class OpenRecentAction(
    private val onOpenRecent: (String) -> Unit,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        onOpenRecent(id)
    }
}
