/*
 * Merges streamed tool-call fragments, grouped by their index, into complete ChatToolCall values;
 * accept may be called repeatedly as fragments arrive, then build reads the accumulated state.
 */
package com.elvetec.easytype.data.service.chat

import com.elvetec.easytype.data.model.ChatToolCall

internal class ToolCallAccumulator {
    // Partial tool calls keyed by their stream index, kept in index order
    private val values = sortedMapOf<Int, ToolAcc>()

    fun accept(toolCalls: List<ToolCallDelta>) {
        for (delta in toolCalls) {
            val acc = values.getOrPut(delta.index) { ToolAcc() }
            // A non-empty id or name replaces any earlier one, while non-empty argument fragments
            // are appended in arrival order.
            delta.id?.takeIf { it.isNotEmpty() }?.let { acc.id = it }
            delta.name?.takeIf { it.isNotEmpty() }?.let { acc.name = it }
            delta.arguments?.takeIf { it.isNotEmpty() }?.let { acc.args.append(it) }
        }
    }

    /**
     * Entries with a blank name are dropped; a blank id becomes call_<name>, and blank arguments
     * become {}.
     */
    fun build(): List<ChatToolCall> = values.values
        .filter { it.name.isNotBlank() }
        .map { acc ->
            ChatToolCall(
                id = acc.id.ifBlank { "call_${acc.name}" },
                name = acc.name,
                arguments = acc.args.toString().ifBlank { "{}" },
            )
        }

    private class ToolAcc {
        var id: String = ""
        var name: String = ""
        val args: StringBuilder = StringBuilder()
    }
}
