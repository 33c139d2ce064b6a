/*
 * Draws a circular busy spinner: in inspection mode, as in a preview, it shows a fixed determinate
 * arc, and otherwise an animated indeterminate indicator with the same modifier, color and stroke
 * width.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProgressIndicatorDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.unit.Dp

import com.elvetec.easytype.ui.theme.EasyTypeDimens

@Composable
fun BusySpinner(
    modifier: Modifier = Modifier,
    strokeWidth: Dp = EasyTypeDimens.strokeThin,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    // Preview rendering cannot run the indeterminate animation, so a static frame is drawn
    // instead.
    if (LocalInspectionMode.current) {
        // A fixed 0.75 progress with a transparent track looks like a frozen spinner.
        CircularProgressIndicator(
            progress = { 0.75f },
            modifier = modifier,
            color = color,
            strokeWidth = strokeWidth,
            trackColor = Color.Transparent,
            strokeCap = ProgressIndicatorDefaults.CircularDeterminateStrokeCap,
        )
    } else {
        CircularProgressIndicator(modifier = modifier, color = color, strokeWidth = strokeWidth)
    }
}
