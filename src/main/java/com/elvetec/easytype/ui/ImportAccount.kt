/*
 * Asks the holder to import the remote account into local storage, then shows the message it
 * returns to the user.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun importAccount(holder: AccountsStateHolder, remoteUserId: String, context: Context, isImporting: MutableState<Boolean>) {
    val msg = holder.importToLocal(remoteUserId)
    // Clearing the flag and showing a toast are UI work, so both run on the main thread.
    withContext(Dispatchers.Main) {
        isImporting.value = false
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
