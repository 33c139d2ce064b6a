/*
 * Builds readable text from transcription output by dropping segment markers and placeholder
 * strings, then joining the remaining pieces with blank lines.
 */
package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus

object SimpleRulePolisher {
    private val SEGMENT_PREFIX = Regex("\\[Segment\\s+\\d+\\]\\s*")

    /**
     * Compares after trimming: one placeholder matches by prefix, the other three only exactly.
     */
    private fun isPlaceholder(s: String): Boolean {
        val t = s.trim()
        return t.startsWith("（转写失败") ||
            t == "（无语音内容）" ||
            t == "（进行中...）" ||
            t == "（状态未知）"
    }

    /**
     * Sorts by sliceIndex, so slices given as 2, 1 yield text1, a blank line, then text2.
     */
    fun fromSlices(slices: List<Slice>): String =
        slices
            .asSequence()
            .filter { it.status == SliceStatus.COMPLETED && !it.rawText.isNullOrBlank() }
            .sortedBy { it.sliceIndex }
            .map { it.rawText!!.trim() }
            .filter { it.isNotEmpty() && !isPlaceholder(it) }
            .joinToString("\n\n")
            .trim()

    /**
     * "[Segment 1] a [Segment 2] b" splits into "", "a ", " b", which gives "a", a blank line,
     * then "b".
     */
    fun fromRawText(rawText: String): String =
        rawText.split(SEGMENT_PREFIX)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !isPlaceholder(it) }
            .joinToString("\n\n")
            .trim()

    /**
     * Keeps placeholders and adds no separators between segments.
     */
    fun stripPrefix(rawText: String): String =
        SEGMENT_PREFIX.replace(rawText, "").trim()
}
