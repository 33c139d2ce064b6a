/*
 * Runs a full backup through the accounts holder, then on the main thread clears the backing-up
 * flag and shows the returned message as a long toast.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 备份完整数据，并以 Toast 显示结果。
 */
internal suspend fun Context.backupFullData(
    holder: AccountsStateHolder,
    isBackingUp: MutableState<Boolean>,
) {
    // The export runs on the caller's dispatcher, and its result string is shown unchanged.
    val msg = holder.exportFullBackup(this)
    // Toast 与 UI 状态修改切回主线程执行
    withContext(Dispatchers.Main) {
        isBackingUp.value = false
        Toast.makeText(this@backupFullData, msg, Toast.LENGTH_LONG).show()
    }
}
