/*
 * Groups a recording's human-corrected, cleaned and raw text, each optional.
 */
package com.elvetec.easytype.data.util

data class RecordingTexts(
    val humanCorrectedText: String?,
    val cleanedText: String?,
    val rawText: String?
)
