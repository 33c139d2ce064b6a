package com.elvetec.easytype.ui.components

import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * 行内强调样式。
 *
 * `**bold**` 使用 [boldWeight]；`` `code` `` 使用 [monoFamily]。
 */
internal data class MarkdownEmphasis(
    val boldWeight: FontWeight,
    val monoFamily: FontFamily,
)
