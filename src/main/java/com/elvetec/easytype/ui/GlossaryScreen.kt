/*
 * Builds the glossary UI as a full page and as a section that can sit inside another page. Each
 * entry point keeps a GlossaryStateHolder and collects its items flow as Compose state. Each add,
 * edit or delete launches a coroutine that calls a helper with the holder and the new content.
 * Typed text, open menus and the item being edited are all local Compose state. GlossaryContent
 * and the section clear the input before handing the text on, and TermGroup closes the menu before
 * it opens the edit dialog.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.ui.components.EasyTypeEmptyState
import com.elvetec.easytype.ui.components.EditableContainer
import com.elvetec.easytype.ui.components.EditableField
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.components.SettingsGroup
import com.elvetec.easytype.ui.components.SettingsRow
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.components.keyboardLiftPadding
import com.elvetec.easytype.ui.state.GlossaryStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

import kotlinx.coroutines.launch

/** 应用内的「术语库」入口页 */
@Composable
fun GlossaryScreen(app: EasyTypeApp) {
    // remember keeps one holder across recompositions, and a new one is built only when this call
    // enters composition again.
    val glossaryHolder = remember { GlossaryStateHolder(app) }
    // Until the flow first emits, items is the empty list, so the empty state can show briefly
    // before stored terms arrive.
    val items by glossaryHolder.items.collectAsState(emptyList())
    // The scope belongs to this composition, so writes still running are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()

    // GlossaryContent gets plain callbacks, and each one launches its write and returns at once,
    // so a tap does not wait for storage.
    GlossaryContent(
        items = items,
        onAdd = { content -> scope.launch { addTermFromGlossaryScreen(glossaryHolder, content) } },
        onUpdate = { item, content -> scope.launch { updateTermFromGlossaryScreen(glossaryHolder, item, content) } },
        onDelete = { item -> scope.launch { deleteTermFromGlossaryScreen(glossaryHolder, item) } },
    )
}

/** 术语库区块，可嵌入其他页面 */
@Composable
fun GlossarySettingsSection(app: EasyTypeApp) {
    // Uses the same holder setup as GlossaryScreen, but draws its own add row and list instead of
    // GlossaryContent, so it brings no scrolling, count or screen padding and relies on the parent
    // page for those.
    val glossaryHolder = remember { GlossaryStateHolder(app) }
    val items by glossaryHolder.items.collectAsState(emptyList())
    val scope = rememberCoroutineScope()
    var newTerm by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxWidth()) {
        AddTermRow(
            value = newTerm,
            onValueChange = { newTerm = it },
            onSubmit = {
                if (newTerm.isNotBlank()) {
                    // The text is copied before the field is cleared, so the coroutine gets the
                    // submitted value, e.g. "API", while the field already shows "".
                    val content = newTerm
                    newTerm = ""
                    scope.launch { addTermFromGlossaryScreen(glossaryHolder, content) }
                }
            },
        )

        Spacer(modifier = Modifier.height(EasyTypeDimens.space12))

        // A single line of text replaces the full empty-state graphic, which keeps the embedded
        // section compact.
        if (items.isEmpty()) {
            Text(
                text = "暂无术语",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.bodySmall,
            )
        } else {
            TermGroup(
                items = items,
                onUpdate = { item, content -> scope.launch { updateTermFromGlossaryScreen(glossaryHolder, item, content) } },
                onDelete = { item -> scope.launch { deleteTermFromGlossaryScreen(glossaryHolder, item) } },
            )
        }
    }
}

@Composable
fun GlossaryContent(
    items: List<GlossaryItem>,
    modifier: Modifier = Modifier,
    onAdd: (String) -> Unit = {},
    onUpdate: (GlossaryItem, String) -> Unit = { _, _ -> },
    onDelete: (GlossaryItem) -> Unit = {},
) {
    // The input text lives only in this composition, not in the holder, so an unsubmitted term is
    // lost when the page leaves composition.
    var newTerm by remember { mutableStateOf("") }
    val isEmpty = items.isEmpty()

    Column(
        modifier = modifier
            .fillMaxSize()
            .then(if (isEmpty) Modifier else Modifier.verticalScroll(rememberScrollState()).keyboardLiftPadding())
            .padding(bottom = EasyTypeDimens.space24),
    ) {
        // 数量统计（仅有内容时显示）
        if (!isEmpty) {
            // Shows the item count, e.g. three items give "共 3 条".
            Text(
                text = "共 ${items.size} 条",
                modifier = Modifier.padding(
                    start = EasyTypeDimens.screenH,
                    top = EasyTypeDimens.space8,
                    end = EasyTypeDimens.screenH,
                    bottom = EasyTypeDimens.space16,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.caption,
            )
        } else {
            // Keeps a small top gap when the count line is hidden, so the add row does not touch
            // the top edge.
            Spacer(modifier = Modifier.height(EasyTypeDimens.space8))
        }

        // 添加新术语行
        AddTermRow(
            value = newTerm,
            onValueChange = { newTerm = it },
            onSubmit = {
                if (newTerm.isNotBlank()) {
                    // The blank check matches the button's enabled rule, so a value such as "  "
                    // never reaches onAdd. The field is cleared before the callback runs.
                    val content = newTerm
                    newTerm = ""
                    onAdd(content)
                }
            },
            modifier = Modifier.padding(horizontal = EasyTypeDimens.screenH),
        )

        Spacer(modifier = Modifier.height(EasyTypeDimens.space16))

        if (isEmpty) {
            EasyTypeEmptyState(
                icon = EasyTypeTheme.icons.glossary,
                title = "还没有术语",
                description = "添加专有名词与短语，转写时优先匹配，识别更准。",
            )
        } else {
            // Edit and delete callbacks are passed through unchanged, and TermGroup decides when
            // to call them.
            TermGroup(items = items, onUpdate = onUpdate, onDelete = onDelete)
        }
    }
}

@Composable
private fun AddTermRow(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the field whatever width is left after the spacer and the button.
        EditableField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.weight(1f),
            placeholder = "添加术语或短语…",
            singleLine = true,
            container = EditableContainer.Outlined,
            shape = EasyTypeShapeTokens.control,
        )
        Spacer(modifier = Modifier.width(EasyTypeDimens.space8))
        // The button is the only way this row submits, and it stays disabled while the text is
        // blank.
        FilledIconButton(
            onClick = onSubmit,
            enabled = value.isNotBlank(),
            shape = EasyTypeShapeTokens.control,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                disabledContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        ) {
            AddIcon()
        }
    }
}

