package com.elvetec.easytype.data.util

/**
 * 转写「字数」统一口径。
 *
 * 字数 = 剔除系统占位行、[Segment N] 前缀与一切空白后的字符数。
 *
 * 取字优先级：人工校对 > AI 校对 > 原始转写（"null" 字面量视为无），
 * 记录有哪一层就算哪一层。
 */
object TextStats {
    /** 「[Segment N] 」标签。 */
    private val SEGMENT_PREFIX = Regex("\\[Segment \\d+\\] ")

    /** 单个空白字符，计数前全部剔除。 */
    private val WHITESPACE = Regex("\\s")

    /**
     * A stored literal "null" counts as an absent layer, so lookup falls through to the next one.
     */
    private fun nullIfLiteral(s: String?): String? = if (s == null || s == "null") null else s

    /**
     * 该条记录的「可计数正文」：按优先级（人工 > AI 校对 > 原始转写）取字，
     * 剔除加工层占位行、去掉 [Segment N] 前缀。返回未剔除空白的正文。
     */
    fun countableText(
        humanCorrectedText: String?,
        cleanedText: String?,
        rawText: String?,
    ): String {
        // An empty or placeholder-only higher layer still wins over the lower ones, so the count
        // is 0.
        val text = nullIfLiteral(humanCorrectedText)
            ?: nullIfLiteral(cleanedText)
            ?: nullIfLiteral(rawText)
            ?: return ""
        // 剔除系统占位行。
        val cleaned = text.lines()
            .filter { line ->
                !line.contains("（转写失败：") &&
                    !line.contains("（无语音内容）") &&
                    !line.contains("（进行中...）") &&
                    !line.contains("（状态未知）")
            }
            .joinToString("\n")
        // 去掉 [Segment N] 标签前缀。
        return cleaned.replace(SEGMENT_PREFIX, "").trim()
    }

    /** 正文去掉全部空白后的字符数。 */
    fun wordCount(
        humanCorrectedText: String?,
        cleanedText: String?,
        rawText: String?,
    ): Int = WHITESPACE.replace(
        countableText(humanCorrectedText, cleanedText, rawText),
        "",
    ).length

    /**
     * 全部记录的累计字数：对每条记录按 [wordCount] 同口径求和。
     */
    fun totalWordCount(rows: List<RecordingTexts>): Int = rows.sumOf {
        // Rows without usable text add 0; an empty list totals 0.
        wordCount(it.humanCorrectedText, it.cleanedText, it.rawText)
    }

}
