/*
 * Lays out the scrollable body of the recording detail screen: metadata, an optional mode selector
 * and hint, then either a read-only preview or an editable text field, followed by optional
 * latency and error sections. Which sections appear is decided only by the flags and states passed
 * into DetailBody. The edited text lives in editedTextState, which both the metadata block and the
 * editor read. The showPreview state is shared by the segmented mode row and the preview-or-editor
 * branch, so changing the mode swaps which of the two is shown.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import com.elvetec.easytype.R
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.util.RawTextLatencyReport
import com.elvetec.easytype.ui.components.EditableContainer
import com.elvetec.easytype.ui.components.EditableField
import com.elvetec.easytype.ui.components.keyboardLiftPadding
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

@Composable
private fun DetailBody(
    recording: Recording,
    list: List<*>,
    isDatasetReady: Boolean,
    canEnhance: Boolean,
    isEnhancing: Boolean,
    showModeHint: Boolean,
    editedTextState: MutableState<String>,
    isEditing: Boolean,
    onAction: (Recording, String) -> Unit,
    showRawTextLatency: Boolean,
    rawTextLatency: RawTextLatencyReport?,
    showLatencyDetails: MutableState<Boolean>,
    showLatencyAudio: Boolean,
    showLatencyDataset: Boolean,
    showPreview: MutableState<Boolean>,
    onRetry: (String?) -> Unit,
    manager: FocusManager,
    padding: PaddingValues
) {
    // The scaffold padding is applied before scrolling, so content never scrolls under the app
    // bars.
    val modifier = Modifier.padding(padding).fillMaxSize()
    // Modifier order matters here. The tap detector sits outside verticalScroll, so it covers the
    // whole visible area. The bottom padding comes after verticalScroll, so it is part of the
    // scrolled content and leaves space below the last section when scrolled to the end.
    val tapOnEmpty = modifier
        // Tapping outside the editor clears focus.
        .pointerInput(Unit) { detectTapGestures(onTap = { manager.clearFocus() }) }
        .verticalScroll(rememberScrollState())
        .keyboardLiftPadding()
        .padding(bottom = EasyTypeDimens.space24)
    Column(
        modifier = tapOnEmpty,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // profilesCount is taken from the size of list. For example, two profiles give 2, and an
        // empty list gives 0.
        MetaInfo(
            recording = recording,
            text = editedText(editedTextState),
            profilesCount = list.size,
            isDatasetReady = isDatasetReady
        )
        // The row stays visible while isEnhancing is true even if canEnhance is false, so the mode
        // control does not vanish partway through an enhancement.
        if (canEnhance || isEnhancing) {
            val segmentColors = SegmentedButtonDefaults.colors(
                activeContainerColor = EasyTypeTheme.colors.accentContainer,
                activeContentColor = EasyTypeTheme.colors.onAccentContainer,
                inactiveContainerColor = MaterialTheme.colorScheme.surface,
                inactiveContentColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = EasyTypeDimens.screenH, vertical = EasyTypeDimens.space8)
            ) {
                // This receives the same showPreview state that the branch below reads, so a
                // selection here decides whether the preview or the editor is drawn.
                SegmentedModeRow(showPreview, canEnhance, segmentColors, isEnhancing)
            }
        }
        if (showModeHint) {
            Surface(
                modifier = Modifier.padding(
                    start = EasyTypeDimens.screenH,
                    top = EasyTypeDimens.space4,
                    end = EasyTypeDimens.screenH,
                    bottom = EasyTypeDimens.space8
                ),
                shape = EasyTypeShapeTokens.pill,
                color = MaterialTheme.colorScheme.surfaceContainerHigh
            ) {
                Text(text = stringResource(R.string.configure_post_processing))
            }
        }
        // The preview and the editor are mutually exclusive. Only one of them is composed at a
        // time, based on the current value of showPreview.
        if (isPreviewShown(showPreview)) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = EasyTypeDimens.screenH)
                    .padding(top = EasyTypeDimens.space2, bottom = EasyTypeDimens.space8)
                    .border(
                        EasyTypeDimens.space1,
                        MaterialTheme.colorScheme.outlineVariant,
                        MaterialTheme.shapes.medium
                    ),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainer
            ) {
                // The preview is built from the Recording itself, not from editedTextState.
                RecordingPreview(recording)
            }
        } else {
            // Edits are routed through onTextChanged into editedTextState, which also feeds
            // MetaInfo above, so the metadata reflects the edited text.
            EditableField(
                value = editedText(editedTextState),
                onValueChange = { onTextChanged(editedTextState, it) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = EasyTypeDimens.editorMinHeight)
                    .padding(horizontal = EasyTypeDimens.screenH)
                    .padding(top = EasyTypeDimens.space2, bottom = EasyTypeDimens.space8),
                singleLine = false,
                textStyle = EasyTypeTheme.type.transcription,
                container = EditableContainer.Outlined,
                onClick = { onEditTap(isEditing, onAction, recording, editedTextState) },
                scrollable = true,
                shape = MaterialTheme.shapes.medium
            )
        }
        // All three conditions must hold for the section to appear. The null check also lets
        // rawTextLatency be passed as a non-null report, and expansion is kept in
        // showLatencyDetails.
        if (showRawTextLatency && isDatasetReady && rawTextLatency != null) {
            RawTextLatencySection(
                report = rawTextLatency,
                expanded = isLatencyExpanded(showLatencyDetails),
                onToggle = { toggleLatency(showLatencyDetails) }
            )
        }
        // The banner needs at least one latency flag plus a ready dataset. With both flags false,
        // or the dataset not ready, nothing is drawn here.
        if (showLatencyAudio || showLatencyDataset) {
            if (isDatasetReady) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = EasyTypeDimens.screenH)
                        .padding(
                            top = EasyTypeDimens.space12,
                            bottom = EasyTypeDimens.space8
                        ),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer
                ) {
                    // onRetry is handed to ErrorBanner unchanged, so its String argument comes
                    // from the banner.
                    ErrorBanner(recording = recording, onRetry = onRetry)
                }
            }
        }
    }
}
