/*
 * Renders the confirmation step as three children placed in the caller's Column: a danger-styled
 * card showing the message, a text editor seeded from the pending state, and a row of two icon
 * buttons. The editor's text lives only in local Compose state. Nothing leaves this composable
 * until a button is pressed, and then the current edited text goes to either onTextChange or
 * onConfirm. A new Confirming state value resets the editor to that state's base text.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.ui.components.EasyTypeCard
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Shows the message card followed by an editor for the pending text, with buttons
 * to cancel or to insert the edited text.
 */
@Composable
private fun ColumnScope.ConfirmingContent(
    state: RecordingUiState.Confirming,
    message: String,
    onTextChange: (String) -> Unit = {},
    onConfirm: (String) -> Unit = {},
) {
    // Keyed on state, so a different Confirming value discards the remembered text and re-seeds it
    // from that value's baseText. Recompositions with an equal state keep the user's edits.
    var editedText by remember(state) { mutableStateOf(state.baseText) }

    // 编辑器文字样式
    val editorTextStyle = TextStyle(
        color = MaterialTheme.colorScheme.onErrorContainer,
        fontSize = EasyTypeTheme.type.body.fontSize,
    )

    // The card holds only the message, while the editor and buttons sit below it as siblings in
    // the same Column.
    EasyTypeCard {
        Row {
            // 左侧危险色竖条
            Box(
                modifier = Modifier
                    .width(EasyTypeDimens.space4)
                    .fillMaxHeight()
                    .background(EasyTypeTheme.colors.danger),
            )
            // The padding is on this inner row rather than the outer one, so the coloured bar to
            // its left stays flush with the card's edge.
            Row(
                modifier = Modifier.padding(EasyTypeDimens.space16),
            ) {
                // Description is null because the message text next to it already carries the
                // meaning for accessibility.
                Icon(
                    imageVector = EasyTypeTheme.icons.failure,
                    contentDescription = null,
                    modifier = Modifier.size(EasyTypeDimens.iconSm),
                    tint = EasyTypeTheme.colors.danger,
                )
                Spacer(modifier = Modifier.width(EasyTypeDimens.space8))
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = EasyTypeTheme.type.dialogTitle,
                )
            }
        }
    }

    // Typing only updates editedText, so neither callback fires per keystroke. The field grows
    // from one to four lines and scrolls its content beyond that height.
    BasicTextField(
        value = editedText,
        onValueChange = {
            editedText = it
        },
        modifier = Modifier.fillMaxWidth(),
        textStyle = editorTextStyle,
        minLines = 1,
        maxLines = 4,
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shares the Box with the inner field and appears only while the
                // text is empty, so it disappears on the first typed character.
                if (editedText.isEmpty()) {
                    Text(
                        text = "输入文字...",
                        color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.4f),
                        style = editorTextStyle,
                    )
                }
                innerTextField()
            }
        },
        cursorBrush = SolidColor(MaterialTheme.colorScheme.onErrorContainer),
    )

    // Both buttons pass the latest editedText, so the caller always receives the text exactly as
    // it currently appears in the editor.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space12),
    ) {
        // 取消：保留已编辑的文本
        IconButton(
            onClick = { onTextChange(editedText) },
            modifier = Modifier.size(40.dp),
        ) {
            Icon(
                imageVector = EasyTypeTheme.icons.failure,
                contentDescription = "取消",
                tint = EasyTypeTheme.colors.danger,
            )
        }

        // 输入到光标
        IconButton(
            onClick = { onConfirm(editedText) },
            modifier = Modifier.size(40.dp),
        ) {
            // Tinted with the primary colour to set it apart from the danger-tinted cancel icon
            // beside it.
            Icon(
                imageVector = Icons.Default.Done,
                contentDescription = "输入到光标",
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
