/*
 * Disposal result that clears the keep-screen-on flag from the activity's window.
 */
package com.elvetec.easytype

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

internal class ScreenFlagDisposable(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // A null activity or window leaves nothing to clear.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
