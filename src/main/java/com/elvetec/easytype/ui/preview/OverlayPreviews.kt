/*
 * Renders static Compose previews of the floating overlay. Bubble draws a state-colored disc with
 * an optional ring, and Panel is a bordered surface that holds status rows and button rows. Stage
 * centers an optional panel to the left of a bubble. Each preview function takes colors, icons and
 * type styles from EasyTypeTheme and combines Stage, Panel and the row helpers, except
 * OverlayBubblesPreview, which lays out bare bubbles in two labeled rows. No state is held; every
 * time, count and message shown is a literal.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Previews of the floating overlay states, each showing the expanded panel beside the bubble.
 *
 * Invariants:
 *  - the bubble is a 48dp solid circle: fill plus an optional connectivity ring.
 *  - panels cap at 230dp; a failure panel adds a 4dp danger bar.
 */

/** 48dp solid-circle bubble; [ring] adds a connectivity ring outside the disc. */
@Composable
private fun Bubble(
    fill: Color,
    ring: Color? = null,
    ringStyle: RingStyle = RingStyle.ONLINE,
    label: String? = null,
) {
    // Stacks the disc box above its optional caption, 6dp apart.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Connectivity ring: concentric stroke OUTSIDE the state disc, dashed for the
        // unconfigured state.
        Box(
            modifier = Modifier
                .size(48.dp)
                .then(
                    if (ring != null) {
                        // Stroke width depends on the style: offline is the heaviest at 4dp and
                        // unconfigured the lightest at 2dp.
                        val strokeWidth = when (ringStyle) {
                            RingStyle.ONLINE -> 3.dp
                            RingStyle.OFFLINE -> 4.dp
                            RingStyle.UNCONFIGURED -> 2.dp
                        }
                        // The 6dp padding comes before drawBehind, clip and background in the
                        // chain, so a ringed bubble's disc and drawing area are the inner 36dp.
                        // Without a ring the disc fills the whole 48dp box.
                        Modifier
                            .padding(6.dp)
                            .drawBehind {
                                val strokePx = strokeWidth.toPx()
                                val inset = strokePx / 2f
                                // Shifting by half a stroke and growing by a full stroke puts the
                                // stroke's centerline half a width outside the disc, so its inner
                                // edge touches the disc. For ONLINE the 18dp-radius disc gets a
                                // ring spanning 18 to 21dp, inside the 24dp half-box. The clip
                                // comes later in the chain, so drawing at negative offsets is not
                                // cut off.
                                drawArc(
                                    color = ring,
                                    startAngle = 0f,
                                    sweepAngle = 360f,
                                    useCenter = false,
                                    topLeft = Offset(-inset, -inset),
                                    size = Size(size.width + strokePx, size.height + strokePx),
                                    style = Stroke(
                                        width = strokePx,
                                        pathEffect = if (ringStyle == RingStyle.UNCONFIGURED) {
                                            // On and off intervals are equal at 2.2 strokes. For
                                            // example, a 2dp stroke at density 2 is 4px, giving
                                            // 8.8px dashes and 8.8px gaps.
                                            val dash = strokePx * 2.2f
                                            PathEffect.dashPathEffect(
                                                floatArrayOf(
                                                    dash,
                                                    dash,
                                                ),
                                            )
                                        } else {
                                            // A null path effect draws a continuous ring for the
                                            // online and offline styles.
                                            null
                                        },
                                    ),
                                )
                            }
                    } else {
                        // An unmodified chain adds no padding, which is why an unringed disc is
                        // larger.
                        Modifier
                    },
                )
                .clip(CircleShape)
                .background(fill),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no content description, and the box's center alignment keeps it
            // centered in whatever disc size results.
            Icon(
                EasyTypeTheme.icons.record, null, Modifier.size(22.dp),
                tint = EasyTypeTheme.colors.onStatus,
            )
        }
        // Only OverlayBubblesPreview passes labels; Stage never does, so staged bubbles have no
        // caption.
        if (label != null) {
            Text(
                label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.labelTiny,
            )
        }
    }
}

