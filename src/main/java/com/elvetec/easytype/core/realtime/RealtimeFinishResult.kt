/*
 * Bundles four strings: full text, newly added text, raw combined text and debug info.
 */
package com.elvetec.easytype.core.realtime

data class RealtimeFinishResult(
    val fullText: String,
    val newAddedText: String,
    val rawCombined: String,
    val debugInfo: String
)
