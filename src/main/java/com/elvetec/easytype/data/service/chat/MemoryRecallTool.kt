/*
 * Answers a language model's memory-recall function call with a text report built from the current
 * user's completed recordings in the local database. `execute` parses the JSON arguments with
 * fallbacks and works out a time window and a readable filter summary. It then loads the
 * recordings, keeps those in the window, matches keywords as a regex, applies the recent-count cap
 * and can add nearby recordings as context. It hands the result to `buildCount` or `buildList`,
 * which read each recording's text through `finalText`. The companion object supplies the function
 * schema under the same tool name.
 */
package com.elvetec.easytype.data.service.chat

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * 「记忆检索」工具实现 + OpenAI function-calling schema。**只读**地从本地数据库里捞当前用户的
 * 历史录音转写，按参数筛选后产出一段文字结果交给模型。
 */
class MemoryRecallTool(
    private val db: AppDatabase,
    private val settings: AppSettings,
    private val logger: Logger,
) {

    /**
     * `matchCount` is the number of hits after the recent_count cap and never includes context
     * neighbours.
     */
    data class RecallResult(
        val matchCount: Int,
        /** 返回给模型的结果文本。 */
        val payload: String,
        /** 本次实际生效的筛选条件摘要。 */
        val filterSummary: String,
    )

    suspend fun execute(argumentsJson: String): RecallResult {
        /**
         * Malformed JSON becomes an empty object, so every option falls back to its default: a
         * three-day window and brief detail.
         */
        val args = runCatching { JSONObject(argumentsJson) }.getOrDefault(JSONObject())

        val keywords = args.optString("keywords", "").trim()
        val startDateStr = args.optString("start_date").takeIf { it.isNotBlank() }
        val endDateStr = args.optString("end_date").takeIf { it.isNotBlank() }
        /**
         * Missing, zero or negative values become null and so turn the option off; a recent_count
         * of 500 is lowered to 300.
         */
        val recentDays = args.optInt("recent_days", -1).takeIf { it > 0 }
        val recentCount = args.optInt("recent_count", -1).takeIf { it > 0 }?.coerceAtMost(MAX_RECENT_COUNT)
        val rawDetail = args.optString("detail", "brief").lowercase(Locale.ROOT)
        /**
         * Lowercasing lets "FULL" count as full; any other unknown value quietly becomes brief.
         */
        val detail = when (rawDetail) {
            "count", "brief", "full" -> rawDetail
            else -> "brief"
        }
        val contextWindowMinutes = args.optInt("context_window_minutes", -1).takeIf { it > 0 }

        val now = System.currentTimeMillis()
        /**
         * The day parser reads dates in the default time zone, so a parsed date is local midnight
         * of that day.
         */
        val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val tsFmt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

        // 时间窗口：start_date/end_date 优先；否则 recent_days；皆空且无 recent_count 且无
        // keywords → 默认近 3 天。仅 recent_count / 仅 keywords 允许
        // 无时间窗口，由 recent_count / keywords 自身限定范围。
        var from = Long.MIN_VALUE
        /**
         * With no bounds set, the createdAt in from..to check below passes every record.
         */
        var to = Long.MAX_VALUE
        val filterParts = mutableListOf<String>()
        when {
            // Giving either date takes precedence over recent_days. An unparseable date leaves its
            // bound open and adds nothing to the summary.
            startDateStr != null || endDateStr != null -> {
                startDateStr?.let {
                    runCatching { dayFmt.parse(it)?.time }.getOrNull()?.let { ms -> from = ms; filterParts.add("起 $it") }
                }
                endDateStr?.let {
                    // Adding one day minus one millisecond makes end_date inclusive through the
                    // last millisecond of that local day.
                    runCatching { dayFmt.parse(it)?.time }.getOrNull()?.let { ms -> to = ms + DAY_MS - 1; filterParts.add("止 $it") }
                }
            }
            // DAY_MS is a Long, so the product is computed in Long; seven days gives now minus
            // 604,800,000 ms.
            recentDays != null -> { from = now - recentDays * DAY_MS; filterParts.add("最近 $recentDays 天") }
            // The default window applies only when neither keywords nor recent_count were given,
            // so recent_count=5 alone searches all history.
            keywords.isBlank() && recentCount == null -> {
                from = now - DEFAULT_RECENT_DAYS * DAY_MS
                filterParts.add("默认最近 $DEFAULT_RECENT_DAYS 天")
            }
        }
        recentCount?.let { filterParts.add("最近 $it 条") }
        if (keywords.isNotBlank()) filterParts.add("关键词 /$keywords/")
        contextWindowMinutes?.let { filterParts.add("上下文 ±$it 分钟") }
        filterParts.add("detail=$detail")
        val filterSummary = filterParts.joinToString("，")

        /**
         * This list is also the pool for context neighbours, so neighbours ignore the time window
         * and keywords but must still be completed with non-blank text.
         */
        val records = db.recordingDao().getAllSync(settings.currentUserId)
            .filter { it.status == RecordingStatus.COMPLETED && finalText(it).isNotBlank() }
        logger.info("MemoryRecall", "execute filter=[$filterSummary] over ${records.size} completed")

        val keyRegex: Regex? = if (keywords.isNotBlank()) {
            // On an invalid pattern the regex is null, and the check below falls back to a
            // case-insensitive plain substring match on the raw keywords.
            runCatching { Regex(keywords, RegexOption.IGNORE_CASE) }.getOrNull() // 非法正则降级为子串匹配
        } else null

        // 1) 时间窗口过滤 + 2) 关键词命中过滤（基于去首尾空白的【最终转写结果】）
        val base = records
            .filter { it.createdAt in from..to }
            .sortedByDescending { it.createdAt }
            .filter { r ->
                if (keywords.isBlank()) true
                else {
                    val t = finalText(r)
                    keyRegex?.containsMatchIn(t) ?: t.contains(keywords, ignoreCase = true)
                }
            }

        // 3) recent_count：取最近 N 条（按时间倒序）
        val hits = if (recentCount != null) base.take(recentCount) else base
        /**
         * Counted after the cap: if 50 records match and recent_count is 10, the report says 10.
         */
        val totalMatches = hits.size

        /**
         * Returning here before context expansion means neighbours alone can never produce a
         * result.
         */
        if (totalMatches == 0) {
            val payload = "命中 0 条记录（筛选：$filterSummary）。"
            return RecallResult(0, payload, filterSummary)
        }

        /**
         * These ids keep hits out of the neighbour pool and let `buildList` tag lines as hit or
         * context.
         */
        val hitIds = hits.mapTo(HashSet()) { it.id }

        // 4) 上下文扩展：命中前后 W 分钟的相邻记录一并纳入（即使不含关键词，用于补语境）
        val displayed = if (contextWindowMinutes != null) {
            // For example, 30 minutes becomes 1,800,000 ms.
            val winMs = contextWindowMinutes * 60_000L
            val times = hits.map { it.createdAt }
            // Every non-hit record is compared against every hit time, with the boundary
            // inclusive. A record near several hits is still added once, because the filter runs
            // over records.
            val pool = records.filter { r ->
                r.id !in hitIds && times.any { t -> abs(r.createdAt - t) <= winMs }
            }
            (hits + pool).sortedByDescending { it.createdAt }
        } else hits

        /**
         * Count mode always works from hits, so context neighbours never change the per-day
         * figures.
         */
        val payload = when (detail) {
            "count" -> buildCount(totalMatches, hits, filterSummary, dayFmt)
            "full" -> buildList(totalMatches, displayed, hitIds, contextWindowMinutes != null, filterSummary, tsFmt, full = true)
            else /* brief */ -> buildList(totalMatches, displayed, hitIds, contextWindowMinutes != null, filterSummary, tsFmt, full = false)
        }
        return RecallResult(totalMatches, payload, filterSummary)
    }

    /** detail=count：只命中数 + 按天分布（给 AI 做"摸底"，不带任何内容）。 */
    private fun buildCount(
        totalMatches: Int,
        hits: List<Recording>,
        filterSummary: String,
        dayFmt: SimpleDateFormat,
    ): String {
        val sb = StringBuilder("命中 $totalMatches 条记录（筛选：$filterSummary）。")
        // Keys are yyyy-MM-dd strings, so a descending string sort puts the newest day first.
        val byDay = hits.groupingBy { dayFmt.format(Date(it.createdAt)) }
            .eachCount().toList().sortedByDescending { it.first }
        // A single day is not broken down, since the total already covers it.
        if (byDay.size > 1) {
            sb.append("\n按天分布：")
            byDay.take(MAX_DAY_BUCKETS).forEach { (day, n) -> sb.append("\n  $day：$n 条") }
            if (byDay.size > MAX_DAY_BUCKETS) sb.append("\n  …（更早略）")
        }
        return sb.toString()
    }

    /** detail=brief / full：逐条列出（brief=摘要，full=完整原文），带 MAX_TOTAL_CHARS 长度上限。 */
    private fun buildList(
        totalMatches: Int,
        displayed: List<Recording>,
        hitIds: Set<String>,
        withContext: Boolean,
        filterSummary: String,
        tsFmt: SimpleDateFormat,
        full: Boolean,
    ): String {
        // The cap counts displayed lines, including context neighbours, not only hits.
        val cap = if (full) MAX_FULL_RECORDS else MAX_BRIEF_RECORDS
        val sb = StringBuilder("命中 $totalMatches 条记录（筛选：$filterSummary）。")
        if (withContext) sb.append("含上下文邻居：【命中】=关键词命中，【上下文】=邻近记录。")
        sb.append("\n")
        // The length budget starts from the header length, so the header counts toward
        // MAX_TOTAL_CHARS.
        var used = sb.length
        var shown = 0
        for (r in displayed) {
            if (shown >= cap) {
                // The number reported is `displayed.size`, which includes any neighbours.
                sb.append("\n（共 ${displayed.size} 条，余下未展开；可缩小范围或换 detail）")
                break
            }
            val tag = if (!withContext) "" else if (r.id in hitIds) "【命中】" else "【上下文】"
            val ts = tsFmt.format(Date(r.createdAt))
            val body = finalText(r).let { if (full) it else snippet(it) }
            val line = if (full) "\n$tag[$ts]\n$body\n" else "\n$tag[$ts] $body"
            // The `shown > 0` condition always lets the first record through, so one long
            // full-text record can push the output past MAX_TOTAL_CHARS.
            if (used + line.length > MAX_TOTAL_CHARS && shown > 0) {
                sb.append("\n（已达长度上限，余 ${displayed.size - shown} 条未展开；可缩小范围或换 detail=count 先看规模）")
                break
            }
            sb.append(line)
            used += line.length
            shown++
        }
        return sb.toString()
    }

    /** 喂模型用的【最终转写结果】摘要（brief 模式逐条紧凑一行）。 */
    private fun snippet(t: String): String {
        // Newlines and runs of whitespace collapse to single spaces; a 100-character result
        // becomes its first 80 characters plus an ellipsis.
        val flat = t.replace(Regex("\\s+"), " ").trim()
        return if (flat.length <= BRIEF_SNIPPET) flat else flat.take(BRIEF_SNIPPET) + "…"
    }

    /**
     * 库里"已完成"记录对外的【最终转写结果】：依次取人工纠错文本、清洗后文本、原始转写，
     * 再去掉每条 segment 前缀「[Segment N] 」。
     *
     * 在此处**顺带过滤转写失败/噪声占位行**（「（进行中...）」占位残留、转写失败提示、
     * 「（无语音内容）」）：它们不是真实转写内容。粒度=行：
     * 整条全是噪声 → 文本变空被丢；混合内容（真实转写里夹了占位行）只剔噪声行、保留真实内容。
     */
    private fun finalText(r: Recording): String {
        // Blank corrected or cleaned text falls through to the next source. The raw text is used
        // even when blank, and null becomes empty.
        val base = r.humanCorrectedText?.takeIf { it.isNotBlank() }
            ?: r.cleanedText?.takeIf { it.isNotBlank() }
            ?: r.rawText
            ?: ""
        // Noise is dropped per line, so one marker removes its whole line, including any real
        // words on that line.
        val cleaned = base.lines()
            .filter { line ->
                !line.contains("（转写失败：") &&
                    !line.contains("（无语音内容）") &&
                    !line.contains("（进行中...）")
            }
            .joinToString("\n")
        // The prefix pattern is removed wherever it occurs in the text, not only at the start of a
        // line.
        return cleaned.replace(SEGMENT_PREFIX, "").trim()
    }

    companion object {
        /**
         * The function name published in the schema built by `toolJson`.
         */
        const val NAME = "recall_recordings"

        /** recent_count 单次上限。 */
        private const val MAX_RECENT_COUNT = 300
        /** detail=brief / full 的列条数上限。 */
        private const val MAX_BRIEF_RECORDS = 120
        private const val MAX_FULL_RECORDS = 20
        /** brief 模式每条摘要字符上限。 */
        private const val BRIEF_SNIPPET = 80
        /** count 模式输出的按天行数上限。 */
        private const val MAX_DAY_BUCKETS = 31
        /** 未给时间窗口、无 recent_count 且无 keywords 时的默认回看天数。 */
        private const val DEFAULT_RECENT_DAYS = 3
        /** 单次工具消息正文字符上限。 */
        private const val MAX_TOTAL_CHARS = 12000
        /**
         * 86,400,000 ms, a fixed 24-hour day.
         */
        private const val DAY_MS = 24L * 60L * 60L * 1000L

        /** 去掉 segment 前缀「[Segment N] 」。 */
        private val SEGMENT_PREFIX = Regex("\\[Segment \\d+\\]\\s*")

        /** OpenAI function-calling 的 tool 定义对象。 */
        fun toolJson(): JSONObject {
            // A new object is built on each call, with the shape: type function, plus a function
            // holding name, description and parameters.
            val tool = JSONObject()
            tool.put("type", "function")
            val function = JSONObject()
            function.put("name", NAME)
            function.put(
                "description",
                "检索用户的历史录音转写（只读，不可修改），在每条录音的【最终转写结果】上筛选。\n" +
                    "推荐用法：先用 detail=count 看命中数量/按天分布摸清规模，" +
                    "再用 detail=brief 扫摘要锁定相关记录，最后用 detail=full 精读少量原文。" +
                    "各筛选条件可自由组合；不够精确就多调几次。",
            )
            val params = JSONObject()
            params.put("type", "object")
            val props = JSONObject()

            props.put("keywords", JSONObject().apply {
                put("type", "string")
                put("description", "正则表达式（不区分大小写）。留空=不按关键词过滤。只给 keywords 不给时间范围时，搜索【全部历史】。")
            })
            props.put("start_date", JSONObject().apply {
                put("type", "string"); put("description", "时间区间起（含），格式 YYYY-MM-DD。")
            })
            props.put("end_date", JSONObject().apply {
                put("type", "string"); put("description", "时间区间止（含），格式 YYYY-MM-DD。")
            })
            props.put("recent_days", JSONObject().apply {
                put("type", "integer"); put("description", "只取最近 N 天。")
            })
            props.put("recent_count", JSONObject().apply {
                put("type", "integer"); put("description", "只取最近 K 条（按时间倒序）。")
            })
            props.put("detail", JSONObject().apply {
                put("type", "string")
                put("enum", JSONArray().put("count").put("brief").put("full"))
                put("description", "返回详细程度：count=只要命中数量+按天分布（计数类问题如『今天几条』用这个，省上下文）；brief=每条『日期+摘要』，适合快速浏览/总结/定位；full=每条完整原文，适合精读少量记录。默认 brief。")
            })
            props.put("context_window_minutes", JSONObject().apply {
                put("type", "integer")
                // The description's "0 disables" matches `execute`, which treats any value of zero
                // or less as absent.
                put("description", "关键词命中后，额外带上每条命中【前后 N 分钟内】的相邻记录作为上下文（即使不含关键词）——同一时段思路往往连贯，邻近记录有助理解。0/不填=不带。建议 30~60。结果里会标注【命中】/【上下文】。")
            })
            params.put("properties", props)
            // An empty required list makes every parameter optional, which is why `execute`
            // supplies defaults for all of them.
            params.put("required", JSONArray()) // 全部可选
            function.put("parameters", params)
            tool.put("function", function)
            return tool
        }
    }
}
