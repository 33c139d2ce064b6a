package com.elvetec.easytype.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.core.realtime.RealtimeEngine
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
fun IdleContent(
    scope: ColumnScope,
    onStartRecording: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = EasyTypeTheme.icons.mic,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
            modifier = Modifier.size(120.dp)
        )
        // The button shares the centred Box with the large faint mic icon. Being declared later,
        // it draws on top of that icon.
        PrimaryButton(
            text = "点击开始 Shout",
            onClick = onStartRecording,
            modifier = Modifier.fillMaxWidth(),
            icon = EasyTypeTheme.icons.mic
        )
    }
}

/**
 * This is declared on ColumnScope so its children can use weight inside the caller's Column.
 * elapsedTime is in seconds, as TimeDisplay's parameter name shows.
 */
@Composable
private fun ColumnScope.RecordingContent(
    elapsedTime: Double,
    liveTranscription: String,
    realtime: Boolean = false,
    paused: Boolean = false,
    engine: RealtimeEngine? = null,
    onCancel: () -> Unit = {},
    onPause: () -> Unit = {},
    onResume: () -> Unit = {},
    onStop: () -> Unit = {},
    onQuickFinish: () -> Unit = {},
    onCorrection: (String) -> Unit = {}
) {
    val isPreview = LocalInspectionMode.current
    Spacer(modifier = Modifier.height(EasyTypeDimens.space2))
    // Layer: In-recording correction dialog (realtime only)
    var showCorrection by remember { mutableStateOf(false) }

    // Pulsing dot animation (disabled in preview)
    val dotScale = if (isPreview) {
        // Preview gets a fixed scale of 1 instead of an infinite transition, so inspection mode
        // never starts an endless animation. Both branches yield a State<Float>, so the code below
        // reads it the same way.
        remember { mutableStateOf(1f) }
    } else {
        val infiniteTransition = rememberInfiniteTransition(label = "pulse")
        // Runs 0.8 → 1.2 over 600 ms, then back over another 600 ms, so one full pulse takes 1.2
        // s.
        infiniteTransition.animateFloat(
            initialValue = 0.8f,
            targetValue = 1.2f,
            animationSpec = infiniteRepeatable(
                animation = tween(600),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pulse"
        )
    }

    // Recording status — pulsing dot only while active, static when paused
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The scale is read inside the graphicsLayer lambda, so each animation frame only redraws
        // the layer instead of recomposing the Row. While paused, the scale is pinned to 1 and the
        // dot stays static.
        Box(
            modifier = Modifier.size(EasyTypeDimens.statusDotMd).graphicsLayer { scaleX = if (paused) 1f else dotScale.value; scaleY = if (paused) 1f else dotScale.value }.clip(CircleShape).background(if (paused) MaterialTheme.colorScheme.onSurfaceVariant else EasyTypeTheme.colors.recording)
        )
        Spacer(modifier = Modifier.width(EasyTypeDimens.space8))
        Text(
            text = if (paused) "已暂停" else "记录中",
            color = if (paused) MaterialTheme.colorScheme.onSurfaceVariant else EasyTypeTheme.colors.recording,
            style = EasyTypeTheme.type.recordingStatus
        )
    }

    Spacer(modifier = Modifier.height(EasyTypeDimens.space8))

    // Time display
    TimeDisplay(timeIntervalSeconds = elapsedTime)

    Spacer(modifier = Modifier.height(EasyTypeDimens.space12))

    // Realtime mode also needs a non-null engine. Otherwise the plain liveTranscription text is
    // shown.
    if (realtime && engine != null) {
        // weight(1f) makes the transcript area take all leftover height, which keeps the buttons
        // pinned at the bottom. It is only available through the ColumnScope receiver.
        RealtimeLiveArea(
            engine = engine,
            paused = paused,
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    } else {
        LiveTranscriptionArea(
            text = liveTranscription,
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    }

    Spacer(modifier = Modifier.height(EasyTypeDimens.space16))

    // Correction button (realtime only)
    if (realtime) {
        RecordingActionButton(
            onClick = { showCorrection = true },
            icon = EasyTypeTheme.icons.spellcheck,
            label = "纠正",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(EasyTypeDimens.space8))
    }

    // Action buttons row
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
        verticalAlignment = Alignment.Top
    ) {
        // 取消
        RecordingActionButton(
            onClick = onCancel,
            icon = EasyTypeTheme.icons.close,
            label = "取消",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )

        // Resume while paused, pause otherwise
        if (paused) {
            RecordingActionButton(
                onClick = onResume,
                icon = EasyTypeTheme.icons.resume,
                label = "继续",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
        } else {
            RecordingActionButton(
                onClick = onPause,
                icon = EasyTypeTheme.icons.pause,
                label = "暂停",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
        }

        RecordingActionButton(
            onClick = onStop,
            icon = EasyTypeTheme.icons.confirm,
            label = "完成",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            accent = true
        )

        RecordingActionButton(
            onClick = onQuickFinish,
            icon = EasyTypeTheme.icons.archive,
            label = "速记",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
    }

    // Correction dialog
    if (showCorrection) {
        // Confirm passes the instruction to onCorrection before closing. Dismiss closes without
        // calling onCorrection.
        CorrectionDialog(
            onDismiss = { showCorrection = false },
            onConfirm = { instruction ->
                onCorrection(instruction)
                showCorrection = false
            }
        )
    }
}

/**
 * Shows the waveform plus final and partial text from the realtime engine.
 */
@Composable
private fun RealtimeLiveArea(
    engine: RealtimeEngine,
    paused: Boolean,
    modifier: Modifier = Modifier
) {
    // Extended preview requirement (no real engine available):
    // Provide a simple static preview when in Studio.
    if (LocalInspectionMode.current) {
        CardSurface(modifier = modifier) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(EasyTypeDimens.space16),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)
            ) {
                WaveformView(
                    amplitudeFlow = MutableStateFlow(0.35f),
                    barCount = 32,
                    color = EasyTypeTheme.colors.recording,
                    isActive = !paused,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(32.dp)
                )
                Text(
                    text = "识别结果会实时出现在这里",
                    style = EasyTypeTheme.type.placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        return
    }

    // Each new final segment or partial result recomposes this area.
    val finals by engine.finalSegments.collectAsState()
    val partial by engine.currentPartial.collectAsState()

    WsCardSurface(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            WaveformView(
                amplitudeFlow = engine.amplitudeFlow,
                barCount = 32,
                color = EasyTypeTheme.colors.recording,
                isActive = !paused,
                modifier = Modifier.fillMaxWidth().height(32.dp)
            )
            // The placeholder appears only while there are no final segments and no partial text.
            // The partial is checked again below, so an empty partial after finals adds no blank
            // line.
            if (finals.isEmpty() && partial.isEmpty()) {
                Text(
                    text = if (paused) "已暂停" else "聆听中…",
                    style = EasyTypeTheme.type.placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                finals.forEach { seg ->
                    Text(
                        text = seg.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                if (partial.isNotEmpty()) {
                    // The in-progress partial is drawn after all finals at 60% alpha, setting it
                    // apart from finished segments.
                    Text(
                        text = partial,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Shows a plain transcription string, or a "listening" placeholder while it is empty.
 */
@Composable
private fun LiveTranscriptionArea(
    text: String,
    modifier: Modifier = Modifier
) {
    CardSurface(
        modifier = modifier
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(EasyTypeDimens.space16),
            contentAlignment = if (text.isEmpty()) Alignment.Center else Alignment.TopStart
        ) {
            if (text.isEmpty()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(EasyTypeDimens.statusDotSm)
                            .clip(CircleShape)
                            .background(EasyTypeTheme.colors.recording.copy(alpha = 0.5f))
                    )
                    Text(
                        text = "聆听中…",
                        style = EasyTypeTheme.type.placeholder,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                Text(
                    text = text,
                    style = EasyTypeTheme.type.transcription,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
        }
    }
}

/**
 * A round icon button with a text label underneath. It shrinks while pressed, and accent swaps the
 * fill to the recording colour.
 */
@Composable
private fun RecordingActionButton(
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    accent: Boolean = false
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space4)
    ) {
        // The same interaction source goes to clickable below. Its pressed state drives the shrink
        // animation.
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed = interactionSource.collectIsPressedAsState()
        val scale by animateFloatAsState(
            targetValue = if (isPressed.value) EasyTypeDimens.scalePressed else 1.0f,
            animationSpec = tween(EasyTypeConstants.DURATION_SHORT),
            label = "scale"
        )

        // indication is null, so the press scale is the only touch feedback. Clipping to a circle
        // comes before the background so the fill is round.
        Box(
            modifier = Modifier
                .size(EasyTypeDimens.fabSize)
                .scale(scale)
                .clip(CircleShape)
                .then(
                    if (accent)
                        Modifier.background(EasyTypeTheme.colors.recording)
                    else
                        Modifier.background(MaterialTheme.colorScheme.surfaceVariant)
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (accent) MaterialTheme.colorScheme.onPrimary else color,
                modifier = Modifier.size(EasyTypeDimens.iconMd)
            )
        }

        Text(
            text = label,
            style = EasyTypeTheme.type.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