@Composable
private fun TermGroup(
    items: List<GlossaryItem>,
    onUpdate: (GlossaryItem, String) -> Unit,
    onDelete: (GlossaryItem) -> Unit,
) {
    // Holds the one item being edited, and null means no dialog is shown, so only one edit can be
    // open at a time.
    var editingItem by remember { mutableStateOf<GlossaryItem?>(null) }

    SettingsGroup(
        rows = items.map { item ->
            @Composable {
                // Keyed by item.id, so if a different item lands in this row after the list
                // changes, its menu starts closed.
                var menuExpanded by remember(item.id) { mutableStateOf(false) }
                SettingsRow(
                    icon = null,
                    title = item.content,
                    showChevron = false,
                    trailing = {
                        Box {
                            IconButton(onClick = { menuExpanded = true }) { MoreIcon() }
                            DropdownMenu(
                                expanded = menuExpanded,
                                onDismissRequest = { menuExpanded = false },
                            ) {
                                // Closes the menu before it sets editingItem, so the dropdown is
                                // not left open under the dialog.
                                DropdownMenuItem(
                                    text = { EditText() },
                                    leadingIcon = { EditIcon() },
                                    onClick = {
                                        menuExpanded = false
                                        editingItem = item
                                    },
                                )
                                // Delete calls the callback straight away, with no confirmation
                                // step in this code.
                                DropdownMenuItem(
                                    text = { DeleteText() },
                                    leadingIcon = { DeleteIcon() },
                                    onClick = {
                                        menuExpanded = false
                                        onDelete(item)
                                    },
                                )
                            }
                        }
                    },
                )
            }
        },
    )

    // The dialog is placed after the group and is shown whenever editingItem is set.
    editingItem?.let { item ->
        EditTermDialog(
            initial = item.content,
            onConfirm = { newContent ->
                editingItem = null
                if (newContent.isNotBlank() && newContent != item.content) {
                    // Runs only for non-blank changed text, and editingItem is cleared first so
                    // the dialog closes either way. Text is not trimmed: "Kotlin" to "Kotlin "
                    // counts as changed and is sent, while unchanged text sends nothing.
                    onUpdate(item, newContent)
                }
            },
            onDismiss = { editingItem = null },
        )
    }
}

@Composable
private fun EditTermDialog(initial: String, onConfirm: (String) -> Unit, onDismiss: () -> Unit) {
    // Seeded from initial once, and because the dialog leaves composition when editingItem is
    // cleared, each new edit starts from the item's current content.
    var text by remember { mutableStateOf(initial) }
    // Save is disabled while the text is blank, and TermGroup's onConfirm also drops blank or
    // unchanged text.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            PrimaryButton("保存", onClick = { onConfirm(text) }, enabled = text.isNotBlank())
        },
        dismissButton = {
            TextActionButton("取消", onClick = onDismiss)
        },
        title = { EditTermTitle() },
        text = {
            EditableField(
                value = text,
                onValueChange = { text = it },
                singleLine = true,
                container = EditableContainer.Outlined,
                shape = EasyTypeShapeTokens.control,
            )
        },
    )
}

/**
 * Unlike the other icons, this one gets an explicit size and a muted tint so the trailing button
 * stays low-key in each row.
 */
@Composable private fun MoreIcon() {
    Icon(
        imageVector = EasyTypeTheme.icons.more,
        contentDescription = "更多",
        modifier = Modifier.size(EasyTypeDimens.iconMd),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
/**
 * Has a content description because the add button shows no text label.
 */
@Composable private fun AddIcon() { Icon(imageVector = EasyTypeTheme.icons.add, contentDescription = "添加") }
/**
 * contentDescription is null because the menu item's "编辑" text already labels the action.
 */
@Composable private fun EditIcon() { Icon(imageVector = EasyTypeTheme.icons.edit, contentDescription = null) }
@Composable private fun EditText() { Text(text = "编辑") }
/**
 * The error tint marks delete as destructive next to the neutral edit entry.
 */
@Composable private fun DeleteIcon() {
    Icon(imageVector = EasyTypeTheme.icons.delete, contentDescription = null, tint = MaterialTheme.colorScheme.error)
}
// Uses the theme's error colour, the same as the delete icon.
@Composable private fun DeleteText() { Text(text = "删除", color = MaterialTheme.colorScheme.error) }
/**
 * Fixed title for EditTermDialog, which is used only for editing existing terms.
 */
@Composable private fun EditTermTitle() { Text(text = "编辑术语") }
