/*
 * Turns free-form debug text from a recording and its slices into a raw-text latency report.
 * fields() splits each text into normalized key/value pairs. duration() and textValue() look
 * values up by alias lists, where a later line beats an earlier one and a key may match by suffix.
 * parseSlice() builds one ParsedSlice per slice that has any timing. parse() then picks the single
 * most costly slice as the representative and combines its stages with a total from the recording
 * text.
 */
package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.Slice

/**
 * Parses raw_text latency timings from slice debugInfo and recordingDebug.
 */
object RawTextLatencyParser {
    /**
     * Matches one "key: value" or "key=value" per line; the key must start with a letter, and the
     * value runs to the end of the line, e.g. "  http.Elapsed-Ms = 412 ms" gives key
     * "http.Elapsed-Ms" and value "412 ms".
     */
    private val FIELD = Regex("(?m)^\\s*([A-Za-z][A-Za-z0-9_.-]*)\\s*[:=]\\s*([^\\r\\n]+)")
    /**
     * Captures the first signed integer or decimal in a value, so unit suffixes such as "ms" are
     * ignored.
     */
    private val NUMBER = Regex("(-?\\d+(?:\\.\\d+)?)")

    /**
     * Returns null when neither the recording text nor any slice yields a timing.
     */
    fun parse(recordingDebug: String?, slices: List<Slice>): RawTextLatencyReport? {
        val rootFields = fields(recordingDebug)
        // Uses a direct duration key first; otherwise derives the total from a start and end epoch
        // pair found in the same text.
        var total = rootFields.duration(
            "finishToRawReadyMs", "finalizeToRawReadyMs", "rawTextTotalMs", "rawGenerationMs"
        ) ?: rootFields.elapsedBetween(
            listOf("finishTappedEpochMs", "finishTapEpochMs", "finalizeRequestedEpochMs", "finalizeStartEpochMs"),
            listOf("rawReadyEpochMs", "rawTextReadyEpochMs")
        )

        val parsed = slices.mapNotNull { parseSlice(it) }
        // A slice without totalMs ranks as -1, so any slice with a total wins; equal totals are
        // decided by the larger sum of measured stages.
        val representative = parsed.maxWithOrNull(compareBy<ParsedSlice> { it.totalMs ?: -1L }
            .thenBy { it.measuredStageSum() })
        // parseSlice drops slices without timing, so this check returns null only when there is no
        // recording total and no parsed slice.
        if (total == null && parsed.none { it.hasAnyTiming }) return null

        val diagnostics = listOf(
            RawTextLatencyStage("切片排队", representative?.queueMs),
            RawTextLatencyStage("音频预处理", representative?.preprocessMs),
            RawTextLatencyStage("DNS 解析", representative?.dnsMs),
            RawTextLatencyStage("TCP 连接", representative?.tcpMs),
            RawTextLatencyStage("TLS 握手", representative?.tlsMs),
            RawTextLatencyStage("上传请求", representative?.uploadMs),
            RawTextLatencyStage("服务等待", representative?.serverWaitMs),
            RawTextLatencyStage("响应解析", representative?.responseParseMs),
        )
        // The legacy network value is shown only when the representative has none of the detailed
        // network stages, so the same time is not counted twice.
        val stages = diagnostics + RawTextLatencyStage(
            "网络请求（旧日志）",
            if (representative?.dnsMs == null && representative?.tcpMs == null &&
                representative?.tlsMs == null && representative?.uploadMs == null &&
                representative?.serverWaitMs == null
            ) representative?.networkMs else null
        )
        return RawTextLatencyReport(
            totalMs = total ?: representative?.totalMs,
            slowestSliceIndex = representative?.index,
            stages = stages.filterNot { it.label == "网络请求（旧日志）" && it.durationMs == null },
            hasLegacyNetworkOnly = representative?.let {
                it.networkMs != null && it.dnsMs == null && it.tcpMs == null &&
                    it.tlsMs == null && it.uploadMs == null && it.serverWaitMs == null
            } ?: false,
            wireAudioBytes = representative?.wireAudioBytes,
            attempt = representative?.attempt,
            retryCount = representative?.retryCount,
            format = representative?.format,
            model = representative?.model,
            endpoint = representative?.endpoint,
            networkType = representative?.networkType,
        )
    }

