package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.elvetec.easytype.ui.state.AccountsStateHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs [AccountsStateHolder.dedup] for the given account, then clears the
 * busy flag and shows the resulting message on the main thread.
 */
suspend fun dedupAccount(
    accountHolder: AccountsStateHolder,
    uid: String,
    context: Context,
    isDeduping: MutableState<Boolean>,
) {
    // Only the flag reset and Toast switch to Main; dedup itself runs on the caller's dispatcher,
    // and the flag clears after it returns.
    val msg = accountHolder.dedup(uid)
    withContext(Dispatchers.Main) {
        isDeduping.value = false
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
