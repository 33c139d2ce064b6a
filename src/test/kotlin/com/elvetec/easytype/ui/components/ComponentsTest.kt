/*
 * Robolectric Compose tests of two components. MarkdownText must render a sample with headings,
 * list items, a quote, a rule, a fenced code block and a table without their markers, and it must
 * carry bold and italic as span styles. TextActionButton must call its handler only when enabled.
 * The compose rule has no annotation of its own and reaches JUnit only through the chain that
 * composeHost builds from it.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import com.elvetec.easytype.testing.composeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {
    private val rule = createComposeRule()

    @get:Rule val chain: RuleChain = composeHost(rule)

    private val message = """
        # Plan
        ### Steps
        - first **bold** step
        2. second with `code` and *soft*
        > quoted
        ---
        ```
        val x = 1
        ```
        | Name | Value |
        | --- | ---: |
        | a | b |
    """.trimIndent()

    @Test
    fun rendersBlocksAndInlineStyles() {
        rule.setContent { EasyTypeTheme { MarkdownText(markdown = message) } }

        // Headings, quote and code lose their markers; the code body stays verbatim.
        listOf("Plan", "Steps", "quoted", "val x = 1", "•", "2.", "Name", "Value", "a", "b").forEach {
            rule.onNodeWithText(it).assertExists()
        }
        // An empty substring matches every node that has text, and each node's Text values come
        // back as AnnotatedStrings, so the span ranges can be checked.
        val texts = rule.onAllNodesWithText("", substring = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        assertTrue(texts.none { it.text.contains("#") || it.text.contains("```") || it.text.contains("---") || it.text.startsWith(">") })

        // single() requires exactly one node text equal to the item, and exactly one span on it,
        // the bold run; the "•" marker is a node of its own.
        val bullet = texts.single { it.text == "first bold step" }
        val bold = bullet.spanStyles.single()
        assertEquals(FontWeight.Bold, bold.item.fontWeight)
        assertEquals("bold", bullet.text.substring(bold.start, bold.end))

        val numbered = texts.single { it.text.startsWith("second") }
        // Inline code keeps a space on each side, so "with `code` and" becomes "with  code  and",
        // while the "2." marker stays in its own node.
        assertEquals("second with  code  and soft", numbered.text)
        assertTrue(numbered.spanStyles.any { it.item.fontStyle == FontStyle.Italic && numbered.text.substring(it.start, it.end) == "soft" })
    }

    @Test
    fun textActionButtonFiresOnlyWhenEnabled() {
        var clicks = 0
        rule.setContent {
            EasyTypeTheme {
                androidx.compose.foundation.layout.Column {
                    TextActionButton("保存", { clicks++ })
                    TextActionButton("删除", { clicks += 10 }, enabled = false)
                }
            }
        }
        rule.onNodeWithText("保存").performClick()
        rule.onNodeWithText("删除").assertIsNotEnabled().performClick()
        // The disabled button's click must be dropped: had it run, clicks would be 11 instead of
        // 1.
        assertEquals(1, clicks)
    }
}
