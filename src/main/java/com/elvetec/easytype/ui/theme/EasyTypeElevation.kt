package com.elvetec.easytype.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Elevation levels and their matching tonal surface colors.
 */
object EasyTypeElevation {
    val level0 = 0.dp
    val level1 = 1.dp
    /**
     * The level number is not its dp value: level2 is 3 dp and level5 is 12 dp.
     */
    val level2 = 3.dp
    val level3 = 6.dp
    val level4 = 8.dp
    val level5 = 12.dp

    /** Maps an elevation level (clamped to 0..5) to a surface container color. */
    @Composable
    fun tonalSurface(level: Int): Color {
        val colors = MaterialTheme.colorScheme
        // Out-of-range levels are clamped, so negative levels give surface, and levels 4 and up
        // share surfaceContainerHighest.
        return when (level.coerceIn(0, 5)) {
            0 -> colors.surface
            1 -> colors.surfaceContainerLow
            2 -> colors.surfaceContainer
            3 -> colors.surfaceContainerHigh
            else -> colors.surfaceContainerHighest
        }
    }
}
