/*
 * Imports a backup zip read from a content URI into the target user's data, then switches to the
 * main dispatcher to hand the returned summary and the isRestoring flag to restoreAfterImport.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 执行备份导入，并在主线程重建状态。
 */
internal suspend fun runBackupImport(
    holder: AccountsStateHolder,
    context: Context,
    uri: Uri,
    targetUserId: String,
    isRestoring: MutableState<Boolean>
) {
    // Runs on whatever dispatcher the caller is using, and the stream from openInputStream is
    // passed straight in, so this call must finish before any state is rebuilt.
    val summary = holder.importBackupZip(context, context.contentResolver.openInputStream(uri), targetUserId)
    // 切回 Main 再写 Compose state
    withContext(Dispatchers.Main) {
        restoreAfterImport(context, summary, isRestoring)
    }
}
