/*
 * Builds part of a recording's detail screen: the overflow menu entries and a panel with a
 * copy-all button. The menu function decides which actions appear for a recording from its status,
 * the caller's permission flags and whether any providers exist. Each entry passes its work back
 * through the MutableState holders and callback that the caller supplies. The copy section chooses
 * either the raw text or the shown text from those holders, passes it to onCopy, then shows a
 * short toast.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.MicNone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens

/**
 * Emits the entries in a fixed order: re-organize, re-transcribe, regenerate, rename, delete. Only
 * the first three are conditional. Every onClick first passes menuOpen with false, then runs its
 * own state change or callback.
 */
@Composable
private fun ColumnScope.recordingDetailMenuItems(
  recording: Recording,
  canAct: Boolean,
  providers: List<*>,
  canRetranscribe: Boolean,
  canRebuild: Boolean,
  onRunAction: (Recording) -> Unit,
  menuOpen: MutableState<Boolean>,
  showRetryPicker: MutableState<Boolean>,
  rebuildPickerIndex: MutableState<Int?>,
  showRename: MutableState<Boolean>,
  showDeleteConfirm: MutableState<Boolean>,
) {
  // The recording has usable text if either the raw or the cleaned text is non-blank
  val hasText = !recording.rawText.nullDetail().isNullOrBlank() || !recording.cleanedText.nullDetail().isNullOrBlank()
  if ((recording.status == RecordingStatus.COMPLETED || recording.status == RecordingStatus.TRANSCRIBED) && canAct && providers.isNotEmpty()) {
    DropdownMenuItem(
      text = { Text("重新整理（不转录）") },
      onClick = { recordingDetailContentLambda65(menuOpen, false); recordingDetailContentLambda38(showRetryPicker, true) },
      leadingIcon = { Icon(imageVector = Icons.Filled.Refresh, contentDescription = null) },
    )
  }
  // This condition is looser than the first item's. When canRetranscribe is true, the status does
  // not matter, but canAct and at least one provider are still required.
  if (canAct && providers.isNotEmpty() && (recording.status == RecordingStatus.COMPLETED || recording.status == RecordingStatus.TRANSCRIBED || canRetranscribe)) {
    DropdownMenuItem(
      text = { Text("重新转录") },
      onClick = { recordingDetailContentLambda65(menuOpen, false); recordingDetailContentLambda35(rebuildPickerIndex, -1) },
      leadingIcon = { Icon(imageVector = Icons.Filled.MicNone, contentDescription = null) },
    )
  }
  // Needs no provider and opens no picker, because the recording goes straight to onRunAction.
  // Example: with canAct false, canRebuild true, status TRANSCRIBED and a non-blank cleaned text,
  // the item is shown.
  if ((canRebuild || canAct) && hasText && (recording.status == RecordingStatus.COMPLETED || recording.status == RecordingStatus.TRANSCRIBED)) {
    DropdownMenuItem(
      text = { Text("重新生成（仅重新整理）") },
      onClick = { recordingDetailContentLambda65(menuOpen, false); onRunAction(recording) },
      leadingIcon = { Icon(imageVector = Icons.Filled.FactCheck, contentDescription = null) },
    )
  }
  // Rename and delete appear for every recording, whatever its status or flags.
  DropdownMenuItem(
    text = { Text("重命名") },
    onClick = { recordingDetailContentLambda65(menuOpen, false); recordingDetailContentLambda41(showRename, true) },
    leadingIcon = { Icon(imageVector = Icons.Filled.TextFields, contentDescription = null) },
  )
  DropdownMenuItem(
    text = { Text("删除") },
    onClick = { recordingDetailContentLambda65(menuOpen, false); recordingDetailContentLambda68(showDeleteConfirm, true) },
    leadingIcon = { Icon(imageVector = Icons.Filled.DeleteOutline, contentDescription = null) },
  )
}

@Composable
private fun recordingDetailCopySection(
  recording: Recording,
  onCopy: (text: String) -> Unit,
  context: Context,
  showRaw: MutableState<Boolean>,
  shownText: MutableState<String>,
) {
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .background(MaterialTheme.colorScheme.surface)
      .padding(horizontal = EasyTypeDimens.screenH, vertical = EasyTypeDimens.space12),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Computed during composition, so a click copies the text from the latest recomposition. In
    // raw mode, a null result from the raw text becomes an empty string.
    val copyText = if (recordingDetailContentLambda50(showRaw)) (recording.rawText.nullDetail() ?: "") else recordingDetailContentLambda43(shownText)
    // The toast always follows onCopy, even when the copied text is empty.
    PrimaryButton(
      text = "复制全文",
      onClick = {
        onCopy(copyText)
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
      },
      modifier = Modifier.fillMaxWidth(),
    )
  }
}
