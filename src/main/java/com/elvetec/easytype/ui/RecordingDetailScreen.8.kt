package com.elvetec.easytype.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

@Composable
private fun RecordingDebugDialog(
    content: String,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // When true, long lines wrap; when false, the body also scrolls horizontally.
    val wrapLines = rememberSaveable { mutableStateOf(true) }
    // Both scroll states are created outside the wrap branch, so toggling wrap keeps the vertical
    // position. Unlike wrapLines, they are not saveable.
    val verticalScrollState = rememberScrollState()
    val horizontalScrollState = rememberScrollState()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { RecordingDebugDialogConfirmButton(onDismiss = onDismiss) },
        title = {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) takes the spare width, pushing both icon buttons to the end of the
                // title row.
                Text(
                    text = "Debug",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = EasyTypeTheme.type.titleMedium,
                )
                IconButton(onClick = {
                    wrapLines.value = !wrapLines.value
                }) {
                    Icon(
                        imageVector = EasyTypeTheme.icons.description,
                        contentDescription = if (wrapLines.value) "关闭折行" else "开启折行",
                        tint = if (wrapLines.value) EasyTypeTheme.colors.accent else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Always copies the full content, whatever the wrap mode or the current selection.
                IconButton(onClick = { onCopy(content) }) {
                    Icon(imageVector = EasyTypeTheme.icons.contentCopy, contentDescription = null)
                }
            }
        },
        text = {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainer,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = EasyTypeDimens.editorMinHeight)
                        .then(
                            if (wrapLines.value) {
                                Modifier.verticalScroll(verticalScrollState)
                            } else {
                                // Horizontal scroll gives the content unbounded width, so text no
                                // longer wraps and long lines extend sideways. The vertical scroll
                                // stays first so both axes scroll together.
                                Modifier.verticalScroll(verticalScrollState).horizontalScroll(horizontalScrollState)
                            },
                        )
                        .padding(EasyTypeDimens.space12),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // SelectionContainer lets the user select and copy part of the text, not just
                    // all of it.
                    SelectionContainer { RecordingDebugDialogText(content = content, wrapLines = wrapLines) }
                }
            }
        },
    )
}
