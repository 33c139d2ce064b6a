/*
 * Renders a Markdown string as a Compose column by scanning it one line at a time and turning each
 * line, or run of lines, into a block composable. MarkdownText classifies each line in a single
 * loop: fenced code, pipe table, blank, heading, rule, quote, bullet, numbered item or paragraph.
 * Each branch advances the shared index itself, so multi-line blocks consume their own lines.
 * Every block that shows text passes it through parseInline, together with a translucent primary
 * colour used as the inline-code background and a MarkdownEmphasis carrying the theme's bold
 * weight and monospace family. Tables are recognised only when isTableSeparator accepts the
 * following line, and their cells come from splitRow.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Each when branch must move i past the lines it used; a branch that left i unchanged would loop
 * forever. Lines are matched on their trimmed form, so indentation never changes which block is
 * chosen.
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
) {
    val cs = MaterialTheme.colorScheme
    val codeBg = cs.surfaceContainerHighest
    val ruleColor = cs.outlineVariant
    // Primary colour at 14% alpha, passed down as the background of inline code spans in every
    // block.
    val accent = cs.primary.copy(alpha = 0.14f)
    // A Windows line ending would otherwise leave a trailing '\r' in paragraph text, which is
    // passed to parseInline untrimmed.
    val normalized = markdown.replace("\r\n", "\n")
    val lines = normalized.split("\n")

    val type = EasyTypeTheme.type
    val headingStyle = type.titleLarge
    val title = type.titleStrong
    val sectionStyle = type.titleSmall
    val codeStyle = type.monoBody
    // Takes the bold weight from the dialogTitle style, falling back to Bold, and the family from
    // monoBody, falling back to Monospace, so inline code and table headers follow the theme.
    val emphasis = MarkdownEmphasis(
        boldWeight = type.dialogTitle.fontWeight ?: FontWeight.Bold,
        monoFamily = type.monoBody.fontFamily ?: FontFamily.Monospace,
    )

    Column(modifier = modifier) {
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            when {
                // Any text after the opening fence is ignored. Inner lines are kept verbatim, not
                // trimmed. For example, ["```kt", "a", "b", "```"] builds "a\nb\n", renders "a\nb"
                // and leaves i at 4.
                line.trim().startsWith("```") -> {
                    val sb = StringBuilder()
                    i++
                    while (i < lines.size && !lines[i].trim().startsWith("```")) {
                        sb.append(lines[i]).append('\n')
                        i++
                    }
                    // The closing fence is skipped only when one exists; without it, everything to
                    // the end of the input becomes code.
                    if (i < lines.size) i++
                    CodeBlock(sb.toString().trimEnd('\n'), codeBg, style, codeStyle)
                }

                // A pipe line counts as a table header only when the next line is a separator;
                // otherwise it falls through to the paragraph branch.
                line.trim().startsWith("|") && i + 1 < lines.size && isTableSeparator(lines[i + 1]) -> {
                    val tableRows = mutableListOf(line)
                    // Skips the header and separator lines; the separator is never added to
                    // tableRows. Rows continue while a trimmed line starts with "|".
                    i += 2
                    while (i < lines.size && lines[i].trim().startsWith("|")) {
                        tableRows.add(lines[i]); i++
                    }
                    MarkdownTable(tableRows, ruleColor, accent, color, style, emphasis)
                }

                // Each blank line adds its own spacer, so consecutive blank lines stack their
                // gaps.
                line.trim().isEmpty() -> {
                    Spacer(Modifier.height(EasyTypeDimens.mdParaGap))
                    i++
                }

                line.trim().startsWith("### ") -> {
                    Heading(line.trim().removePrefix("### "), sectionStyle, accent, color, style, emphasis); i++
                }

                line.trim().startsWith("## ") -> {
                    Heading(line.trim().removePrefix("## "), title, accent, color, style, emphasis); i++
                }

                line.trim().startsWith("# ") -> {
                    Heading(line.trim().removePrefix("# "), headingStyle, accent, color, style, emphasis); i++
                }

                // Only these exact three-character strings count as rules; "----" is rendered as a
                // paragraph.
                line.trim() == "---" || line.trim() == "***" || line.trim() == "___" -> {
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = EasyTypeDimens.space8),
                        color = ruleColor,
                    )
                    i++
                }

                // Each quote line is rendered on its own. ">text" without the space falls through
                // to the paragraph branch.
                line.trim().startsWith("> ") -> {
                    Quote(line.trim().removePrefix("> "), accent, color, style, emphasis); i++
                }

                line.trim().startsWith("- ") || line.trim().startsWith("* ") || line.trim().startsWith("+ ") -> {
                    // Drops the marker character and its following space. All three markers render
                    // as the same bullet glyph.
                    val item = line.trim().drop(2)
                    Bullet("•", item, accent, color, style, emphasis); i++
                }

                // Requires one or more digits, a dot and whitespace at the start of the trimmed
                // line.
                Regex("^\\d+\\.\\s").containsMatchIn(line.trim()) -> {
                    // For "3. Use a. b", prefix is "3." and item is "Use a. b", because both
                    // splits use the first dot.
                    val prefix = line.trim().substringBefore(".") + "."
                    val item = line.trim().substringAfter(". ")
                    Bullet(prefix, item, accent, color, style, emphasis); i++
                }

                else -> {
                    // Plain paragraph line
                    Text(
                        text = parseInline(line, accent, emphasis),
                        modifier = Modifier.padding(vertical = EasyTypeDimens.mdTightPad),
                        color = color,
                        style = style,
                    )
                    i++
                }
            }
        }
    }
}

/**
 * The heading style is merged over the caller's style, so base properties survive unless the
 * heading overrides them. The codeBg parameter receives the accent colour.
 */
