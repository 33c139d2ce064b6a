/*
 * Previews the glossary screen twice, once with four local terms and once with none.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview

import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.ui.GlossaryContent

/**
 * [GlossaryContent] — 预览。
 */
private fun sampleGlossary(): List<GlossaryItem> = listOf(
    GlossaryItem(source = "local", term = "EasyType"),
    GlossaryItem(source = "local", term = "Supabase"),
    GlossaryItem(source = "local", term = "Roborazzi 截图"),
    GlossaryItem(source = "local", term = "DashScope qwen3-asr-flash"),
)

/** 几条本地词汇。 */
@Preview
@Composable
fun GlossaryPopulatedPreview() {
    // All four terms use source "local". Some of them contain spaces or non-Latin text.
    GlossaryContent(
        terms = sampleGlossary(),
    )
}

/** 空词库。 */
@Preview
@Composable
fun GlossaryEmptyPreview() {
    // The empty list shows what GlossaryContent renders when there are no terms.
    GlossaryContent(
        terms = emptyList(),
    )
}
