package com.elvetec.easytype.platform

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

/** Runs [block] on every ON_RESUME of [lifecycle] for as long as the lifecycle lives. */
fun whenActivityResumed(lifecycle: Lifecycle, block: () -> Unit) {
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) block()
    })
}
