package com.elvetec.easytype.platform

/** One key event seen by the accessibility service while the shortcut probe is on. */
data class KeyProbeEvent(
    val keyCode: Int,
    /** [android.view.KeyEvent.keyCodeToString], e.g. "KEYCODE_VOLUME_UP". */
    val keyName: String,
    val down: Boolean,
    val repeatCount: Int,
    /** Increases with every event, so two presses of the same key stay apart. */
    val seq: Long,
)
