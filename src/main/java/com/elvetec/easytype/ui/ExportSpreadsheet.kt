/*
 * Exports the accounts spreadsheet and shows the result in a long toast, keeping the exporting
 * flag true only while this runs.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.state.AccountsStateHolder

/**
 * 导出电子表格，并以 Toast 显示结果。
 */
internal suspend fun Context.exportSpreadsheet(
    holder: AccountsStateHolder,
    isExporting: MutableState<Boolean>,
) {
    isExporting.value = true
    try {
        val msg = holder.exportXlsx(this)
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    } finally {
        // This runs even if the export or the toast throws, so the flag cannot stay true.
        isExporting.value = false
    }
}