/** The expanded panel (230dp max); failure adds the 4dp danger bar. */
@Composable
private fun Panel(failure: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 6.dp,
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = Modifier.widthIn(max = 230.dp),
    ) {
        // In a failure panel, IntrinsicSize.Min bounds the row to the content column's height, so
        // the bar's fillMaxHeight matches the text instead of stretching to the incoming maximum
        // height. Other panels skip the intrinsic measurement.
        Row(modifier = if (failure) Modifier.height(IntrinsicSize.Min) else Modifier) {
            // The danger bar is placed first, so it sits on the panel's leading edge, flush
            // against the rounded border.
            if (failure) Box(
                Modifier
                    .fillMaxHeight()
                    .width(4.dp)
                    .background(EasyTypeTheme.colors.danger),
            )
            // The caller's lambda becomes the column content directly, so its rows get 8dp gaps
            // and the 14dp by 12dp inset. Inside the 230dp cap that leaves at most 202dp of row
            // width.
            Column(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp), // inter-row gap
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

/** Panel button. Ghost = outlineVariant hairline, primary = fill. */
@Composable
private fun PanelButton(label: String, tint: Color = MaterialTheme.colorScheme.onSurface, primary: Boolean = false) {
    // A primary button uses a small shape, a primary fill and no border. A ghost button uses a
    // large shape, the highest surface container and a 1dp hairline.
    Surface(
        shape = if (primary) MaterialTheme.shapes.small else MaterialTheme.shapes.large,
        color = if (primary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceContainerHighest,
        border = if (primary) null else BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The tint applies only to ghost buttons; a primary label is always onPrimary. No caller
        // passes a tint, so every ghost label uses onSurface.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = if (primary) MaterialTheme.colorScheme.onPrimary else tint,
            style = EasyTypeTheme.type.labelMedium,
        )
    }
}

/** Panel text-button row: 6dp gaps, top alignment, labels as args. */
@Composable
private fun ButtonRow(vararg labels: String, primaryIndex: Int = -1) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The default primaryIndex of -1 matches no index, so all buttons are ghosts. For example,
        // ButtonRow("取消", "暂停", "完成", primaryIndex = 2) makes only the third button primary.
        labels.forEachIndexed { index, label -> PanelButton(label, primary = index == primaryIndex) }
    }
}

/** 20dp status glyph. */
@Composable
private fun StatusGlyph(icon: ImageVector, tint: Color) {
    // The glyph has a null content description, so only the adjacent text carries meaning for
    // accessibility.
    Icon(icon, null, Modifier.size(20.dp), tint = tint)
}

/** Timer row: glyph + 6dp gap + time, with a secondary button beside. */
@Composable
private fun TimerRow(icon: ImageVector, time: String, tint: Color) {
    // weighted row: the 速记 secondary button keeps its intrinsic width.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Row measures the unweighted button first, then gives this weighted inner row all the
        // remaining width. This pushes the button to the trailing edge whatever the time string's
        // length.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.weight(1f),
        ) {
            StatusGlyph(icon, tint)
            Spacer(Modifier.size(6.dp))
            Text(
                time,
                color = tint,
                style = EasyTypeTheme.type.titleStrong,
            )
        }
        // The button is a ghost button with the default tint.
        PanelButton("速记")
    }
}

/** Status row: status glyph + 6dp gap + state color label. */
@Composable
private fun StatusLine(icon: ImageVector, text: String, tint: Color, emphasized: Boolean = false) {
    // Uses the same glyph and 6dp spacer layout as the timer row, but has no trailing button and
    // no weighting.
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusGlyph(icon, tint)
        Spacer(Modifier.size(6.dp))
        // Setting emphasized switches the style to dialogTitle; only the error preview sets it.
        Text(
            text,
            color = tint,
            style = if (emphasized) EasyTypeTheme.type.dialogTitle else EasyTypeTheme.type.statusMedium,
        )
    }
}

