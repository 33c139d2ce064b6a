package com.elvetec.easytype.data.service.context

/** What the accessibility tree tells about the focused field and its window; null where unknown. */
data class TextContext(
    val appName: String? = null,
    val packageName: String? = null,
    val windowTitle: String? = null,
    val fullText: String? = null,
    val cursorOffset: Int? = null,
    val elementRole: String? = null,
) {
    companion object {
        fun empty() = TextContext()
    }
}
