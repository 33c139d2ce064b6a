/*
 * Runs the account holder's spreadsheet export and shows the message it returns in a long toast.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder

suspend fun runExportXlsx(
    accountHolder: AccountsStateHolder, context: Context, isExporting: MutableState<Boolean>
) {
    try {
        val msg = accountHolder.exportXlsx(context)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    } finally {
        // Placed in finally, so false is passed even when the export throws.
        setIsExporting(isExporting, false)
    }
}
