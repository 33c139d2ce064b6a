/*
 * Runs the account holder's full backup and reports the message it returns.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runFullBackup(
    accountHolder: AccountsStateHolder, context: Context, isBackingUp: MutableState<Boolean>
) {
    val msg = accountHolder.exportFullBackup(context)
    // Switches to the main dispatcher so the flag write and the toast happen there, whatever
    // thread the caller is on.
    withContext(Dispatchers.Main) {
        setIsBackingUp(isBackingUp, false)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
