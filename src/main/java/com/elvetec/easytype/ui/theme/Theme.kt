/*
 * Builds light and dark Material color schemes from shared palette values and supplies the app
 * theme composable. The composable takes a StylePack and a dark flag, then picks that pack's
 * Material scheme and EasyType colors for the same mode. It publishes colors, type and icons as
 * composition locals and then enters MaterialTheme with the pack's colors, shapes and typography.
 * The two schemes defined here are exposed through getters, while the composable takes its schemes
 * from the style pack.
 */
package com.elvetec.easytype.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.elvetec.easytype.ui.theme.styles.StylePack
import com.elvetec.easytype.ui.theme.styles.StyleRegistry

// Material color schemes built from the semantic palette in `Color.kt`.
private val LightColorScheme = lightColorScheme(
    primary = brandPink,                  // action — pink
    onPrimary = onBrandPink,              // pink text
    primaryContainer = neutralContainerHighL,
    onPrimaryContainer = onNeutralSurfaceL,

    secondary = brandPink,                // no secondary tint
    onSecondary = onBrandPink,
    secondaryContainer = neutralContainerHighL,
    onSecondaryContainer = onNeutralSurfaceL,

    tertiary = brandPink,
    onTertiary = onBrandPink,
    tertiaryContainer = neutralContainerHighL,
    onTertiaryContainer = onNeutralSurfaceL,

    // Surfaces = neutral (UI chrome).
    background = neutralBgL,
    onBackground = onNeutralSurfaceL,
    surface = neutralBgL,
    onSurface = onNeutralSurfaceL,

    surfaceVariant = neutralSurfaceVariantL,
    onSurfaceVariant = onNeutralSurfaceVariantL,
    surfaceTint = onNeutralSurfaceL,
    surfaceContainer = neutralContainerL,
    surfaceContainerHigh = neutralContainerHighL,
    surfaceContainerHighest = neutralContainerHighestL,
    surfaceContainerLow = neutralContainerLowL,
    surfaceContainerLowest = neutralContainerLowestL,
    surfaceBright = neutralSurfaceBrightL,
    surfaceDim = neutralSurfaceDimL,

    inverseSurface = neutralInverseSurfaceL,
    inverseOnSurface = neutralInverseOnSurfaceL,
    inversePrimary = brandPink,           // action on inverse-surface

    // Error = red.
    error = statusErrorRed,
    onError = neutralWhite,
    errorContainer = statusErrorContainerL,
    onErrorContainer = onStatusErrorContainerL,

    outline = neutralOutlineL,
    outlineVariant = neutralOutlineVariantL
)

/**
 * Mirrors the light scheme with the D-suffixed palette: accents use brandPinkDark and containers
 * stay neutral. inversePrimary keeps brandPink, and the error pair reuses statusErrorRed on
 * neutralWhite as in light mode.
 */
private val DarkColorScheme = darkColorScheme(
    primary = brandPinkDark,
    onPrimary = onBrandPinkDark,
    primaryContainer = neutralContainerHighD,
    onPrimaryContainer = onNeutralSurfaceD,

    secondary = brandPinkDark,
    onSecondary = onBrandPinkDark,
    secondaryContainer = neutralContainerHighD,
    onSecondaryContainer = onNeutralSurfaceD,

    tertiary = brandPinkDark,
    onTertiary = onBrandPinkDark,
    tertiaryContainer = neutralContainerHighD,
    onTertiaryContainer = onNeutralSurfaceD,

    background = neutralBgD,
    onBackground = onNeutralSurfaceD,
    surface = neutralBgD,
    onSurface = onNeutralSurfaceD,

    surfaceVariant = neutralSurfaceVariantD,
    onSurfaceVariant = onNeutralSurfaceVariantD,
    surfaceTint = onNeutralSurfaceD,
    surfaceContainer = neutralContainerD,
    surfaceContainerHigh = neutralContainerHighD,
    surfaceContainerHighest = neutralContainerHighestD,
    surfaceContainerLow = neutralContainerLowD,
    surfaceContainerLowest = neutralContainerLowestD,
    surfaceBright = neutralSurfaceBrightD,
    surfaceDim = neutralSurfaceDimD,

    inverseSurface = neutralInverseSurfaceD,
    inverseOnSurface = neutralInverseOnSurfaceD,
    inversePrimary = brandPink,

    error = statusErrorRed,
    onError = neutralWhite,
    errorContainer = statusErrorContainerD,
    onErrorContainer = onStatusErrorContainerD,

    outline = neutralOutlineD,
    outlineVariant = neutralOutlineVariantD
)

/**
 * Read-only getters hand out the shared scheme instances and keep the backing vals private.
 */
val lightColorScheme: ColorScheme get() = LightColorScheme
val darkColorScheme: ColorScheme get() = DarkColorScheme

/**
 * App theme. Exposes:
 *  • EasyTypeColors via [EasyTypeTheme.colors] (CompositionLocal — colors only)
 *  • EasyTypeType   via [EasyTypeTheme.type]   (CompositionLocal — typography)
 *  • EasyTypeIcons  via [EasyTypeTheme.icons]  (CompositionLocal — stroke)
 *  • M3 ColorScheme via MaterialTheme.colorScheme
 *  • The style's Typography via MaterialTheme.typography
 *  • The style's shapes via MaterialTheme.shapes
 */
@Composable
fun EasyTypeTheme(
    style: StylePack = StyleRegistry.default,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme defaults to the system setting, so a caller can force a mode. For example,
    // darkTheme = true selects style.m3Dark here and style.easyDark on the next line.
    val scheme = if (darkTheme) style.m3Dark else style.m3Light
    // Both selections use the same flag, so Material and EasyType colors never come from different
    // modes.
    val colors = if (darkTheme) style.easyDark else style.easyLight
    // The EasyTypeTheme accessors read these locals through .current, so they resolve to this
    // style's colors, type and icons only inside this block.
    CompositionLocalProvider(
        localEasyTypeColors provides colors,
        localEasyTypeType provides style.type,
        localEasyTypeIcons provides style.icons,
    ) {
        // Content runs nested in both providers, so Material reads and EasyType accessor reads
        // resolve to the same pack and mode.
        MaterialTheme(
            colorScheme = scheme,
            shapes = style.shapes,
            typography = style.typography,
            content = content
        )
    }
}
