/*
 * Disposal result that detaches a lifecycle observer from its owner and clears two app flags,
 * marking the recording tab inactive and the app as not in the foreground.
 */
package com.elvetec.easytype

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.elvetec.easytype.app.EasyTypeApp

internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val app: EasyTypeApp,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Resetting both flags here keeps them from staying true after the effect leaves
        // composition.
        app.isRecordingTabActive.value = false
        app.isAppForeground.value = false
    }
}
