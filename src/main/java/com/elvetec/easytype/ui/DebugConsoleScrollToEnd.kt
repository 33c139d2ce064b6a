/*
 * Animates to the end of scroll content, targeting maxValue read at call time.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.ScrollState

internal suspend fun DebugConsoleScrollToEnd(scrollState: ScrollState) =
    scrollState.animateScrollTo(scrollState.maxValue)
