/*
 * Renders one row of a lazy recording list by looking up the recording at index i. It passes the
 * row the shared callbacks plus the device id from the UI state. Viewing input or output is
 * handled here by writing the tapped recording into the matching MutableState.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.elvetec.easytype.data.model.Recording

internal class _RecordingListItemContent(private val items: List<Recording>, private val state: RecordingListUiState, private val onRetryFailed: (Recording) -> Unit, private val onRegenerate: (Recording) -> Unit, private val onCopy: (Recording) -> Unit, private val onSoftDelete: (Recording) -> Unit, private val onOpenDetail: (Recording) -> Unit, private val showInputRecording: MutableState<Recording?>, private val showOutputRecording: MutableState<Recording?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val rec = items[i]
        // remember keeps both view lambdas stable across recompositions of this item, so
        // RecordingRow receives the same instances.
        RecordingRow(rec = rec, deviceId = state.deviceId, onRetryFailed = onRetryFailed, onRegenerate = onRegenerate, onCopy = onCopy, onSoftDelete = onSoftDelete, onViewInput = remember { { r: Recording -> showInputRecording.value = r } }, onShowOutput = remember { { r: Recording -> showOutputRecording.value = r } }, onOpenDetail = onOpenDetail)
    }
}