@Composable
private fun Heading(
    text: String,
    headingStyle: TextStyle,
    codeBg: Color,
    color: Color,
    style: TextStyle,
    emphasis: MarkdownEmphasis,
) {
    Text(
        text = parseInline(text, codeBg, emphasis),
        modifier = Modifier.padding(top = EasyTypeDimens.mdHeadingTop, bottom = EasyTypeDimens.space6),
        color = color,
        style = style.merge(headingStyle),
    )
}

/**
 * The marker sits in a fixed-width column so item text lines up across bullets and numbers.
 * weight(1f) lets long items wrap within the remaining width.
 */
@Composable
private fun Bullet(
    marker: String,
    text: String,
    codeBg: Color,
    color: Color,
    style: TextStyle,
    emphasis: MarkdownEmphasis,
) {
    Row(
        modifier = Modifier.padding(vertical = EasyTypeDimens.mdItemPad),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = marker,
            modifier = Modifier.width(EasyTypeDimens.mdMarkerCol),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = style,
        )
        Text(
            text = parseInline(text, codeBg, emphasis),
            modifier = Modifier.weight(1f),
            color = color,
            style = style,
        )
    }
}

/**
 * The quote bar is a spacer with a fixed height of mdMarkerCol, so it does not stretch beside
 * multi-line text. The text uses onSurfaceVariant instead of the color argument.
 */
@Composable
private fun Quote(
    text: String,
    codeBg: Color,
    color: Color,
    style: TextStyle,
    emphasis: MarkdownEmphasis,
) {
    Row(
        modifier = Modifier.padding(vertical = EasyTypeDimens.mdItemPad),
        verticalAlignment = Alignment.Top,
    ) {
        Spacer(
            Modifier
                .width(EasyTypeDimens.barThin)
                .height(EasyTypeDimens.mdMarkerCol)
                .background(MaterialTheme.colorScheme.outline)
        )
        Spacer(Modifier.width(EasyTypeDimens.space8))
        Text(
            text = parseInline(text, codeBg, emphasis),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = style,
        )
    }
}

/**
 * Code does not wrap and scrolls horizontally instead. The copy button is overlaid at the top end
 * of the Box, and the larger end padding keeps the end of the text reachable from under it.
 */
