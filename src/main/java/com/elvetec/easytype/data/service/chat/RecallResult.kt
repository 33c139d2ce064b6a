/*
 * Bundles a count with tool-result text and a filter summary.
 */
package com.elvetec.easytype.data.service.chat

internal data class RecallResult(
    val count: Int,
    val toolResultText: String,
    val filterSummary: String,
)
