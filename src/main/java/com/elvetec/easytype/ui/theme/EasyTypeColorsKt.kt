/*
 * Defines the light and dark palettes and the composition local that supplies one of them to
 * composables. JvmName fixes the Java class name for these top-level values.
 */
@file:JvmName("EasyTypeColorsKt")

package com.elvetec.easytype.ui.theme

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Passes every derived role explicitly from brand constants instead of relying on the constructor
 * defaults.
 */
val LightEasyTypeColors = EasyTypeColors(
    recording = brandPink,
    paused = statusAmber,
    complete = statusGreen,
    accent = brandPink,
    warning = statusAmber,
    danger = statusErrorRed,
    caution = statusCautionBrick,
    neutral = statusGrey,
    onStatus = neutralWhite,
    connectivityOnline = statusOnlineGreen,
    connectivityOffline = statusOfflineRed,
    connectivityNeutral = statusGrey,
    accentDim = brandPinkDim,
    accentContainer = brandPinkContainer,
    onAccentContainer = onBrandPinkContainer,
    accentGlow = brandPinkGlow,
    recordGradientHi = recordPinkHi,
    recordGradientLo = recordPinkLo,
)

/**
 * Because copy keeps stored values, the accent-based fields are restated here. Roles that are not
 * passed, such as logDebug and the record gradient, keep their light values.
 */
val DarkEasyTypeColors = LightEasyTypeColors.copy(
    accent = brandPinkDark,
    caution = statusCautionBrickDark,
    onStatus = neutralWhite,
    accentDim = brandPinkDark.copy(alpha = 0.18f),
    accentContainer = brandPinkContainerDark,
    onAccentContainer = onBrandPinkContainerDark,
    accentGlow = brandPinkDark.copy(alpha = 0.35f),
)

/**
 * Composables with no provider above them get the light palette. As a static local, a new provided
 * value recomposes the whole subtree.
 */
val localEasyTypeColors = staticCompositionLocalOf { LightEasyTypeColors }
