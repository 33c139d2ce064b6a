/*
 * Immutable recording-list screen state; every field has a default, so RecordingListUiState()
 * yields an empty, logged-out, idle state.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.Recording

data class RecordingListUiState(
    val recordings: List<Recording> = emptyList(),
    val deviceId: String = "",
    val recordingsDirectoryPath: String = "",
    val isLoggedIn: Boolean = false,
    val isSyncing: Boolean = false,
    val hasMore: Boolean = false,
    val query: String = "",
)
