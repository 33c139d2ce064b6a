/*
 * Holds recognized screen text; the defaults describe an unavailable, empty result.
 */
package com.elvetec.easytype.data.service.context

data class OCRResult(
    val text: String = "",
    val confidence: Float = 0f,
    val isAvailable: Boolean = false,
)
