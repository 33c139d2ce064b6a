/*
 * Mirrors an account through the holder, then on the main thread clears the busy flag, shows the
 * returned message as a toast and reloads the caller's four stat states for the same uid.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun mirrorAccount(
    holder: AccountsStateHolder, uid: String, context: Context,
    isMirroring: MutableState<Boolean>,
    recordingCount: MutableIntState,
    glossaryCount: MutableIntState,
    totalDuration: MutableDoubleState,
    totalWordCount: MutableIntState
) {
    // This call runs on the caller's dispatcher, and its returned message is shown unchanged.
    val msg = holder.reassignAndMirror(uid)
    withContext(Dispatchers.Main) {
        isMirroring.value = false
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        // Refresh the displayed stats after mirroring
        val stats = holder.loadStats(uid)
        recordingCount.intValue = stats.recordingCount
        glossaryCount.intValue = stats.glossaryCount
        totalDuration.doubleValue = stats.totalDuration
        totalWordCount.intValue = stats.totalWordCount
    }
}
