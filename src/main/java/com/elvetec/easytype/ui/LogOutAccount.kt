/*
 * Logs the current account out and falls back to the "local" user. It signs out, stops both kinds
 * of sync, clears sync state, token and auth, and resets the UI state and settings to "local". It
 * then deletes stored data for the previous user unless that user was already "local".
 */
package com.elvetec.easytype.ui

import androidx.compose.runtime.MutableState
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.ui.state.AccountsStateHolder

private suspend fun logOutAccount(
    settings: AppSettings,
    accountHolder: AccountsStateHolder,
    remoteEmail: MutableState<String?>,
    remoteProvider: MutableState<String?>,
    currentUserId: MutableState<String>
) {
    val previousUserId = settings.currentUserId
    accountHolder.logInfo("Account: logging out $previousUserId")
    accountHolder.signOut()
    accountHolder.stopPeriodicSync()
    accountHolder.stopStartupSync()
    accountHolder.clearSyncState(previousUserId)
    accountHolder.setAccessToken(null)
    settings.clearAuth()
    remoteEmail.value = null
    remoteProvider.value = null
    currentUserId.value = "local"
    settings.currentUserId = "local"

    // The "local" user keeps its data, so only real accounts reach deletion.
    if (previousUserId == "local") {
        accountHolder.logInfo("Account: logged out, switched to local")
        return
    }

    accountHolder.deleteLocalDataForUser(previousUserId)
    accountHolder.logInfo("Account: deleted local data for $previousUserId")
    accountHolder.logInfo("Account: logged out, switched to local")
}
