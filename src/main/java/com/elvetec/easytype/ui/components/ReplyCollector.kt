/*
 * Each emitted string replaces the target message's whole text and is never appended.
 */
package com.elvetec.easytype.ui.components

import kotlinx.coroutines.flow.FlowCollector

class ReplyCollector(private val target: ChatMsg) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        target.text = value
    }
}