    private fun parseSlice(slice: Slice): ParsedSlice? {
        val fields = fields(slice.debugInfo)
        // Blank or unparseable debug text yields no fields and therefore no slice.
        if (fields.isEmpty()) return null
        val total = fields.duration("sliceReadyToRawReadyMs", "rawReadyTotalMs", "rawTextTotalMs")
            ?: fields.elapsedBetween(listOf("sliceReadyEpochMs", "sliceReadyAtEpochMs"), listOf("rawReadyEpochMs", "rawTextReadyEpochMs"))
        val queue = fields.duration("queueMs", "sliceQueueMs", "orchestratorQueueMs")
        // With no direct preprocess value, the decode, base64 and build parts are added, e.g. 30 +
        // missing + 5 = 35; if all three are missing the result stays null.
        val preprocess = fields.duration("preprocessMs", "audioPreprocessMs") ?: sumIfAny(
            fields.duration("m4aToWavMs", "decodeMs", "audioDecodeMs"),
            fields.duration("base64Ms", "base64EncodeMs"),
            fields.duration("requestBuildMs", "payloadBuildMs")
        )
        val dns = fields.duration("dnsMs", "dnsLookupMs")
        // Suffix matching would let a "secureConnectMs" key count as "connectMs", so those keys
        // are excluded from the TCP lookup.
        val tcp = fields.filterNot { it.first.endsWith("secureconnectms") }.duration("tcpMs", "connectMs", "tcpConnectMs")
        val tls = fields.duration("tlsMs", "secureConnectMs", "tlsHandshakeMs")
        val upload = fields.duration("uploadMs", "requestBodyWriteMs", "requestWriteMs")
        val wait = fields.duration("serverWaitMs", "responseHeadersWaitMs", "ttfbMs")
        val parseResponse = fields.duration("responseParseMs", "parseResponseMs", "jsonParseMs")
        val network = fields.duration("networkMs", "httpElapsedMs", "elapsedMs")
        // The lookups are chained rather than passed as one alias list, so wireAudioBytes wins
        // over wavBytes regardless of which line comes later.
        val wireBytes = fields.duration("wireAudioBytes") ?: fields.duration("wavBytes") ?: fields.duration("audioBytes") ?: fields.duration("sourceBytes")
        val attempt = fields.duration("attempt")?.toInt()
        // With no explicit retry count it is derived from attempt, e.g. attempt 3 gives 2, and
        // attempt 0 is clamped to 0.
        val retry = fields.duration("retryCount", "retries")?.toInt() ?: attempt?.let { (it - 1).coerceAtLeast(0) }
        return ParsedSlice(
            index = slice.sliceIndex,
            totalMs = total,
            queueMs = queue,
            preprocessMs = preprocess,
            dnsMs = dns,
            tcpMs = tcp,
            tlsMs = tls,
            uploadMs = upload,
            serverWaitMs = wait,
            responseParseMs = parseResponse,
            networkMs = network,
            wireAudioBytes = wireBytes,
            attempt = attempt,
            retryCount = retry,
            format = fields.textValue("format", "audioFormat", "wireFormat"),
            model = fields.textValue("model", "asrModel"),
            endpoint = fields.textValue("endpoint", "url"),
            networkType = fields.textValue("networkType", "activeNetworkType"),
            hasAnyTiming = listOf(total, queue, preprocess, dns, tcp, tls, upload, wait, parseResponse, network).any { it != null },
        ).takeIf { it.hasAnyTiming }
    }

    /**
     * Used only as a tie-breaker when ranking slices, and includes networkMs alongside the
     * detailed stages.
     */
    private fun ParsedSlice.measuredStageSum(): Long =
        listOfNotNull(queueMs, preprocessMs, dnsMs, tcpMs, tlsMs, uploadMs, serverWaitMs, responseParseMs, networkMs).sum()

    private fun fields(debug: String?): List<Pair<String, String>> {
        if (debug.isNullOrBlank()) return emptyList()
        return FIELD.findAll(debug).map { match ->
            match.groupValues[1].normalize() to match.groupValues[2].trim()
        }.toList()
    }

    /**
     * Matches keys equal to or ending with a normalized alias, e.g. "okhttpConnectMs" matches
     * "connectMs". It scans from the last line, so a later value replaces an earlier one.
     */
    private fun List<Pair<String, String>>.duration(vararg aliases: String): Long? {
        val normalized = aliases.map { it.normalize() }
        return asReversed().firstNotNullOfOrNull { (key, raw) ->
            if (normalized.any { key == it || key.endsWith(it) }) parseMillis(raw) else null
        }
    }

    private fun List<Pair<String, String>>.textValue(vararg aliases: String): String? {
        val normalized = aliases.map { it.normalize() }
        return asReversed().firstNotNullOfOrNull { (key, raw) ->
            if (normalized.any { key == it || key.endsWith(it) }) {
                // Placeholder values such as "null" or not-collected markers count as absent, and
                // the search goes on to earlier lines.
                raw.takeIf { it.isNotBlank() && !it.equals("null", true) && !it.contains("not_collected", true) && !it.contains("unavailable", true) && !it.contains("未采集") }
            } else null
        }
    }

    private fun List<Pair<String, String>>.elapsedBetween(startKeys: List<String>, endKeys: List<String>): Long? {
        val start = duration(*startKeys.toTypedArray())
        val end = duration(*endKeys.toTypedArray())
        // For a start of 1000 and an end of 1850 this gives 850; a missing side, or an end before
        // the start, gives null.
        return if (start != null && end != null && end >= start) end - start else null
    }

    private fun sumIfAny(vararg values: Long?): Long? = values.filterNotNull().takeIf { it.isNotEmpty() }?.sum()

    /**
     * A value of "12.7 ms" yields 12 because the decimal is truncated, while "-5" or text with no
     * digits yields null.
     */
    private fun parseMillis(raw: String): Long? {
        if (raw.contains("not_collected", true) || raw.contains("unavailable", true) || raw.contains("未采集") || raw == "null" || raw == "-") return null
        val numeric = NUMBER.find(raw)?.groupValues?.get(1)?.toDoubleOrNull() ?: return null
        return if (numeric >= 0) numeric.toLong() else null
    }

    /**
     * Lowercases and drops every non-alphanumeric character, so "tls_handshake-ms" and
     * "tlsHandshakeMs" compare equal.
     */
    private fun String.normalize(): String = lowercase().filter { it.isLetterOrDigit() }

    private data class ParsedSlice(
        val index: Int,
        val totalMs: Long?,
        val queueMs: Long?,
        val preprocessMs: Long?,
        val dnsMs: Long?,
        val tcpMs: Long?,
        val tlsMs: Long?,
        val uploadMs: Long?,
        val serverWaitMs: Long?,
        val responseParseMs: Long?,
        val networkMs: Long?,
        val wireAudioBytes: Long?,
        val attempt: Int?,
        val retryCount: Int?,
        val format: String?,
        val model: String?,
        val endpoint: String?,
        val networkType: String?,
        val hasAnyTiming: Boolean,
    )
}
