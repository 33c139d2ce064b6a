/*
 * Ends a restore by clearing the restoring flag and showing the message as a long toast.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * 显示恢复结果（Toast + isRestoring 重置）。
 */
internal suspend fun Context.showRestoreResult(
    msg: String,
    isRestoring: MutableState<Boolean>,
) {
    // There is no thread switch here, so callers must already be on the main thread.
    isRestoring.value = false
    Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
}
