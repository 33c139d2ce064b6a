package com.elvetec.easytype.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Whole units are truncated, not rounded. For example, 59.9 gives "59s", 125 gives "2m", and 3725
 * is 62 minutes, giving "1h02m".
 */
private fun formatIdleDuration(seconds: Double): String {
    if (seconds < 60) return "${seconds.toInt()}s"
    val totalMinutes = (seconds / 60).toInt()
    if (totalMinutes < 60) return "${totalMinutes}m"
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return "${hours}h${minutes.toString().padStart(2, '0')}m"
}

@Composable
private fun RecordButton(onClick: () -> Unit) {
    val colors = EasyTypeTheme.colors

    // 按下时整体轻微缩小
    val pressSource = remember { MutableInteractionSource() }
    val isPressed by pressSource.collectIsPressedAsState()
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1.0f,
        label = "recordPress"
    )

    // 预览模式下使用固定光晕强度，运行时循环呼吸
    val auraLevel = if (LocalInspectionMode.current) {
        // This holds a fixed frame in previews. Inspection mode does not change within a
        // composition, so the branch keeps the transition call order stable.
        0.7f
    } else {
        val transition = rememberInfiniteTransition(label = "recordGlow")
        val pulse by transition.animateFloat(
            initialValue = 0.45f,
            targetValue = 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(2200, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "recordGlow"
        )
        pulse
    }

    Box(
        modifier = Modifier
            .size(EasyTypeDimens.recordButtonHalo)
            .graphicsLayer {
                // graphicsLayer scales only the drawing, so layout size and neighbouring content
                // do not move when pressed.
                scaleX = pressScale
                scaleY = pressScale
            },
        contentAlignment = Alignment.Center
    ) {
        // 外圈呼吸光晕
        val accentGlow = colors.accentGlow
        Box(
            modifier = Modifier
                .fillMaxSize()
                .drawBehind {
                    // auraLevel scales the theme's own alpha. At the pulse minimum of 0.45 the
                    // centre is 45% of it, and the middle stop is a further 40% of that. The glow
                    // fades to transparent at the edge.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                accentGlow.copy(alpha = accentGlow.alpha * auraLevel),
                                accentGlow.copy(alpha = accentGlow.alpha * auraLevel * 0.4f),
                                Color.Transparent
                            ),
                            center = center,
                            radius = size.minDimension / 2f
                        ),
                        radius = size.minDimension / 2f,
                        center = center
                    )
                }
        )

        // 按钮主体：偏上的径向渐变 + 内圈描边
        val gradientHi = colors.recordGradientHi
        val recording = colors.recording
        val gradientLo = colors.recordGradientLo
        val ringColor = colors.onStatus
        // The click uses no indication, so the scale shared through pressSource is the only press
        // feedback.
        Box(
            modifier = Modifier
                .size(EasyTypeDimens.recordButton)
                .clip(CircleShape)
                .drawBehind {
                    // The highlight is centred at 38% of the height, above the middle. The
                    // 0.78-width radius reaches past the bottom edge, which is 0.62 width away, so
                    // the bottom shows a blend near gradientLo rather than the pure end colour.
                    drawCircle(
                        brush = Brush.radialGradient(
                            0.0f to gradientHi,
                            0.55f to recording,
                            1.0f to gradientLo,
                            center = Offset(size.width / 2f, size.height * 0.38f),
                            radius = size.width * 0.78f
                        ),
                        radius = size.minDimension / 2f
                    )
                    // The ring is drawn after the fill so it sits on top of the gradient.
                    drawCircle(
                        color = ringColor,
                        radius = EasyTypeDimens.recordRing.toPx() / 2f,
                        center = center,
                        style = Stroke(width = EasyTypeDimens.recordRingStroke.toPx())
                    )
                }
                .clickable(
                    interactionSource = pressSource,
                    indication = null,
                    onClickLabel = "开始记录",
                    role = Role.Button,
                    onClick = onClick
                )
                .semantics { contentDescription = "开始记录" }
        )
    }
}
