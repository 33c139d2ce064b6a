package com.elvetec.easytype.core

import com.elvetec.easytype.platform.AccessibilityKeyboardDismisser
import com.elvetec.easytype.platform.EasyTypeAccessibilityService

/** Dismisses the soft keyboard through the accessibility service. */
internal suspend fun dismissSoftKeyboard(service: EasyTypeAccessibilityService) {
    // Nothing is kept between calls.
    AccessibilityKeyboardDismisser.simpleDismiss(service)
}
