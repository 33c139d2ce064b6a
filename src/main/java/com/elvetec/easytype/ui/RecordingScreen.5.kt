/*
 * Composables for the recording screen. IdleContent shows the start prompt. RealtimeLiveArea reads
 * a RealtimeEngine's committed segments, in-progress partial text and amplitude flow, and shows
 * them in a card. LiveTranscriptionArea shows a single ready-made string the same way.
 * RecordingActionButton draws a round, labelled action that shrinks while pressed. None of these
 * functions hold screen state beyond press tracking: the caller owns the recording state and
 * passes in lambdas, flags and the engine.
 */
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

/**
 * The Box stacks its children, so the button is drawn over the large icon. That makes the faint
 * icon a backdrop behind the centred button.
 */
@Composable
fun IdleContent(
    scope: ColumnScope,
    onStartRecording: () -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Drawn first so it sits underneath. Alpha 0.15 keeps it faint, and the null
        // contentDescription leaves it out of accessibility as pure decoration.
        Icon(
            imageVector = EasyTypeTheme.icons.mic,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
            modifier = Modifier.size(120.dp)
        )
        // Tapping calls onStartRecording directly; this composable keeps no state of its own.
        PrimaryButton(
            text = "点击开始 Shout",
            onClick = onStartRecording,
            modifier = Modifier.fillMaxWidth(),
            icon = EasyTypeTheme.icons.mic
        )
    }
}


/**
 * The live card shows every committed segment in order, followed by the dimmed partial text. The
 * paused flag only changes the waveform's isActive argument and which placeholder appears; the
 * engine is not told about it here.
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
        // In the IDE preview there is no engine. This branch builds a static card from fixed
        // values.
        CardSurface(modifier = modifier) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(EasyTypeDimens.space16),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)
            ) {
                // A fixed flow holding 0.35f gives the waveform a constant level to draw in
                // preview.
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
        // Returning here means the engine's flows are never collected in inspection mode.
        return
    }

    // collectAsState recomposes this function whenever finalSegments or currentPartial emits. The
    // branches below therefore always reflect the latest values.
    val finals by engine.finalSegments.collectAsState()
    val partial by engine.currentPartial.collectAsState()

    WsCardSurface(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Uses the same 32 bars and height as the preview, so the live card matches the static
            // one. !paused is passed as isActive.
            WaveformView(
                amplitudeFlow = engine.amplitudeFlow,
                barCount = 32,
                color = EasyTypeTheme.colors.recording,
                isActive = !paused,
                modifier = Modifier.fillMaxWidth().height(32.dp)
            )
            // The placeholder shows only when both sources are empty. For example, finals empty,
            // partial "" and paused true shows the paused text; with paused false it shows the
            // listening text.
            if (finals.isEmpty() && partial.isEmpty()) {
                Text(
                    text = if (paused) "已暂停" else "聆听中…",
                    style = EasyTypeTheme.type.placeholder,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                // Each committed segment gets its own Text, in list order.
                finals.forEach { seg ->
                    Text(
                        text = seg.text,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                }
                // A non-empty partial follows the finals at alpha 0.6 and medium weight, which
                // sets apart text that is not yet committed. When partial is empty but finals
                // exist, only the finals appear.
                if (partial.isNotEmpty()) {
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
 * Takes a plain string instead of an engine. Empty text shows a centred listening indicator;
 * anything else shows the text from the top-left corner.
 */
@Composable
private fun LiveTranscriptionArea(
    text: String,
    modifier: Modifier = Modifier
) {
    CardSurface(
        modifier = modifier
    ) {
        // The alignment switches with emptiness. The short placeholder row is centred, while real
        // text starts at TopStart so longer text reads downward.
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
                    // A static small dot in the recording colour at half alpha, placed beside the
                    // placeholder text.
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
 * A round button with its label underneath. Pressing scales the circle down briefly. The accent
 * flag decides between a recording-coloured fill and a neutral one.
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
        // remember keeps one source across recompositions. The same instance goes to clickable
        // below, so collectIsPressedAsState sees that button's presses.
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed = interactionSource.collectIsPressedAsState()
        // Animates toward scalePressed while pressed and back to 1.0 on release, each over
        // DURATION_SHORT.
        val scale by animateFloatAsState(
            targetValue = if (isPressed.value) EasyTypeDimens.scalePressed else 1.0f,
            animationSpec = tween(EasyTypeConstants.DURATION_SHORT),
            label = "scale"
        )

        // scale comes after size, so layout keeps fabSize and neighbours do not shift. It also
        // comes before clip and background, so the circle and its fill shrink together. indication
        // is null, so the scale animation is the only press feedback.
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
            // With accent true, the tint is onPrimary over the recording fill and the color
            // argument is ignored. Otherwise color tints the icon on surfaceVariant.
            Icon(
                imageVector = icon,
                contentDescription = label,
                tint = if (accent) MaterialTheme.colorScheme.onPrimary else color,
                modifier = Modifier.size(EasyTypeDimens.iconMd)
            )
        }

        // The same label text also serves as the icon's contentDescription above.
        Text(
            text = label,
            style = EasyTypeTheme.type.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
