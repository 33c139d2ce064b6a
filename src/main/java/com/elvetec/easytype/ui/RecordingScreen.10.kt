package com.elvetec.easytype.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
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
import com.elvetec.easytype.ui.components.EasyTypeCard
import com.elvetec.easytype.ui.components.EditableContainer
import com.elvetec.easytype.ui.components.EditableField
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

@Composable
private fun liveTranscriptionAreaContent(
    scrollState: ScrollState,
    text: String,
) {
    // verticalScroll comes before padding, so the padding scrolls with the text. The caller owns
    // scrollState and can drive the position.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(EasyTypeDimens.space16),
        style = EasyTypeTheme.type.transcription,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

@Composable
private fun EditableTranscriptionArea(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This state drives the field's scrolling below, so the effect above it moves the text the
    // user sees.
    val scrollState = rememberScrollState()
    // Without this flag, every edit that grows the text would change maxValue and pull the view
    // back to the end.
    var hasScrolledToBottom by remember { mutableStateOf(false) }

    // Scroll to the end once, as soon as the content first becomes scrollable.
    LaunchedEffect(scrollState.maxValue) {
        // maxValue stays 0 while the text fits, so nothing scrolls until it overflows.
        if (!hasScrolledToBottom && scrollState.maxValue > 0) {
            scrollState.animateScrollTo(scrollState.maxValue)
            // This is set only after the animation finishes. If maxValue changes mid-scroll, the
            // effect restarts, this line is skipped, and the next run scrolls to the new end.
            hasScrolledToBottom = true
        }
    }

    EasyTypeCard(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        border = BorderStroke(EasyTypeDimens.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Flat container, since the card already draws the border and background.
        EditableField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            placeholder = "暂无转写结果",
            singleLine = false,
            textStyle = EasyTypeTheme.type.transcription,
            container = EditableContainer.Flat,
        )
    }
}

@Composable
private fun CorrectionDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // The input is kept only while the dialog is shown, so it starts empty each time it opens.
    val correctionInput = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("术语纠错") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "输入正确的名词或术语，系统会在后处理时自动纠正。",
                    style = EasyTypeTheme.type.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(EasyTypeDimens.space12))
                EditableField(
                    value = correctionInput.value,
                    onValueChange = { correctionInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "例如：张三、EasyType",
                    singleLine = true,
                    container = EditableContainer.Outlined,
                )
            }
        },
        confirmButton = {
            correctionDialogConfirmButton(
                onConfirm = onConfirm,
                correctionInput = correctionInput,
            )
        },
        dismissButton = {
            correctionDialogDismissButton(onDismiss = onDismiss)
        },
    )
}