/** Preview stage: surfaceVariant ground, panel + 10dp gap + bubble. */
@Composable
private fun Stage(
    bubbleFill: Color,
    ring: Color? = null,
    ringStyle: RingStyle = RingStyle.ONLINE,
    panel: (@Composable () -> Unit)? = null,
) {
    // Fills the preview with the surfaceVariant ground and centers the panel and bubble pair.
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The panel is invoked before the bubble, so it sits to the bubble's left; a null
            // panel leaves the bubble alone.
            panel?.invoke()
            Bubble(bubbleFill, ring, ringStyle)
        }
    }
}

/**
 * Session-state bubbles plus the three connectivity ring variants.
 */
@Preview
@Composable
fun OverlayBubblesPreview() {
    // Both rows read their fills and rings from this theme color set.
    val c = EasyTypeTheme.colors
    Box(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "会话状态", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.labelSmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // No ring is passed here, so these five discs render at the full 48dp.
                Bubble(c.neutral, label = "待机")
                Bubble(c.recording, label = "记录")
                Bubble(c.paused, label = "暂停")
                Bubble(c.recordGradientLo, label = "处理")
                Bubble(c.complete, label = "确认")
            }
            Text(
                "连通描边", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.labelSmall,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                // Every bubble in this row shares the recording fill, so only ring color, width
                // and dash differ between them.
                Bubble(c.recording, c.connectivityOnline, RingStyle.ONLINE, "在线")
                Bubble(c.recording, c.connectivityOffline, RingStyle.OFFLINE, "离线")
                Bubble(c.recording, c.connectivityNeutral, RingStyle.UNCONFIGURED, "未配置")
            }
        }
    }
}

@Preview
@Composable
fun OverlayRecordingPreview() {
    val c = EasyTypeTheme.colors
    // The ring style is left at its ONLINE default, giving a solid 3dp ring.
    Stage(c.recording, c.connectivityOnline) { // online ring
        Panel {
            TimerRow(EasyTypeTheme.icons.dot, "01:13", c.recording)
            // The third button is primary.
            ButtonRow("取消", "暂停", "完成", primaryIndex = 2)
        }
    }
}

@Preview
@Composable
fun OverlayPausedPreview() {
    val c = EasyTypeTheme.colors
    Stage(c.paused, c.connectivityOnline) { // online ring
        Panel {
            TimerRow(EasyTypeTheme.icons.pause, "01:13", c.paused)
            // Matches the recording layout, with the pause glyph, the paused tint and a different
            // middle label.
            ButtonRow("取消", "继续", "完成", primaryIndex = 2)
        }
    }
}

@Preview
@Composable
fun OverlayProcessingPreview() {
    val c = EasyTypeTheme.colors
    Stage(c.recordGradientLo, c.connectivityOnline) { // online ring
        Panel {
            // Shows a bare text line in the accent color, with no glyph.
            Text(
                "转写中 2/5...",
                color = c.accent,
                style = EasyTypeTheme.type.statusMedium,
            )
            // A single ghost button, because primaryIndex keeps its default.
            ButtonRow("取消")
        }
    }
}

@Preview
@Composable
fun OverlayConfirmOkPreview() {
    val c = EasyTypeTheme.colors
    Stage(c.complete, c.connectivityOnline) { // online ring
        Panel {
            StatusLine(EasyTypeTheme.icons.success, "今天我们来聊聊截图…", c.complete)
            // Index 0 makes the first button primary.
            ButtonRow("复制", "关闭", primaryIndex = 0)
        }
    }
}

@Preview
@Composable
fun OverlayConfirmErrPreview() {
    val c = EasyTypeTheme.colors
    Stage(
        c.danger,
        c.connectivityOffline,
        RingStyle.OFFLINE, // offline ring, 4dp stroke
    ) {
        // A failure panel adds the danger bar and the intrinsic-height row.
        Panel(failure = true) {
            // Uses the emphasized style and danger tint for the failure message.
            StatusLine(EasyTypeTheme.icons.failure, "转写失败：网络超时", c.danger, emphasized = true)
            ButtonRow("关闭")
        }
    }
}
