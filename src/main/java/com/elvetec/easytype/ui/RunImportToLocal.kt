/*
 * Runs the account holder's import for remoteUserId and shows the message it returns.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runImportToLocal(
    accountHolder: AccountsStateHolder, remoteUserId: String, context: Context,
    isImporting: MutableState<Boolean>
) {
    val msg = accountHolder.importToLocal(remoteUserId)
    // Switches to the main dispatcher so the flag write and the toast happen there, whatever
    // thread called.
    withContext(Dispatchers.Main) {
        setIsImporting(isImporting, false)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
