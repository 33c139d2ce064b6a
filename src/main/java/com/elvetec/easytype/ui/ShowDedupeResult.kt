/*
 * Ends the dedupe busy state by passing false, then shows the given message in a long toast.
 */
package com.elvetec.easytype.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun showDedupeResult(context: Context, msg: String, isDeduping: MutableState<Boolean>) {
    setIsDeduping(isDeduping, false)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}
