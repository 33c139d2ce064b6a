package com.elvetec.easytype.ui

import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration

/**
 * App-wide window width class, read by screens that want adaptive layout;
 * defaults to Compact. [currentWindowWidthClass] classifies by screen width
 * (<600dp COMPACT, <840dp MEDIUM, else EXPANDED).
 */
val LocalWindowWidthClass = staticCompositionLocalOf { WindowWidthSizeClass.Compact }

@Composable
fun currentWindowWidthClass(): WindowWidthSizeClass {
    // Reading LocalConfiguration recomposes callers when the screen width changes, e.g. on
    // rotation.
    val widthDp = LocalConfiguration.current.screenWidthDp
    // Upper bounds are exclusive: 599dp is Compact, 600dp and 839dp are Medium, 840dp is Expanded.
    return when {
        widthDp < 600 -> WindowWidthSizeClass.Compact
        widthDp < 840 -> WindowWidthSizeClass.Medium
        else -> WindowWidthSizeClass.Expanded
    }
}
