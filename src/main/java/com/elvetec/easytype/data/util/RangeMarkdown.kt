/*
 * Turns recordings into one Markdown document: each record's best text has segment markers
 * stripped and is listed oldest first under a heading giving the time range and count. The index
 * variant sorts, then clamps an inclusive range before delegating; rangeSummary returns only
 * start, end and count.
 */
package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.Recording
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/** 依次取人工校正文本、清洗文本、原始文本中第一个有效值 */
fun Recording.effectiveText(): String? {
    val human = humanCorrectedText.nullIfLiteral()
    if (human != null) return human
    val cleaned = cleanedText.nullIfLiteral()
    if (cleaned != null) return cleaned
    return rawText.nullIfLiteral()
}

/**
 * A stored literal "null" is treated like null or blank, so selection falls through to the next
 * text source.
 */
private fun String?.nullIfLiteral(): String? =
    if (this.isNullOrBlank() || this == "null") null else this

/**
 * Matches markers such as "[Segment 2]" or "[ segment 12 ]" plus trailing whitespace, in any case.
 */
private val SEGMENT_TAG = Regex("""\[\s*Segment\s*\d+\s*]\s*""", RegexOption.IGNORE_CASE)

private fun defaultFmt() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

/** 区间内多条录音按时间升序拼成单篇 Markdown */
fun buildRangeMarkdown(
    records: List<Recording>,
    fmt: SimpleDateFormat = defaultFmt()
): String {
    if (records.isEmpty()) return ""
    val sorted = records.sortedBy { it.createdAt }
    val head = "# 录音记录 ${fmt.format(Date(sorted.first().createdAt))} ~ " +
        "${fmt.format(Date(sorted.last().createdAt))}（共 ${sorted.size} 条）"
    // Records left with no text are dropped, yet the heading counts them, so the count can exceed
    // the bullet lines.
    val body = sorted.mapNotNull { r ->
        val text = r.effectiveText()
            ?.replace(SEGMENT_TAG, "")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return@mapNotNull null
        "- **${fmt.format(Date(r.createdAt))}** $text"
    }
    return listOf(head, *body.toTypedArray()).joinToString("\n")
}

/** 按时间排序后的下标闭区间截取并生成 Markdown；索引越界会自动夹紧 */
fun buildRangeMarkdownByIndex(
    records: List<Recording>,
    fromIndex: Int,
    toIndex: Int,
    fmt: SimpleDateFormat = defaultFmt()
): String {
    if (records.isEmpty()) return ""
    val sorted = records.sortedBy { it.createdAt }
    // Five records, from 7 to 2: lo = 2, hi = min(7, 4) = 4, giving subList(2, 5); from -3 to -1
    // yields only record 0.
    val lo = minOf(fromIndex, toIndex).coerceIn(0, sorted.lastIndex)
    val hi = maxOf(fromIndex, toIndex).coerceIn(lo, sorted.lastIndex)
    return buildRangeMarkdown(sorted.subList(lo, hi + 1), fmt)
}

/** 选区概要（不含正文） */
fun rangeSummary(records: List<Recording>, fmt: SimpleDateFormat = defaultFmt()): String {
    if (records.isEmpty()) return "共 0 条"
    val sorted = records.sortedBy { it.createdAt }
    val start = fmt.format(Date(sorted.first().createdAt))
    val end = fmt.format(Date(sorted.last().createdAt))
    return "$start → $end · 共 ${sorted.size} 条"
}
