/*
 * Builds Markdown-style debug text for a recording and its slices, and keeps it readable by
 * replacing embedded base64 payloads with their length and a short hash. The text is a series of
 * "## title" blocks: section formats one, appendSection adds one at the end and replaceSection
 * swaps out the block with the same title. sanitizeJsonString sends JSON through
 * sanitizeJsonValue, which walks nested objects and arrays and passes each string to
 * sanitizeLongBase64.
 */
package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.Slice
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RecordingDebugLog {
    private const val BASE64_MIN_CHARS = 512

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private val dateFormat = ThreadLocal.withInitial {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    }

    fun now(): String = dateFormat.get()!!.format(Date())

    // Tries the input as a JSON object, then as a JSON array, and otherwise treats it as plain text.
    fun sanitizeJsonString(raw: String): String {
        // runCatching absorbs both the parse failure on non-object input and the cast, and a
        // successful parse comes back pretty-printed with a two-space indent.
        val obj = runCatching { sanitizeJsonValue(JSONObject(raw)) as JSONObject }.getOrNull()
        if (obj != null) return obj.toString(2)

        val arr = runCatching { sanitizeJsonValue(JSONArray(raw)) as JSONArray }.getOrNull()
        if (arr != null) return arr.toString(2)

        // Neither JSON form parsed, so the whole input is checked as a single string.
        return sanitizeLongBase64(raw)
    }

    fun section(title: String, body: String?): String {
        val content = body?.trim().orEmpty()
        // A null or whitespace-only body becomes "(empty)", and any other body is trimmed.
        return "## $title\n${content.ifBlank { "(empty)" }}"
    }

    fun appendSection(existing: String?, title: String, body: String?): String {
        val parts = listOfNotNull(
            existing?.trim()?.takeIf { it.isNotBlank() },
            section(title, body),
        )
        return parts.joinToString("\n\n")
    }

    /**
     * Splits before each line starting with "## " (deeper "### " headings stay inside their
     * block), drops blocks whose first line equals the marker, and appends the new section last.
     * For example, replacing B in "## A\nx\n\n## B\ny" keeps "## A\nx" and adds a fresh "## B"
     * block, and text before the first heading is kept as its own block.
     */
    fun replaceSection(existing: String?, title: String, body: String?): String {
        val marker = "## $title"
        val blocks = existing
            ?.split(Regex("(?m)(?=^## )"))
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() && it.substringBefore('\n').trimEnd() != marker }
            .orEmpty()
        return (blocks + section(title, body)).joinToString("\n\n")
    }

    /**
     * Nullable metadata prints as "null", blank long texts as "(empty)" and null text fields as an
     * empty line, and the final trim drops the trailing newline.
     */
    fun buildRecordingDebug(recording: Recording, slices: List<Slice>): String = buildString {
        appendLine("# EasyType Recording Debug")
        appendLine("generatedAt: ${now()}")
        appendLine()
        appendLine("## Recording")
        appendLine("id: ${recording.id}")
        appendLine("createdAt: ${recording.createdAt}")
        appendLine("updatedAt: ${recording.updatedAt}")
        appendLine("status: ${recording.status}")
        appendLine("duration: ${recording.duration ?: "null"}")
        appendLine("sliceCount: ${recording.sliceCount}")
        appendLine("provider: ${recording.provider ?: "null"}")
        appendLine("polishMode: ${recording.polishMode}")
        appendLine("polishModelRef: ${recording.polishModelRef ?: "null"}")
        appendLine("dirty: ${recording.dirty}")
        appendLine("error: ${recording.error ?: "null"}")
        appendLine()
        appendLine("## Texts")
        appendLine("rawText:")
        appendLine(recording.rawText.orEmpty())
        appendLine()
        appendLine("cleanedText:")
        appendLine(recording.cleanedText.orEmpty())
        appendLine()
        appendLine("humanCorrectedText:")
        appendLine(recording.humanCorrectedText.orEmpty())
        appendLine()
        appendLine("## Context / OCR")
        appendLine(recording.contextText?.ifBlank { "(empty)" } ?: "(empty)")
        appendLine()
        appendLine("## Post-process Raw Output")
        appendLine(recording.postProcessRawOutput?.ifBlank { "(empty)" } ?: "(empty)")
        appendLine()
        appendLine("## Stored Recording Debug")
        appendLine(recording.debugInfo?.ifBlank { "(empty)" } ?: "(empty)")
        appendLine()
        appendLine("## Slices")
        if (slices.isEmpty()) {
            appendLine("(empty)")
        } else {
            // Slices print in sliceIndex order, whatever the order of the list.
            slices.sortedBy { it.sliceIndex }.forEach { slice ->
                appendLine("### Slice ${slice.sliceIndex}")
                appendLine("id: ${slice.id}")
                appendLine("filename: ${slice.filename}")
                appendLine("status: ${slice.status}")
                appendLine("duration: ${slice.duration ?: "null"}")
                appendLine("provider: ${slice.provider ?: "null"}")
                appendLine("error: ${slice.error ?: "null"}")
                appendLine("rawText:")
                appendLine(slice.rawText.orEmpty())
                appendLine("debugInfo:")
                appendLine(slice.debugInfo?.ifBlank { "(empty)" } ?: "(empty)")
                appendLine()
            }
        }
    }.trim()

    private fun sanitizeJsonValue(value: Any?): Any? = when (value) {
        is JSONObject -> JSONObject().also { out ->
            val keys = value.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                out.put(key, sanitizeJsonValue(value.opt(key)))
            }
        }
        is JSONArray -> JSONArray().also { out ->
            for (i in 0 until value.length()) out.put(sanitizeJsonValue(value.opt(i)))
        }
        is String -> sanitizeLongBase64(value)
        else -> value
    }

    private fun sanitizeLongBase64(value: String): String {
        // A "base64," marker anywhere, as in a data URI, replaces everything after it whatever its
        // length; for example "data:image/png;base64,AAAA" keeps the prefix and ends in "[base64
        // payload omitted: 4 chars, sha256=...]".
        val marker = value.indexOf("base64,", ignoreCase = true)
        if (marker >= 0) {
            val prefix = value.substring(0, marker + "base64,".length)
            val payload = value.substring(marker + "base64,".length)
            return prefix + omitted("base64 payload", payload)
        }
        // Without a marker, only strings of at least 512 characters whose content also looks like
        // base64 are replaced.
        if (value.length >= BASE64_MIN_CHARS && looksLikeBase64(value)) {
            return omitted("base64 payload", value)
        }
        return value
    }

    private fun looksLikeBase64(value: String): Boolean {
        val compact = value.filterNot { it.isWhitespace() }
        // The length is checked again after whitespace is removed, so a 600-character string
        // holding 100 spaces fails. Only the first 1024 compact characters are inspected, and
        // isLetterOrDigit also accepts non-ASCII letters.
        if (compact.length < BASE64_MIN_CHARS) return false
        return compact.take(1024).all { ch ->
            ch.isLetterOrDigit() || ch == '+' || ch == '/' || ch == '='
        }
    }

    private fun omitted(label: String, payload: String): String {
        return "[$label omitted: ${payload.length} chars, sha256=${sha256(payload)}]"
    }

    // Short fingerprint: first 16 hex chars of the SHA-256 digest.
    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }.take(16)
    }
}
