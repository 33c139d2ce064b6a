package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

@Composable
private fun ProcessDetailSection(
    recording: Recording,
    onCopyAll: (String) -> Unit,
    onCopyContext: (String) -> Unit,
    onCopyOutput: (String) -> Unit,
    context: Context,
) {
    // These flags use plain remember, so an open dialog closes when the activity is recreated.
    // Each card has its own flag, so several dialogs could be open at the same time.
    var showRawDialog by remember { mutableStateOf(false) }
    var showFocusDialog by remember { mutableStateOf(false) }
    var showOutputDialog by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
        modifier = Modifier.fillMaxWidth()
    ) {
        // The card appears when either text has content. The dialog then shows （无） for the side
        // that is missing.
        if (!recording.rawText.isNullOrBlank() || !recording.cleanedText.isNullOrBlank()) {
            Card(
                onClick = { showRawDialog = true },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = EasyTypeTheme.colors.surfaceOverlay)
            ) {
                Row(
                    modifier = Modifier.padding(EasyTypeDimens.space12).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                        Icon(Icons.Default.TextFields, contentDescription = null, tint = EasyTypeTheme.colors.accent, modifier = Modifier.size(16.dp))
                        Text("原文 & 润色", color = EasyTypeTheme.colors.accent, style = EasyTypeTheme.type.bodySmall)
                    }
                    // This icon is only decoration. The whole card handles the tap, and copying
                    // happens inside the dialog.
                    Icon(Icons.Default.ContentCopy, contentDescription = "复制全部", tint = EasyTypeTheme.colors.textSecondary, modifier = Modifier.size(16.dp))
                }
            }
        }

        if (!recording.contextText.isNullOrBlank()) {
            Card(
                onClick = { showFocusDialog = true },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = EasyTypeTheme.colors.surfaceOverlay)
            ) {
                Row(
                    modifier = Modifier.padding(EasyTypeDimens.space12).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                        Icon(Icons.Default.ContentCopy, contentDescription = null, tint = EasyTypeTheme.colors.accent, modifier = Modifier.size(16.dp))
                        Text("焦点上下文", color = EasyTypeTheme.colors.accent, style = EasyTypeTheme.type.bodySmall)
                    }
                    Icon(Icons.Default.ContentCopy, contentDescription = "复制焦点上下文", tint = EasyTypeTheme.colors.textSecondary, modifier = Modifier.size(16.dp))
                }
            }
        }

        // The card appears for any non-null output, even a blank one. The click opens the dialog
        // only when nullDetail's result is non-blank, so a blank output gives a card that does
        // nothing when tapped.
        if (recording.postProcessRawOutput != null) {
            Card(
                onClick = {
                    if (!nullDetail(recording.postProcessRawOutput).isNullOrBlank()) {
                        showOutputDialog = true
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = EasyTypeTheme.colors.surfaceOverlay)
            ) {
                Row(
                    modifier = Modifier.padding(EasyTypeDimens.space12).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
                        Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = EasyTypeTheme.colors.accent, modifier = Modifier.size(16.dp))
                        Text("后处理 LLM 原始返回", color = EasyTypeTheme.colors.accent, style = EasyTypeTheme.type.bodySmall)
                    }
                    Icon(Icons.Default.ContentCopy, contentDescription = "复制输出", tint = EasyTypeTheme.colors.textSecondary, modifier = Modifier.size(16.dp))
                }
            }
        }
    }

    // AlertDialog draws in its own window, so placing the dialogs outside the Column does not
    // change the layout.
    if (showRawDialog) {
        TextViewerDialog(
            title = "原文 & 润色",
            onDismiss = { showRawDialog = false },
            onCopy = {
                val rawStr = nullDetail(recording.rawText) ?: "（无）"
                val cleanedStr = nullDetail(recording.cleanedText) ?: "（无）"
                onCopyAll("原文：\n$rawStr\n\n润色：\n$cleanedStr")
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space12)) {
                Text("原文", style = EasyTypeTheme.type.titleSmall)
                Text(nullDetail(recording.rawText) ?: "（无）", style = EasyTypeTheme.type.bodySmall)
                HorizontalDivider()
                Text("润色", style = EasyTypeTheme.type.titleSmall)
                Text(nullDetail(recording.cleanedText) ?: "（无）", style = EasyTypeTheme.type.bodySmall)
            }
        }
    }

    if (showFocusDialog) {
        TextViewerDialog(
            title = "焦点上下文",
            onDismiss = { showFocusDialog = false },
            onCopy = {
                onCopyContext(recording.contextText ?: "")
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
        ) {
            Text(nullDetail(recording.contextText) ?: "（无）", style = EasyTypeTheme.type.bodySmall)
        }
    }

    if (showOutputDialog) {
        TextViewerDialog(
            title = "后处理 LLM 原始返回",
            onDismiss = { showOutputDialog = false },
            onCopy = {
                onCopyOutput(recording.postProcessRawOutput ?: "")
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
        ) {
            Text(nullDetail(recording.postProcessRawOutput) ?: "（无）", style = EasyTypeTheme.type.bodySmall)
        }
    }
}

/**
 * This is a read-only text viewer. Copying leaves the dialog open, and only 关闭 or an outside tap
 * or back press runs onDismiss.
 */
@Composable
private fun TextViewerDialog(
    title: String,
    onDismiss: () -> Unit,
    onCopy: () -> Unit,
    content: @Composable () -> Unit
) {
    // The confirm slot holds the close action, and the dismiss slot holds copy. Swapping them
    // changes which button sits on the trailing edge.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("关闭") }
        },
        dismissButton = {
            TextButton(onClick = onCopy) { Text("复制") }
        },
        title = { Text(title) },
        text = {
            SelectionContainer {
                // The scroll keeps long text inside the dialog's text area. SelectionContainer
                // lets the user copy part of the text by hand.
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    content()
                }
            }
        }
    )
}
