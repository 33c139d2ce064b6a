package com.elvetec.easytype.ui.components

import androidx.compose.material3.Badge
import androidx.compose.runtime.Composable

/**
 * Parameterless, so every call renders the same badge with no label.
 */
@Composable
internal fun RecommendedBadge() {
    // Badge without content renders as a small dot
    Badge {}
}
