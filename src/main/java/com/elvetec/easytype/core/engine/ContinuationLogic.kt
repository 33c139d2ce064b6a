package com.elvetec.easytype.core.engine

/**
 * Decision logic for continuation recording (续接录音).
 *
 * Continuation lets a new session extend the previous recording instead of
 * starting a fresh one. The output text is rebuilt from the prior record's
 * segments and the new session's segments.
 *
 * This object holds only pure text/decision logic.
 */
object ContinuationLogic {

    /** Normalizes a text value: a blank or literal `"null"` counts as absent. */
    fun clean(s: String?): String? = s?.takeIf { it.isNotBlank() && it != "null" }

    // ---------------------------------------------------------------------
    // Types
    // ---------------------------------------------------------------------

    /**
     * The settled text a new continuation session inherits from the prior
     * record. [priorText] holds one line per earlier segment (non-realtime)
     * or a single string (realtime). [confirmedMaxSliceIndex] is the highest
     * slice index among the settled slices, or `-1` when there are none.
     */
    data class ContinuationPrior(
        val priorText: String,
        val confirmedMaxSliceIndex: Int,
    )

    /** A settled slice's index, status, text and error. */
    data class PriorSlice(
        val sliceIndex: Int,
        val isFailed: Boolean,
        val rawText: String?,
        val error: String?,
    )

    /** The three text columns read from an existing recording. */
    data class RecordingTexts(
        val rawText: String?,
        val cleanedText: String?,
        val humanCorrectedText: String?,
    )

    /** Resolved text values for a finished session. */
    data class FinalTexts(
        val rawText: String?,
        val cleanedText: String?,
        val humanCorrectedText: String?,
        val hasContent: Boolean,
        /** The text to deliver. */
        val deliverText: String,
    )

    // ---------------------------------------------------------------------
    // Prior-text stitching
    // ---------------------------------------------------------------------

    /**
     * Builds the settled prior text for a continuation session.
     *
     * - **Realtime** (or no slices): uses the first present of `rawText`,
     *   `humanCorrectedText`, `cleanedText`, with `[Segment N]` labels removed.
     * - **Non-realtime with slices**: stitches per-slice `[Segment N]` lines
     *   sorted by slice index; failed slices are rendered with their error and
     *   a missing raw text becomes an empty line.
     *
     * In both cases [ContinuationPrior.confirmedMaxSliceIndex] is the highest
     * settled slice index, or `-1` if there are no settled slices.
     */
    fun buildContinuationPrior(
        texts: RecordingTexts,
        settledSlices: List<PriorSlice>,
        isRealtime: Boolean,
    ): ContinuationPrior {
        /**
         * Used only on the realtime or no-slice branch. Preference is raw, then corrected, then
         * cleaned, and a stored literal "null" is skipped.
         */
        val realtimeFallback = clean(texts.rawText)
            ?: clean(texts.humanCorrectedText)
            ?: clean(texts.cleanedText)
            ?: ""
        /**
         * Only "[Segment N] " with its trailing space is removed, and line breaks stay. For
         * example, "[Segment 0] hi\n[Segment 1] yo" becomes "hi\nyo".
         */
        val priorText = SEG_PREFIX.replace(realtimeFallback, "").trim()
        val sorted = settledSlices.sortedBy { it.sliceIndex }

        return if (isRealtime || sorted.isEmpty()) {
            // Realtime still reports the highest settled slice index when slices exist. It is -1
            // only when there are none.
            ContinuationPrior(priorText, sorted.maxOfOrNull { it.sliceIndex } ?: -1)
        } else {
            val formatted = sorted.joinToString("\n") { s ->
                if (s.isFailed) {
                    // Failed slices are rendered, not dropped; stripForInjection removes them again.
                    "[Segment ${s.sliceIndex}] （转写失败：${s.error ?: "unknown"}）"
                } else {
                    "[Segment ${s.sliceIndex}] ${s.rawText ?: ""}"
                }
            }
            // This is safe because sorted is non-empty here. It equals the last slice's index.
            ContinuationPrior(formatted, sorted.maxOf { it.sliceIndex })
        }
    }

    // ---------------------------------------------------------------------
    // Finalization
    // ---------------------------------------------------------------------

