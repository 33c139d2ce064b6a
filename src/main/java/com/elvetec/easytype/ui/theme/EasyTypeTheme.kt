package com.elvetec.easytype.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Accessor object for the active design tokens. Call as `EasyTypeTheme.colors.…`
 * anywhere inside an [EasyTypeTheme] composition.
 */
object EasyTypeTheme {

    val colors: EasyTypeColors
        @Composable
        @ReadOnlyComposable
        get() = localEasyTypeColors.current

    val type: EasyTypeType
        @Composable
        @ReadOnlyComposable
        get() = localEasyTypeType.current

    val icons: EasyTypeIcons
        @Composable
        @ReadOnlyComposable
        get() = localEasyTypeIcons.current

    /** Fixed spacing scale — not theme-specific. */
    val dimens: EasyTypeDimens
        get() = EasyTypeDimens
}
