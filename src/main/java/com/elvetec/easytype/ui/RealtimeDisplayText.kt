package com.elvetec.easytype.ui

object RealtimeDisplayText {
    /** Short status label for the pending tail, derived from the tail state and the status note. */
    fun tailStatusLabel(poolNotEmpty: Boolean, partialNotEmpty: Boolean, statusNote: String?): String? {
        // A non-empty partial wins over a non-empty pool, and the status note is read only when
        // both are empty.
        if (partialNotEmpty) return "实时转写中"
        if (poolNotEmpty) return "待成段"
        // A null note becomes empty, so it matches no keyword and the label is null.
        val note = statusNote.orEmpty()
        return when {
            // Checks run in order, so a note containing several keywords gets the first matching
            // label.
            note.contains("降级") || note.contains("批量") -> "补转中"
            note.contains("恢复") -> "恢复中"
            note.contains("连接") -> "连接中"
            note.contains("暂停") -> "已暂停"
            else -> null
        }
    }

    /**
     * Placeholder text for the pending tail, chosen from the tail state and the status note.
     */
    fun tailPlaceholder(
        hasAnySegments: Boolean,
        tailHasDuration: Boolean = true,
        paused: Boolean = false,
        statusNote: String?,
    ): String {
        // With no segments this text is shown even when paused or connecting.
        if (!hasAnySegments) return "（这里会边说边出字）"
        if (!tailHasDuration) return "（等待识别…）"
        val note = statusNote.orEmpty()
        return when {
            note.contains("降级") || note.contains("批量") -> "（实时识别不稳定，正在补转…）"
            note.contains("恢复") -> "（正在恢复实时识别…）"
            note.contains("连接") -> "（正在连接实时识别…）"
            // The paused flag is checked only after the note keywords, so a connecting note wins
            // over paused = true.
            paused || note.contains("暂停") -> "（已暂停，继续后会接着识别）"
            else -> "（等待识别…）"
        }
    }

    /** Label for a committed segment with no recognized text. */
    fun committedEmptySegmentLabel(): String = "（未识别到语音）"
}
