/*
 * Three Compose previews render AccountsContent with fixed AccountsUiState values: a cloud-synced
 * account, a local-only user and a failed sync, each setting only the fields its case needs.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.elvetec.easytype.data.util.SyncManager
import com.elvetec.easytype.ui.AccountsContent
import com.elvetec.easytype.ui.AccountsUiState

@Preview(name = "已同步（云端）", showBackground = true, heightDp = 800)
@Composable
fun AccountsRemoteSyncedPreview() {
    // totalDurationSec of 4530.0 seconds is 75.5 minutes of recorded time.
    AccountsContent(
        state = AccountsUiState(
            userId = "user-abc-123",
            email = "demo.user@mail.example",
            provider = "google",
            remoteAvailable = true,
            syncStatus = SyncManager.SyncStatus.SUCCESS,
            syncCompletedAt = 1_700_000_000_000L,
            localDictionaryCount = 128,
            localReplacementCount = 24,
            totalDurationSec = 4530.0,
            totalPasteCount = 18_742
        )
    )
}

@Preview(name = "未登录（本地模式）", showBackground = true, heightDp = 800)
@Composable
fun AccountsLocalOnlyPreview() {
    // Only userId "local" and the counters are set, so email, provider and the sync fields take
    // AccountsUiState defaults.
    AccountsContent(
        state = AccountsUiState(
            userId = "local",
            localDictionaryCount = 7,
            localReplacementCount = 3,
            totalDurationSec = 95.0,
            totalPasteCount = 412
        )
    )
}

@Preview(name = "同步失败（错误卡片）", showBackground = true, heightDp = 900)
@Composable
fun AccountsSyncErrorPreview() {
    // Same counts as the synced preview, but with remoteAvailable false, FAILED status and both
    // error texts set, so the error card has content and the taller 900dp height leaves room for
    // it.
    AccountsContent(
        state = AccountsUiState(
            userId = "user-abc-123",
            email = "demo.user@mail.example",
            provider = "google",
            remoteAvailable = false,
            syncStatus = SyncManager.SyncStatus.FAILED,
            syncCompletedAt = 1_700_000_000_000L,
            syncError = "Supabase 登录失败：token 已失效",
            lastSyncFailureSummary = "登录态已过期：401 Unauthorized，请重新登录后再同步",
            localDictionaryCount = 128,
            localReplacementCount = 24,
            totalDurationSec = 4530.0,
            totalPasteCount = 18_742
        )
    )
}