@Composable
private fun CodeBlock(code: String, bg: Color, style: TextStyle, codeStyle: TextStyle) {
    val clipboard = LocalClipboardManager.current
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = EasyTypeDimens.mdParaGap)
            .background(bg, MaterialTheme.shapes.small),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = EasyTypeDimens.space10, top = EasyTypeDimens.space10, end = EasyTypeDimens.iconHuge, bottom = EasyTypeDimens.space10),
        ) {
            Text(text = code, style = style.merge(codeStyle))
        }
        IconButton(
            onClick = { clipboard.setText(AnnotatedString(code)) },
            modifier = Modifier.align(Alignment.TopEnd),
        ) {
            Icon(
                imageVector = Icons.Filled.ContentCopy,
                contentDescription = "Copy code",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(EasyTypeDimens.icon),
            )
        }
    }
}

@Composable
private fun MarkdownTable(
    rows: List<String>,
    border: Color,
    codeBg: Color,
    color: Color,
    style: TextStyle,
    emphasis: MarkdownEmphasis,
) {
    val parsed = rows.map { splitRow(it) }
    // The column count is the widest row. Shorter rows are padded with empty cells, so every row
    // has the same number of equally weighted columns. The list is never empty, because it always
    // holds the header row.
    val cols = parsed.maxOf { it.size }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = EasyTypeDimens.space6)
            .border(EasyTypeDimens.space1, border, MaterialTheme.shapes.small),
    ) {
        parsed.forEachIndexed { rowIdx, cells ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (c in 0 until cols) {
                    val cell = cells.getOrElse(c) { "" }
                    // Only the first row is treated as a header and drawn in the bold weight.
                    val header = rowIdx == 0
                    Text(
                        text = parseInline(cell, codeBg, emphasis),
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = EasyTypeDimens.space8, vertical = EasyTypeDimens.mdCellPad),
                        color = color,
                        style = if (header) style.merge(TextStyle(fontWeight = emphasis.boldWeight)) else style,
                    )
                }
            }
            // Draws dividers between rows only, not after the last one.
            if (rowIdx < parsed.lastIndex) HorizontalDivider(color = border)
        }
    }
}

/**
 * Strips every leading and trailing pipe, then splits on the rest. For example, "| a | b |"
 * becomes " a | b ", which yields ["a", "b"].
 */
private fun splitRow(line: String): List<String> =
    line.trim().trim('|').split("|").map { it.trim() }

/**
 * Accepts "|---|:--:|" but rejects "| a |". The line must start with a pipe, contain at least one
 * dash, and use only pipes, dashes, colons and spaces.
 */
private fun isTableSeparator(line: String): Boolean {
    val t = line.trim()
    if (!t.startsWith("|") || !t.contains("-")) return false
    return t.all { it == '|' || it == '-' || it == ':' || it == ' ' }
}

/** Applies inline code, bold, italic and underline spans. */
private fun parseInline(text: String, codeBg: Color, emphasis: MarkdownEmphasis): AnnotatedString {
    return buildAnnotatedString {
        // The alternatives are tried left to right at each position: code, then bold, then italic,
        // then underline with double underscores. Bold is listed before italic so "**x**" is not
        // read as italic. No group may contain its own delimiter, so spans never nest.
        val pattern = Regex("`([^`]+)`|\\*\\*([^*]+)\\*\\*|\\*([^*]+)\\*|__([^_]+)__")
        var idx = 0
        for (m in pattern.findAll(text)) {
            // Text between matches is appended unstyled, so unmatched markers such as a lone "*"
            // stay literal.
            if (m.range.first > idx) append(text.substring(idx, m.range.first))
            when {
                m.groupValues[1].isNotEmpty() -> withStyle(
                    SpanStyle(fontFamily = emphasis.monoFamily, background = codeBg),
                ) { append(" ${m.groupValues[1]} ") }
                m.groupValues[2].isNotEmpty() -> withStyle(SpanStyle(fontWeight = emphasis.boldWeight)) { append(m.groupValues[2]) }
                m.groupValues[3].isNotEmpty() -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(m.groupValues[3]) }
                m.groupValues[4].isNotEmpty() -> withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { append(m.groupValues[4]) }
            }
            // m.range.last is inclusive, so scanning resumes just after the closing delimiter.
            idx = m.range.last + 1
        }
        // Appends any text after the last match, or the whole string when nothing matched.
        if (idx < text.length) append(text.substring(idx))
    }
}
