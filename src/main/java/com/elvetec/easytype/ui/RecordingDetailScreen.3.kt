/*
 * Builds the top app bar for a recording's detail view: a one-line title from derivedTitle, a back
 * button that calls onBack, and an overflow menu. The caller owns every MutableState flag. This
 * code writes only moreMenuExpanded and passes the tag editor, rename, delete and share flags to
 * RecordingDetailMenuItems unchanged, so changes made there show up in the caller's state.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow

import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.ui.components.EasyTypeTopAppBar
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * isActive, tags, isSynced, hasApiKey and onSetTags are not read here; they are only forwarded to
 * the menu items.
 */
@Composable
private fun RecordingDetailTopBar(
    recording: Recording,
    onBack: () -> Unit,
    moreMenuExpanded: MutableState<Boolean>,
    isActive: Boolean,
    tags: List<String>,
    isSynced: Boolean,
    hasApiKey: Boolean,
    onSetTags: (List<String>) -> Unit,
    tagEditorShown: MutableState<Boolean>,
    renameDialogShown: MutableState<Boolean>,
    deleteDialogShown: MutableState<Boolean>,
    shareSheetShown: MutableState<Boolean>,
) {
    // Uses the theme surface colour for the container and onSurface for the title, the same colour
    // set directly on the title Text below.
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onSurface,
    )
    // The title keeps to one line and ends in an ellipsis when it is too long, so a long derived
    // title cannot wrap and grow the bar.
    EasyTypeTopAppBar(
        title = {
            Text(
                text = derivedTitle(recording),
                style = EasyTypeTheme.type.recordingStatus,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        navigationIcon = {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            }
        },
        actions = {
            Box {
                // Opening the menu is a plain write to the shared flag, and the menu's expanded
                // argument reads that same flag.
                IconButton(onClick = { moreMenuExpanded.value = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More")
                }
                // Wrapping the button and the menu in one Box anchors the menu popup to the
                // overflow button. A dismiss request, such as a tap outside, clears the flag.
                DropdownMenu(
                    expanded = moreMenuExpanded.value,
                    onDismissRequest = { moreMenuExpanded.value = false },
                ) {
                    // onMenuClose clears the same flag as onDismissRequest, so a chosen item can
                    // collapse the menu.
                    RecordingDetailMenuItems(
                        recording = recording,
                        isActive = isActive,
                        tags = tags,
                        isSynced = isSynced,
                        hasApiKey = hasApiKey,
                        onSetTags = onSetTags,
                        onMenuClose = { moreMenuExpanded.value = false },
                        tagEditorShown = tagEditorShown,
                        renameDialogShown = renameDialogShown,
                        deleteDialogShown = deleteDialogShown,
                        shareSheetShown = shareSheetShown,
                    )
                }
            }
        },
        colors = colors,
    )
}
