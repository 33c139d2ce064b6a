package com.elvetec.easytype.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.elvetec.easytype.ui.state.AccountsStateHolder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Opens the user-picked ZIP, hands the stream to
 * [AccountsStateHolder.importBackupZip], then clears the busy flag and shows
 * the resulting message in a Toast on the main thread.
 */
suspend fun importBackup(
    accountHolder: AccountsStateHolder,
    context: Context,
    uri: Uri,
    targetUserId: String,
    isRestoring: MutableState<Boolean>,
) {
    // openInputStream may return null for a URI it cannot open; the nullable stream is passed on
    // unchanged, so importBackupZip receives null in that case.
    val stream = context.contentResolver.openInputStream(uri)
    val msg = accountHolder.importBackupZip(context, stream, targetUserId)
    withContext(Dispatchers.Main) {
        isRestoring.value = false
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }
}
