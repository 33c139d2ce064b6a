package com.elvetec.easytype.ui

import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder

internal suspend fun signOutAccount(
    settings: com.elvetec.easytype.data.model.AppSettings,
    holder: AccountsStateHolder,
    remoteEmail: MutableState<String?>,
    remoteProvider: MutableState<String?>,
    currentUserId: MutableState<String?>
) {
    val userId = settings.currentUserId
    holder.logInfo("Account: logging out $userId")
    // 1. Sign out
    holder.signOut()
    // 2. Stop periodic sync
    holder.stopPeriodicSync()
    // 3. Stop startup sync
    holder.stopStartupSync()
    // 4. Per-user sync state cleanup
    holder.clearSyncState(userId)
    // 5. Clear access token
    holder.setAccessToken(null)
    // 6. Clear auth
    settings.clearAuth()
    // 7. Update UI state before local data cleanup
    remoteEmail.value = null
    remoteProvider.value = null
    // "local" is the id for having no signed-in account; the check below compares against the same
    // literal.
    currentUserId.value = "local"
    settings.currentUserId = "local"
    // 8. If account is local ("local" user), no sync data exists — skip DB ops
    if (userId == "local") {
        holder.logInfo("Account: logged out, switched to local")
        return
    }
    // 9. Delete the signed-out user's local data
    holder.deleteLocalDataForUser(userId)
    holder.logInfo("Account: deleted local data for $userId")
    holder.logInfo("Account: logged out, switched to local")
}
