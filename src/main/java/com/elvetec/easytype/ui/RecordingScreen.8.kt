package com.elvetec.easytype.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.elvetec.easytype.ui.components.EasyTypeButton
import com.elvetec.easytype.ui.components.EasyTypeCard
import com.elvetec.easytype.ui.components.EasyTypeOutlinedButton
import com.elvetec.easytype.ui.components.SecondaryButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Lays out the confirming step inside a Column, which the weight modifiers below need. The order
 * is: optional error card, then the editor or a filler, then the actions. Whitespace-only or null
 * cleanedText counts as no text and leaves only the single dismiss button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.ConfirmingContent(
    cleanedText: String?,
    errorMessage: String?,
    onCopy: (String) -> Unit = { },
    onSave: (String) -> Unit = {},
    onDelete: () -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // Keyed on cleanedText, so a new transcription throws away the user's edits and starts from
    // the new text. Null becomes an empty string, but that state is only shown when the text is
    // not blank.
    val editedText = remember(cleanedText) { mutableStateOf(cleanedText ?: "") }

    Spacer(modifier = Modifier.height(EasyTypeDimens.space16))

    // Error display card (shown above transcription if there's an error)
    if (!errorMessage.isNullOrBlank()) {
        // Not exclusive with the text. When both an error and a transcription exist, the card sits
        // above the editor.
        EasyTypeCard(
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
            ),
        ) {
            Column(
                modifier = Modifier.padding(EasyTypeDimens.space16),
            ) {
                Text(
                    text = errorMessage,
                    style = EasyTypeTheme.type.transcription.copy(
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                )
            }
        }
        Spacer(modifier = Modifier.height(EasyTypeDimens.space16))
    }

    // Transcribed text in an editable TextField
    if (!cleanedText.isNullOrBlank()) {
        // weight(1f) makes the editor take all the height left in the Column, which keeps the
        // buttons at the bottom.
        TextField(
            value = editedText.value,
            onValueChange = { editedText.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            textStyle = EasyTypeTheme.type.transcription.copy(
                color = MaterialTheme.colorScheme.onSurface,
            ),
            shape = MaterialTheme.shapes.large,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
                cursorColor = EasyTypeTheme.colors.accent,
            ),
        )
    } else {
        // If no text, still need weight spacer to fill Column
        Spacer(modifier = Modifier.weight(1f))
    }

    // Fixed gap between the editor (or filler) and the actions, present in both branches.
    Spacer(modifier = Modifier.height(EasyTypeDimens.space16))

    // Action buttons (4: Save, Copy, Delete, Dismiss)
    if (!cleanedText.isNullOrBlank()) {
        // Row 1: Save + Copy
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
            verticalAlignment = Alignment.Top,
        ) {
            // Reads editedText when clicked, so onSave gets the user's edited version, not the
            // original cleanedText.
            EasyTypeButton(
                onClick = {
                    val currentText = editedText.value
                    onSave(currentText)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(EasyTypeDimens.actionButtonHeight),
                shape = EasyTypeShapeTokens.actionButton,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                border = null,
            ) {
                Text("保存")
            }
            // Like save, copies whatever is in the editor at click time, edits included.
            EasyTypeOutlinedButton(
                onClick = {
                    val currentText = editedText.value
                    onCopy(currentText)
                },
                modifier = Modifier
                    .weight(1f)
                    .height(EasyTypeDimens.actionButtonHeight),
                shape = EasyTypeShapeTokens.actionButton,
                border = BorderStroke(
                    EasyTypeDimens.space1,
                    MaterialTheme.colorScheme.outline,
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                Text("复制")
            }
        }
        Spacer(modifier = Modifier.height(EasyTypeDimens.space8))

        // Row 2: Delete + Dismiss
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
            verticalAlignment = Alignment.Top,
        ) {
            // onDelete receives no text, so any unsaved edits are discarded with it.
            EasyTypeOutlinedButton(
                onClick = onDelete,
                modifier = Modifier
                    .weight(1f)
                    .height(EasyTypeDimens.actionButtonHeight),
                shape = EasyTypeShapeTokens.actionButton,
                border = BorderStroke(
                    EasyTypeDimens.borderSelected,
                    EasyTypeTheme.colors.danger,
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = EasyTypeTheme.colors.danger,
                ),
            ) {
                Text("删除")
            }
            // Dismiss gets no text either. The only difference from delete here is the callback it
            // calls and its neutral styling.
            EasyTypeOutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .height(EasyTypeDimens.actionButtonHeight),
                shape = EasyTypeShapeTokens.actionButton,
                border = BorderStroke(
                    EasyTypeDimens.space1,
                    MaterialTheme.colorScheme.outline,
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                Text("丢弃")
            }
        }
    } else {
        // If no text (error case), show single Dismiss button
        SecondaryButton(text = "关闭", onClick = onDismiss)
    }

    Spacer(modifier = Modifier.height(EasyTypeDimens.space24))
}
