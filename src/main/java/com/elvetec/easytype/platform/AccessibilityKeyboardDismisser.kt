package com.elvetec.easytype.platform

import android.accessibilityservice.AccessibilityService
import kotlinx.coroutines.delay

/**
 * Hides the soft keyboard while a session records (so the overlay panel is not covered) and
 * gives it back afterwards, through the accessibility service's soft keyboard controller.
 */
object AccessibilityKeyboardDismisser {

    /** How long the keyboard is given to slide away before the caller goes on. */
    private const val SETTLE_MS = 150L

    suspend fun simpleDismiss(svc: EasyTypeAccessibilityService) {
        if (svc.softKeyboardController.setShowMode(AccessibilityService.SHOW_MODE_HIDDEN)) {
            delay(SETTLE_MS)
        }
    }

    fun restoreAuto(svc: EasyTypeAccessibilityService) {
        svc.softKeyboardController.setShowMode(AccessibilityService.SHOW_MODE_AUTO)
    }
}
