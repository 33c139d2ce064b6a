/*
 * Renders the detail view of one Recording in Compose: a scrollable list with metadata, a two-way
 * switch between an editable draft and the read-only raw text, an optional error row with a retry
 * action, and a collapsible debug section, followed by a fixed action footer and an optional
 * message box. The draft text, the selected segment and the debug expansion are local remembered
 * state. Saving, copying and retrying are passed up through the onSave, onCopy and onRetry
 * callbacks. Save fires only when the draft differs from the recording's final text.
 */
package com.elvetec.easytype.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * debugText feeds both the debug strip and the footer's copy action. snackbar is shown verbatim
 * under the footer while it is non-null.
 */
@Composable
private fun RecordingDetailContent(
    modifier: Modifier,
    recording: Recording,
    debugText: String,
    snackbar: String?,
    onSave: (Recording, String) -> Unit,
    onCopy: (String) -> Unit,
    onRetry: (String) -> Unit,
) {
    // Read during composition because LocalContext cannot be read inside the click lambda that
    // later shows the Toast.
    val context = LocalContext.current
    // Seeded from finalText, with null mapped to an empty string. remember has no key, so this
    // runs on first composition only and edits survive recompositions.
    var draftText by remember { mutableStateOf(recording.finalText ?: "") }
    // false shows the editable draft and true shows the raw text. It starts false whether or not
    // the first segment is enabled.
    var rawSelected by remember { mutableStateOf(false) }
    // Expansion flag for the debug strip, flipped by its onToggle callback.
    var expanded by remember { mutableStateOf(false) }

    Column(
        modifier = modifier.fillMaxSize(),
    ) {
        // Uses the same null-to-empty mapping as the seed, so an untouched draft is never dirty.
        // Example: finalText null and draft "" gives false, and typing "a" gives true.
        val dirty = draftText != (recording.finalText ?: "")
        // Only FAILED and PARTIAL add the error block; every other status omits it.
        val hasError = recording.status == RecordingStatus.FAILED ||
            recording.status == RecordingStatus.PARTIAL

        // weight(1f, fill = false) caps the list at the space left in the Column without forcing
        // it to fill that space, so the footer and message box below stay on screen.
        LazyColumn(
            modifier = Modifier.fillMaxSize().weight(1f, fill = false),
            contentPadding = PaddingValues(bottom = EasyTypeDimens.space24),
        ) {
            // ── Meta strip ──
            item {
                Box(modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space12)) {
                    MetaStrip(recording = recording)
                }
            }

            // ── Toggle strip ──
            item {
                // Each segment is disabled when its text is null or blank. Disabling does not
                // change rawSelected.
                val formatDisabled = recording.finalText.isNullOrBlank()
                val rightDisabled = recording.rawText.isNullOrBlank()
                // One color set is shared by both segments so they match.
                val segmentColors = SegmentedButtonDefaults.colors()
                Box(modifier = Modifier.padding(horizontal = EasyTypeDimens.space16)) {
                    SingleChoiceSegmentedButtonRow(
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // itemShape(0, 2, …) marks this as the first of two segments, giving it
                        // the leading corner shape. The next button uses index 1 for the trailing
                        // shape.
                        SegmentedButton(
                            selected = !rawSelected,
                            onClick = { rawSelected = false },
                            shape = SegmentedButtonDefaults.itemShape(0, 2, MaterialTheme.shapes.medium),
                            enabled = !formatDisabled,
                            colors = segmentColors,
                            label = { Text("格式", style = EasyTypeTheme.type.labelMedium) },
                        )
                        SegmentedButton(
                            selected = rawSelected,
                            onClick = { rawSelected = true },
                            shape = SegmentedButtonDefaults.itemShape(1, 2, MaterialTheme.shapes.medium),
                            enabled = !rightDisabled,
                            colors = segmentColors,
                            label = { Text("原文", style = EasyTypeTheme.type.labelMedium) },
                        )
                    }
                }
            }

            // ── Text area ──
            item {
                Box(modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8)) {
                    // The raw view sits inside a SelectionContainer, so it can be selected and
                    // copied but never edited. Edits reach draftText only through the other
                    // branch.
                    if (rawSelected) {
                        SelectionContainer(
                            modifier = Modifier
                                .padding(horizontal = EasyTypeDimens.space12, vertical = EasyTypeDimens.space4),
                        ) {
                            // Shows the fallback label whenever nullDetail returns null for
                            // rawText.
                            Text(
                                text = recording.rawText.nullDetail() ?: "（无原文）",
                                style = EasyTypeTheme.type.transcription,
                                color = MaterialTheme.colorScheme.onSurface,
                                modifier = Modifier.fillMaxWidth(),
                            )
                        }
                    } else {
                        // Typing only updates draftText. Nothing is stored until the footer's save
                        // invokes onSave.
                        TextAreaField(
                            value = draftText,
                            onValueChange = { draftText = it },
                            placeholder = "输入文本…",
                            minLines = 6,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }

            // ── Error block ──
            if (hasError) {
                // Emitted conditionally, so the list has one fewer item when there is no error.
                item {
                    Box(modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space4)) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Danger left bar
                            Box(
                                modifier = Modifier
                                    .width(EasyTypeDimens.space2)
                                    .height(EasyTypeDimens.iconLg)
                                    .background(EasyTypeTheme.colors.danger),
                            )
                            // fillMaxWidth here takes the width left after the narrow danger bar
                            // drawn before it.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = EasyTypeDimens.space12, vertical = EasyTypeDimens.space8),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = EasyTypeTheme.icons.errorOutline,
                                    contentDescription = null,
                                    modifier = Modifier.size(EasyTypeDimens.iconSm),
                                    tint = EasyTypeTheme.colors.danger,
                                )
                                Spacer(Modifier.width(EasyTypeDimens.space8))
                                // weight(1f) gives the message all leftover width, which keeps the
                                // retry button pinned to the end. The fallback label appears when
                                // nullDetail returns null.
                                Text(
                                    text = recording.error.nullDetail() ?: "部分转写失败",
                                    color = MaterialTheme.colorScheme.onErrorContainer,
                                    style = EasyTypeTheme.type.titleSmall,
                                    modifier = Modifier.weight(1f),
                                )
                                Spacer(Modifier.width(EasyTypeDimens.space8))
                                // Retry passes only the recording id upward and is enabled
                                // regardless of status.
                                TextActionButton(
                                    text = "重试",
                                    onClick = { onRetry(recording.id) },
                                    enabled = true,
                                )
                            }
                        }
                    }
                }
            }

            // ── Debug strip ──
            item {
                Box(modifier = Modifier.padding(horizontal = EasyTypeDimens.space16)) {
                    // The strip receives onCopy directly, so copying from here shows no Toast,
                    // unlike the footer's copy path.
                    DebugStrip(
                        debugText = debugText,
                        expanded = expanded,
                        onToggle = { expanded = !expanded },
                        onCopy = onCopy,
                    )
                }
            }
        }

        // ── Action footer ──
        Box(modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8)) {
            // canSave follows dirty, so the save control reflects unsaved edits. isSaving is
            // always false here.
            ActionFooter(
                debugText = debugText,
                canSave = dirty,
                isSaving = false,
                onSave = {
                    if (dirty) {
                        // The dirty check repeats the canSave gate, so onSave is never called with
                        // unchanged text even if the footer invokes the lambda while saving is
                        // disabled.
                        onSave(recording, draftText)
                    }
                },
                onCopy = {
                    onCopy(it)
                    Toast.makeText(context, "Debug 已复制", Toast.LENGTH_SHORT).show()
                },
            )
        }

        // Snackbar
        if (snackbar != null) {
            // Drawn inline as the Column's last child, not as an overlay. Nothing here dismisses
            // it; it stays until the caller passes null.
            Box(Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space4)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            MaterialTheme.colorScheme.surfaceContainerHighest,
                            EasyTypeTheme.shapes.md,
                        )
                        .padding(horizontal = EasyTypeDimens.space12, vertical = EasyTypeDimens.space8),
                ) {
                    Text(
                        text = snackbar,
                        color = MaterialTheme.colorScheme.onSurface,
                        style = EasyTypeTheme.type.titleSmall,
                    )
                }
            }
        }
    }
}
