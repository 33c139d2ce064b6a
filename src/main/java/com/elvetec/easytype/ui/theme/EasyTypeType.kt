/*
 * Groups the app's named text styles into one immutable value, with one Compose TextStyle for each
 * text role, from display and titles through body, labels, monospace stats and timers.
 */
package com.elvetec.easytype.ui.theme

import androidx.compose.ui.text.TextStyle

/**
 * Every property is required and has no default, so building a set means supplying all styles. As
 * a data class, copy can override single roles while keeping the rest, and equality compares every
 * style field.
 */
data class EasyTypeType(
    val displayLarge: TextStyle,
    val displayMedium: TextStyle,
    val headlineLarge: TextStyle,
    val titleLarge: TextStyle,
    val titleMedium: TextStyle,
    val titleSmall: TextStyle,
    val titleStrong: TextStyle,
    val dialogTitle: TextStyle,
    val bodyLarge: TextStyle,
    val bodyMedium: TextStyle,
    val bodyNormal: TextStyle,
    val bodySmall: TextStyle,
    val labelLarge: TextStyle,
    val labelMedium: TextStyle,
    val labelSmall: TextStyle,
    val labelTiny: TextStyle,
    val monoBody: TextStyle,
    val monoCaption: TextStyle,
    val monoStat: TextStyle,
    val pausedTimer: TextStyle,
    val timer: TextStyle,
    val pageTitle: TextStyle,
    val brand: TextStyle,
    val recordingStatus: TextStyle,
    val headline: TextStyle,
    val sectionHeader: TextStyle,
    val listItemTitle: TextStyle,
    val listItemTitleStrong: TextStyle,
    val title: TextStyle,
    val transcription: TextStyle,
    val body: TextStyle,
    val listItemSubtitle: TextStyle,
    val button: TextStyle,
    val statusMedium: TextStyle,
    val buttonSmall: TextStyle,
    val captionSmall: TextStyle,
    val statValue: TextStyle,
    val caption: TextStyle,
    val tiny: TextStyle,
)