    /**
     * Resolves final text values for a finished session.
     *
     * - [FinalTexts.rawText] is [rawCombined], else [priorText], else the
     *   existing raw text; `null` if all are blank.
     * - [FinalTexts.cleanedText] is [finalText], else [priorText], else the
     *   existing text; `null` if all are blank. [FinalTexts.hasContent] tells
     *   whether this value came out non-blank before the existing cleaned text
     *   was consulted.
     * - On continuation an existing humanCorrectedText is cleared.
     * - [FinalTexts.deliverText] is [newAddedText] on a continuation with a
     *   prior text, otherwise the resolved final text.
     */
    fun resolveFinalTexts(
        existing: RecordingTexts,
        finalText: String,
        newAddedText: String,
        rawCombined: String,
        priorText: String,
        isContinuation: Boolean,
    ): FinalTexts {
        val existingResolvedRaw = clean(existing.rawText)
            ?: clean(existing.humanCorrectedText)
            ?: clean(existing.cleanedText)

        // New text wins over inherited text. Existing record text is consulted only if both are
        // blank.
        val finalSegmentDetail = if (finalText.isNotBlank()) finalText else priorText

        // With no new or prior text, fall back to the existing record's text.
        val effectiveFinalTextDetail = if (finalSegmentDetail.isBlank()) {
            // clean never yields a blank string, so this stays blank only when all three existing
            // columns are blank or "null".
            existingResolvedRaw ?: ""
        } else finalSegmentDetail

        // The raw column falls back only to existing raw text, never to the corrected or cleaned
        // columns.
        val effectiveAssembled = rawCombined.ifBlank { priorText }.ifBlank { clean(existing.rawText) ?: "" }

        // Whenever the existing cleaned text is non-blank, so is existingResolvedRaw. So this is
        // true exactly when cleanedText below comes out non-null.
        val hasContent = effectiveFinalTextDetail.isNotBlank()
        // On continuation, a previously set humanCorrectedText is cleared.
        val humanCorrectedTextToSave: String? =
            if (isContinuation && clean(existing.humanCorrectedText) != null) null
            else existing.humanCorrectedText
        val effectiveCleanedTextToSave: String = effectiveFinalTextDetail.ifBlank {
            clean(existing.cleanedText) ?: ""
        }

        // All three conditions are needed. For example, a continuation with blank newAddedText
        // delivers finalText, or priorText if finalText is blank.
        val deliverText =
            if (isContinuation && priorText.isNotBlank() && newAddedText.isNotBlank()) newAddedText
            else effectiveFinalTextDetail

        // Blank raw and cleaned values are stored as null. humanCorrectedText passes through
        // uncleaned.
        return FinalTexts(
            rawText = effectiveAssembled.ifBlank { null },
            cleanedText = effectiveCleanedTextToSave.ifBlank { null },
            humanCorrectedText = humanCorrectedTextToSave,
            hasContent = hasContent,
            deliverText = deliverText,
        )
    }

    // ---------------------------------------------------------------------
    // Display assembly
    // ---------------------------------------------------------------------

    /**
     * Assembles the full recording text from non-failed slices that have text:
     *
     * - If [confirmedText] is not blank: [confirmedText] plus the slices with
     *   `sliceIndex > confirmedMaxSliceIndex`.
     * - Otherwise: all such slices.
     */
    fun assembleQuickRawText(
        confirmedText: String,
        confirmedMaxSliceIndex: Int,
        completedSlices: List<PriorSlice>,
    ): String {
        val remote = completedSlices.filter { !it.isFailed }.sortedBy { it.sliceIndex }
        val newLines = if (confirmedText.isNotBlank()) {
            // Slices up to confirmedMaxSliceIndex are taken as already present in confirmedText.
            // For example, with max 2 and slices 1..4, only 3 and 4 are appended.
            remote.filter { it.sliceIndex > confirmedMaxSliceIndex }
                .mapNotNull { s -> clean(s.rawText)?.let { "[Segment ${s.sliceIndex}] $it" } }
                .joinToString("\n")
        } else {
            // Without confirmed text, confirmedMaxSliceIndex is ignored. Slices with blank or
            // "null" text are skipped rather than kept as empty lines.
            remote.mapNotNull { s -> clean(s.rawText)?.let { "[Segment ${s.sliceIndex}] $it" } }
                .joinToString("\n")
        }
        return if (confirmedText.isNotBlank()) {
            // This avoids a trailing newline when no slice is new.
            if (newLines.isBlank()) confirmedText else "$confirmedText\n$newLines"
        } else {
            newLines
        }
    }

    // ---------------------------------------------------------------------
    // Injection text
    // ---------------------------------------------------------------------

    private val SEG_PREFIX = Regex("""\[Segment \d+\] """)

    /**
     * Reduces stored recording text to its transcribed lines: lines carrying a
     * failure, no-speech or in-progress marker are dropped, `[Segment N]`
     * labels are removed and the result is trimmed.
     */
    fun stripForInjection(rawText: String): String {
        val failurePrefix = "（转写失败："
        val silencePlaceholder = "（无语音内容）"
        val inProgressPlaceholder = "（进行中...）"
        // Markers match anywhere in a line, so any transcribed line containing one is dropped too.
        // Filtering runs before label removal, and output lines are rejoined with "\n".
        return rawText.lines()
            .filter { !(it.contains(failurePrefix) || it.contains(silencePlaceholder) || it.contains(inProgressPlaceholder)) }
            .joinToString("\n")
            .replace(SEG_PREFIX, "")
            .trim()
    }
}
