package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elvetec.easytype.ui.components.BusySpinner
import com.elvetec.easytype.ui.components.SecondaryButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

private fun readPausedText(state: MutableState<String>): String = state.value

private fun writePausedText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPausedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePausedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Any selection marks the text as edited. Nothing here clears that flag.
 */
private fun selectPausedText(textState: MutableState<String>, editedState: MutableState<Boolean>, text: String) {
    writePausedText(textState, text)
    writePausedFlag(editedState, true)
}

private fun openCorrectionDialog(dialogState: MutableState<Boolean>) {
    writePausedFlag(dialogState, true)
}

private fun submitPausedText(onSubmit: (String) -> Unit, textState: MutableState<String>) {
    onSubmit(readPausedText(textState))
}

private fun closeCorrectionDialog(dialogState: MutableState<Boolean>) {
    writePausedFlag(dialogState, false)
}

// Appends a note asking for the related words in the context to be corrected, then closes the dialog.
private fun applyCorrection(textState: MutableState<String>, dialogState: MutableState<Boolean>, correction: String) {
    // Each call appends another note on its own line, so repeated corrections stack. The notes
    // reach onSubmit along with the text.
    writePausedText(textState, readPausedText(textState) + "\n（请注意：需要将上下文的相关词纠正为\"" + correction + "\"）")
    writePausedFlag(dialogState, false)
}

@Composable
private fun ColumnScope.ProcessingContent(progress: Pair<Int, Int>, onCancel: () -> Unit = {}) {
    // This spacer and the one below share the leftover height equally, centering the spinner and
    // label and pushing the cancel button to the bottom.
    Spacer(Modifier.weight(1f))
    BusySpinner(Modifier.size(EasyTypeDimens.spinnerLg), strokeWidth = EasyTypeDimens.strokeMd)
    Spacer(Modifier.height(EasyTypeDimens.space24))
    val paragraphIndex = progress.first
    val paragraphTotal = progress.second
    // A total of zero means the paragraph count is unknown, so the generic label is shown.
    // Otherwise both numbers are shown unchanged, e.g. (2, 5) reads "2/5".
    if (paragraphTotal > 0) Text("转写中 $paragraphIndex/$paragraphTotal...", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.headline)
    else Text("处理中...", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.headline)
    Spacer(Modifier.weight(1f))
    SecondaryButton(text = "取消", onClick = onCancel)
    Spacer(Modifier.height(EasyTypeDimens.space32))
}
