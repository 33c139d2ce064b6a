/*
 * Bundles the app's semantic color roles into one immutable value, so UI code asks for a role such
 * as recording or danger rather than a raw color. Only the status and connectivity roles are
 * required. The others default from them when the object is built, e.g. accentDim is the accent at
 * 15% alpha and logError reuses danger. Later copy calls reuse those stored values instead of
 * recomputing them.
 */
package com.elvetec.easytype.ui.theme

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic color roles.
 */
@Immutable
data class EasyTypeColors(
    // === Status colors ===
    val recording: Color,
    val paused: Color,
    val complete: Color,
    val accent: Color,
    val warning: Color,
    val danger: Color,
    val caution: Color,
    val neutral: Color,
    val onStatus: Color,

    // === Connectivity ===
    val connectivityOnline: Color,
    val connectivityOffline: Color,
    val connectivityNeutral: Color,

    // === Brand pink derivatives ===
    val accentDim: Color = accent.copy(alpha = 0.15f),
    val accentContainer: Color = accent.copy(alpha = 0.30f),
    val onAccentContainer: Color = onBrandPinkContainer,
    val accentGlow: Color = accent.copy(alpha = 0.35f),

    // === Record gradient ===
    val recordGradientHi: Color = recording,
    val recordGradientLo: Color = recording,

    // === Log level ===
    val logInfo: Color = complete,
    val logWarn: Color = warning,
    val logError: Color = danger,
    val logDebug: Color = accent,
) {
    // Convenience aliases
    val syncActive: Color get() = accent
    /**
     * The sync aliases are getters, so they are left out of equals and copy and always read the
     * current role.
     */
    val syncSuccess: Color get() = complete
    val syncFailed: Color get() = danger
    val syncIdle: Color get() = warning
}
