/*
 * Holds the merged context: text with an optional cursor marker, its source, a confidence score,
 * window metadata and issue notes.
 */
package com.elvetec.easytype.data.service.context

data class FinalContext(
    val contextText: String,
    val textSource: String,
    val confidence: Int,
    val windowOCRText: String = "",
    val app: String? = null,
    val packageName: String? = null,
    val window: String? = null,
    val documentPath: String? = null,
    val injectionMethod: String = "axDirect",
    val issues: List<String> = emptyList(),
)
