/*
 * Defines the app's text styles as private TextStyle values and publishes them two ways:
 * positionally inside DefaultEasyTypeType, which localEasyTypeType supplies as its fallback, and
 * by slot name inside a Material 3 Typography. Several styles are reused across slots in both
 * objects, so editing one style changes every slot that points to it. Some styles have identical
 * metrics but stay separate values, so each can be changed without affecting the others.
 */
package com.elvetec.easytype.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Every style except monoBodyStyle and monoCaptionStyle uses this family.
 */
private val Default = FontFamily.Default

/**
 * Private, so monoBodyStyle and monoCaptionStyle are its only users in this file.
 */
private val Mono = FontFamily.Monospace

/**
 * The OpenType "tnum" feature makes every digit the same width, so a changing number keeps its
 * width. The negative letter spacing tightens the glyphs at this large size.
 */
private val displayLargeStyle =
    TextStyle(
        fontSize = 64.sp, lineHeight = 68.sp, fontWeight = FontWeight.Light,
        letterSpacing = (-1.5).sp, fontFamily = Default, fontFeatureSettings = "tnum",
    )
/**
 * Matches headlineLargeStyle except for letter spacing: -0.6 here versus -1.2 there.
 */
private val displayMediumStyle =
    TextStyle(
        fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold,
        letterSpacing = (-0.6).sp, fontFamily = Default,
    )
private val headlineLargeStyle =
    TextStyle(
        fontSize = 28.sp, lineHeight = 34.sp, fontWeight = FontWeight.Bold,
        letterSpacing = (-1.2).sp, fontFamily = Default,
    )
private val titleLargeStyle =
    TextStyle(
        fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp, fontFamily = Default,
    )
private val titleMediumStyle =
    TextStyle(
        fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp, fontFamily = Default,
    )
private val titleSmallStyle =
    TextStyle(
        fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp, fontFamily = Default,
    )
/**
 * Has the same metrics as titleMediumStyle, but as a separate value it can change on its own.
 */
private val titleStrongStyle =
    TextStyle(
        fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp, fontFamily = Default,
    )
private val dialogTitleStyle =
    TextStyle(
        fontSize = 17.sp, lineHeight = 24.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 0.sp, fontFamily = Default,
    )
/**
 * bodyLargeStyle, bodyMediumStyle and bodyNormalStyle currently have identical metrics.
 */
private val bodyLargeStyle =
    TextStyle(
        fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal,
        letterSpacing = 0.25.sp, fontFamily = Default,
    )
private val bodyMediumStyle =
    TextStyle(
        fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal,
        letterSpacing = 0.25.sp, fontFamily = Default,
    )
private val bodyNormalStyle =
    TextStyle(
        fontSize = 15.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal,
        letterSpacing = 0.25.sp, fontFamily = Default,
    )
private val bodySmallStyle =
    TextStyle(
        fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal,
        letterSpacing = 0.4.sp, fontFamily = Default,
    )
private val labelLargeStyle =
    TextStyle(
        fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.1.sp, fontFamily = Default,
    )
private val labelMediumStyle =
    TextStyle(
        fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.3.sp, fontFamily = Default,
    )
private val labelSmallStyle =
    TextStyle(
        fontSize = 12.sp, lineHeight = 16.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.5.sp, fontFamily = Default,
    )
private val labelTinyStyle =
    TextStyle(
        fontSize = 11.sp, lineHeight = 14.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.5.sp, fontFamily = Default,
    )
private val monoBodyStyle =
    TextStyle(
        fontSize = 13.sp, lineHeight = 20.sp, fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp, fontFamily = Mono,
    )
private val monoCaptionStyle =
    TextStyle(
        fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal,
        letterSpacing = 0.sp, fontFamily = Mono,
    )
/**
 * Gets fixed-width digits from "tnum" on the default family, not from the Mono family.
 */
private val monoStatStyle =
    TextStyle(
        fontSize = 13.sp, lineHeight = 18.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp, fontFamily = Default, fontFeatureSettings = "tnum",
    )
private val pausedTimerStyle =
    TextStyle(
        fontSize = 15.sp, lineHeight = 20.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 0.sp, fontFamily = Default, fontFeatureSettings = "tnum",
    )

/**
 * Takes 39 positional arguments, so their order must match the constructor's parameter order. The
 * first 20 pass each private style once, in declaration order. The other 19 reuse those styles,
 * with titleLarge, bodyNormal, labelLarge and labelTiny each passed twice in that part.
 */
val DefaultEasyTypeType = EasyTypeType(
    displayLargeStyle,
    displayMediumStyle,
    headlineLargeStyle,
    titleLargeStyle,
    titleMediumStyle,
    titleSmallStyle,
    titleStrongStyle,
    dialogTitleStyle,
    bodyLargeStyle,
    bodyMediumStyle,
    bodyNormalStyle,
    bodySmallStyle,
    labelLargeStyle,
    labelMediumStyle,
    labelSmallStyle,
    labelTinyStyle,
    monoBodyStyle,
    monoCaptionStyle,
    monoStatStyle,
    pausedTimerStyle,
    displayLargeStyle,
    displayMediumStyle,
    headlineLargeStyle,
    titleLargeStyle,
    titleLargeStyle,
    titleSmallStyle,
    titleMediumStyle,
    titleStrongStyle,
    dialogTitleStyle,
    bodyMediumStyle,
    bodyNormalStyle,
    bodyNormalStyle,
    labelLargeStyle,
    labelLargeStyle,
    labelMediumStyle,
    labelTinyStyle,
    monoStatStyle,
    bodySmallStyle,
    labelTinyStyle,
)

/**
 * Compose uses this default when no provider is present. Because the local is static, reads are
 * not tracked individually, so providing a new value recomposes the whole subtree under the
 * provider.
 */
val localEasyTypeType = staticCompositionLocalOf { DefaultEasyTypeType }

/**
 * Slots without a style of their own reuse a near neighbour: displaySmall takes
 * displayMediumStyle, headlineMedium takes headlineLargeStyle, and headlineSmall takes
 * dialogTitleStyle. titleStrong, bodyNormal, labelTiny, the mono styles and pausedTimer are
 * reachable only through EasyTypeType.
 */
val Typography = Typography(
    displayLarge = displayLargeStyle,
    displayMedium = displayMediumStyle,
    displaySmall = displayMediumStyle,
    headlineLarge = headlineLargeStyle,
    headlineMedium = headlineLargeStyle,
    headlineSmall = dialogTitleStyle,
    titleLarge = titleLargeStyle,
    titleMedium = titleMediumStyle,
    titleSmall = titleSmallStyle,
    bodyLarge = bodyLargeStyle,
    bodyMedium = bodyMediumStyle,
    bodySmall = bodySmallStyle,
    labelLarge = labelLargeStyle,
    labelMedium = labelMediumStyle,
    labelSmall = labelSmallStyle,
)
