package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.elvetec.easytype.ui.state.AccountsStateHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [AccountsStateHolder.reassignAndMirror] for the given account, then
 * clears the busy flag and shows the resulting message on the main thread.
 */
suspend fun reassignAccount(
    accountHolder: AccountsStateHolder,
    uid: String,
    context: Context,
    isMirroring: MutableState<Boolean>,
) {
    // reassignAndMirror runs on the caller's dispatcher; the busy flag is cleared only after it
    // returns its message, which the Toast then shows on Main.
    val msg = accountHolder.reassignAndMirror(uid)
    withContext(Dispatchers.Main) {
        isMirroring.value = false
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
