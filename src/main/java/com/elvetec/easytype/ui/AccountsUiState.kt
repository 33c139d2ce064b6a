/*
 * Immutable snapshot of the accounts screen: signed-in identity, sync status, library totals, and
 * flags for long operations and confirmation dialogs.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.util.SyncManager

/**
 * Every field has a default, so AccountsUiState() is a local, idle starting state.
 */
data class AccountsUiState(
    val currentUserId: String = "local",
    val remoteEmail: String? = null,
    val remoteProvider: String? = null,
    val showLoginOptions: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val syncStatus: SyncManager.SyncStatus = SyncManager.SyncStatus.IDLE,
    val lastSyncTime: Long? = null,
    val syncError: String? = null,
    val recordingCount: Int = 0,
    val glossaryCount: Int = 0,
    val totalDuration: Double = 0.0,
    val totalWordCount: Int = 0,
    val isExporting: Boolean = false,
    val isImporting: Boolean = false,
    val isBackingUp: Boolean = false,
    val isRestoring: Boolean = false,
    val isDeduping: Boolean = false,
    val isMirroring: Boolean = false,
    val showDedupConfirm: Boolean = false,
    val showMirrorConfirm: Boolean = false,
    val autoSyncEnabled: Boolean = true
) {
    /**
     * Any id other than "local" counts as remote, regardless of remoteEmail.
     */
    val isRemote: Boolean get() = currentUserId != "local"
}
