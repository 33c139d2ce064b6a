/*
 * Renders the recording hub. The public entry builds a RecordingStateHolder, collects app and
 * holder flows and loads usage stats, then hands plain values to a private screen. That screen
 * switches on SessionState between idle, recording, paused, processing and confirming layouts.
 * User actions reach the holder only through lambdas. When any of the ASR, LLM or OCR services is
 * offline or unconfigured, a dot or pill appears with a dropdown of details. Realtime sessions
 * read segments and the live tail straight from RealtimeEngine. Preview entry points reuse the
 * same private layouts inside a scaffold that supplies sample connectivity values.
 */
package com.elvetec.easytype.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.ui.state.AccountsStateHolder
import com.elvetec.easytype.ui.state.RecordingStateHolder
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.core.SessionState
import com.elvetec.easytype.ui.components.keyboardLiftPadding
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.ui.theme.EasyTypeTheme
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.width
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import com.elvetec.easytype.core.realtime.RealtimeEngine
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import com.elvetec.easytype.ui.components.BusySpinner
import com.elvetec.easytype.ui.components.EasyTypeOutlinedButton
import androidx.compose.runtime.MutableState
import com.elvetec.easytype.ui.components.SecondaryButton
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import com.elvetec.easytype.ui.components.EasyTypeButton
import com.elvetec.easytype.ui.components.EasyTypeCard
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.material3.AlertDialog
import com.elvetec.easytype.ui.components.EditableContainer
import com.elvetec.easytype.ui.components.EditableField
import androidx.compose.material3.DropdownMenu
import com.elvetec.easytype.data.service.AsrConnectivity
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.data.service.LlmConnectivity
import com.elvetec.easytype.data.service.LlmConnectivityState
import com.elvetec.easytype.data.service.OcrConnectivity
import com.elvetec.easytype.data.service.OcrConnectivityState
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.components.StatusDot
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.text.selection.SelectionContainer
import java.util.Locale
import com.elvetec.easytype.core.realtime.RtSeg
import com.elvetec.easytype.core.realtime.RtSegState
import androidx.compose.runtime.State
import kotlin.Pair
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Public entry point. It creates both state holders and resolves the stats, then delegates to the
 * private overload with plain values. Both holders are remembered without keys, so a different app
 * instance passed in later is not picked up by them.
 */
@Composable
fun RecordingScreen(app: EasyTypeApp) {
    val holder = remember { RecordingStateHolder(app) }
    // OCR UI state comes from the app rather than from the holder. It only feeds the OCR chip and
    // the text preview in the dot menu.
    val ocrUi by app.ocrState.collectAsState()
    // Loads the usage stats for the current user whenever the 7-day setting changes.
    // Errors are swallowed.
    val accountsHolder = remember { AccountsStateHolder(app) }
    // Null means no stats have been loaded yet. In that case IdleStatsRow shows a dash in every
    // cell.
    var stats by remember { mutableStateOf<AccountsStateHolder.Stats?>(null) }
    val statsLast7Days by app.settings.statsLast7DaysFlow.collectAsState()
    // This is the same flow the inner overload collects again. Here it only serves as a key for
    // the effect below.
    val sessionState by holder.state.collectAsState()
    // Keyed on the setting and on returning to IDLE, so a change cancels any load still running
    // and starts a new one; the previous stats stay shown until it succeeds.
    LaunchedEffect(statsLast7Days, sessionState == SessionState.IDLE) {
        // runCatching also traps the cancellation thrown when a key change stops this run. A
        // cancelled load therefore ends without touching stats.
        runCatching {
            accountsHolder.loadStats(accountsHolder.settings.currentUserId, statsLast7Days)
        }.onSuccess { stats = it }
        // Failure keeps the old value / stays null.
    }
    // stats lives in this outer scope, so it survives the inner screen switching between session
    // states.
    RecordingScreen(holder, ocrUi, stats)
}


// ── Recording Hub ─────────────────────────────────────────────────────────────

@Composable
private fun RecordingScreen(
    holder: RecordingStateHolder,
    ocrState: OcrUiState,
    stats: AccountsStateHolder.Stats?
) {
    // Collects every holder flow the layouts need. Each emission recomposes this function, and the
    // when below picks one content block from the current SessionState.
    val sessionState by holder.state.collectAsState()
    val elapsed by holder.elapsedTime.collectAsState()
    val cleaned by holder.cleanedText.collectAsState()
    val error by holder.errorMessage.collectAsState()
    val progress by holder.progress.collectAsState()
    // These three calls take an explicit initial value (empty text, false, false), which is used
    // until their flows first emit.
    val liveTranscription by holder.liveTranscription.collectAsState("")
    val slicePending by holder.slicePending.collectAsState(false)
    val hasFailedSlice by holder.hasFailedSlice.collectAsState(false)
    val asrConnectivity by holder.connectivity.collectAsState()
    val llmConnectivity by holder.llmConnectivity.collectAsState()
    val ocrConnectivity by holder.ocrConnectivity.collectAsState()

    // keyboardLiftPadding() sits between clipToBounds and the outer padding.
    val baseModifier = Modifier
        .fillMaxSize()
        .clipToBounds()
        .keyboardLiftPadding()
        .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space12)

    // A top-aligned Column. The content blocks below use ColumnScope weights to share the height
    // that remains, so each block's weighted spacers or areas decide where its content sits.
    Column(
        modifier = baseModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Connectivity indicator, pushed to the end: compact dot in IDLE/PROCESSING/CONFIRMING,
        // OCR chip plus full pill otherwise
        val showConnIndicator = sessionState == SessionState.IDLE ||
            sessionState == SessionState.PROCESSING ||
            sessionState == SessionState.CONFIRMING
        // The whole indicator row appears only when at least one service is OFFLINE or
        // UNCONFIGURED. UNKNOWN or DISABLED alone never shows it, and the OCR chip is hidden along
        // with the row.
        if (connectivityNeedsAttention(asrConnectivity, llmConnectivity, ocrConnectivity)) {
            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)
            ) {
                // Both branches call requestConnectivityCheck when tapped, so opening either menu
                // starts a fresh probe while the menu shows the states already known.
                if (showConnIndicator) {
                    ConnectivityDot(
                        asr = asrConnectivity,
                        llm = llmConnectivity,
                        ocr = ocrConnectivity,
                        ocrState = ocrState,
                        onRequestCheck = { holder.requestConnectivityCheck() }
                    )
                } else {
                    OcrStatusChip(state = ocrState)
                    ConnectivityPill(
                        asrState = asrConnectivity,
                        llmState = llmConnectivity,
                        ocrState = ocrConnectivity,
                        onRequestCheck = { holder.requestConnectivityCheck() }
                    )
                }
            }
        }

        // Only one content block is in composition at a time. Remembered state inside a block,
        // such as the edited paused text or an open dialog, is dropped when the session moves to
        // another state.
        when (sessionState) {
            // IdleContent receives this Column's scope explicitly so that it can use weight
            // without being declared as a ColumnScope extension.
            SessionState.IDLE -> IdleContent(
                scope = this,
                stats = stats,
                onStart = { holder.startRecording() }
            )
            // paused is not passed here, so RecordingContent uses its default. onPause is wired
            // only in this branch and onResume only in the PAUSED branch.
            SessionState.RECORDING -> RecordingContent(
                elapsedTime = elapsed,
                liveTranscription = liveTranscription,
                realtime = holder.isRealtime,
                engine = holder.realtimeEngine,
                onCancel = { holder.cancelRecording() },
                onStop = { holder.stopRecording() },
                onPause = { holder.pauseRecording() },
                onQuickFinish = { holder.quickFinish() },
                onCorrection = { holder.realtimeEngine.addCorrectionNote(it) }
            )
            // isRealtime chooses between the realtime recording layout, reused with paused = true,
            // and the editable PausedContent. The realtime variant calls the no-argument resume,
            // stop and quick-finish methods, so no edited text is passed.
            SessionState.PAUSED -> if (holder.isRealtime) {
                RecordingContent(
                    elapsedTime = elapsed,
                    liveTranscription = liveTranscription,
                    paused = true,
                    realtime = true,
                    engine = holder.realtimeEngine,
                    onCancel = { holder.cancelRecording() },
                    onStop = { holder.stopRecording() },
                    onResume = { holder.resumeRecording() },
                    onQuickFinish = { holder.quickFinish() },
                    onCorrection = { holder.realtimeEngine.addCorrectionNote(it) }
                )
            } else {
                // The edited paused text travels with 继续 / 完成 / 速记.
                PausedContent(
                    elapsedTime = elapsed,
                    liveTranscription = liveTranscription,
                    slicePending = slicePending,
                    hasFailedSlice = hasFailedSlice,
                    onCancel = { holder.cancelRecording() },
                    onResume = { text -> holder.resumeRecording(text) },
                    onStop = { text -> holder.stopRecording(text) },
                    onQuickFinish = { text -> holder.quickFinish(text) },
                    onRetry = { holder.retryFailedSlices() }
                )
            }
            // progress is a (current, total) pair. ProcessingContent shows the generic label when
            // total is 0.
            SessionState.PROCESSING -> ProcessingContent(
                progress = progress,
                onCancel = { holder.cancelProcessing() }
            )
            // onSave forwards the edited text rather than reading cleaned again.
            SessionState.CONFIRMING -> ConfirmingContent(
                cleanedText = cleaned,
                errorMessage = error,
                onCopy = { holder.copyToClipboard(it) },
                onSave = {
                    holder.saveEditedText(it)
                    holder.dismissConfirmation()
                },
                onDelete = { holder.deleteCurrentRecording() },
                onDismiss = { holder.dismissConfirmation() }
            )
        }
    }
}

/**
 * Idle layout. Two weighted spacers split the free height 1.1 to 0.9, so the record button sits
 * slightly below the middle. Example: 200 dp of free space gives 110 dp above the button group and
 * 90 dp below it, followed by the stats row and the bottom gap.
 */
@Composable
private fun IdleContent(
    scope: androidx.compose.foundation.layout.ColumnScope,
    stats: AccountsStateHolder.Stats? = null,
    onStart: () -> Unit = {},
) {
    // with(scope) makes ColumnScope.weight available here, because this function is not a
    // ColumnScope extension.
    with(scope) {
        Spacer(modifier = Modifier.weight(1.1f))
        RecordButton(onClick = onStart)
        Spacer(modifier = Modifier.height(EasyTypeDimens.space12))
        Text(
            text = "点击开始记录",
            style = EasyTypeTheme.type.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
        Spacer(modifier = Modifier.weight(0.9f))
        IdleStatsRow(stats = stats)
        Spacer(modifier = Modifier.height(EasyTypeDimens.space24))
    }
}

/**
 * Three equal cells spaced with SpaceEvenly. Every value is null when stats is null, and the
 * duration is formatted through formatIdleDuration.
 */
@Composable
private fun IdleStatsRow(stats: AccountsStateHolder.Stats?) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IdleStatCell("记录", stats?.recordingCount?.toString())
        IdleStatCell("时长", stats?.totalDuration?.let { formatIdleDuration(it) })
        IdleStatCell("字数", stats?.totalWordCount?.toString())
    }
}

/**
 * A null value prints an em dash in the dimmer onSurfaceVariant color. A missing stat therefore
 * looks different from a real zero, which prints as 0 in the normal color.
 */
@Composable
private fun IdleStatCell(
    label: String,
    value: String?,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value ?: "—",
            style = EasyTypeTheme.type.title,
            color = if (value != null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(EasyTypeDimens.space2))
        Text(
            text = label,
            style = EasyTypeTheme.type.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}


/**
 * Formats seconds in the largest of three unit forms, truncating rather than rounding. Examples:
 * 45.7 gives 45s; 125 gives 2 minutes, shown as 2m; 3725 gives 62 minutes, which is 1 hour and 2
 * minutes, shown as 1h02m. Minutes are zero-padded to two digits only in the hour form. Any value
 * below 60, including a negative one, takes the seconds branch.
 */
private fun formatIdleDuration(seconds: Double): String {
    if (seconds < 60) return "${seconds.toInt()}s"
    val totalMinutes = (seconds / 60).toInt()
    if (totalMinutes < 60) return "${totalMinutes}m"
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return "${hours}h${minutes.toString().padStart(2, '0')}m"
}

/**
 * Large circular start button: a breathing radial halo behind a gradient disc with an inner ring,
 * scaled down slightly while pressed. Press feedback comes only from that scale, because the
 * clickable below sets indication to null and draws no ripple.
 */
@Composable
private fun RecordButton(onClick: () -> Unit) {
    val colors = EasyTypeTheme.colors

    // 按下时整体轻微缩小
    val pressSource = remember { MutableInteractionSource() }
    val isPressed by pressSource.collectIsPressedAsState()
    // Eases between 1.0 and 0.96 whenever isPressed flips, so a quick tap still animates down and
    // back up.
    val pressScale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1.0f,
        label = "recordPress"
    )

    // 预览模式下使用固定光晕强度，运行时循环呼吸
    val auraLevel = if (LocalInspectionMode.current) {
        0.7f
    } else {
        // At runtime the halo intensity loops between 0.45 and 1.0, taking 2200 ms each way in
        // Reverse mode, so one full breath lasts 4.4 s. LocalInspectionMode does not change within
        // a composition, so the infinite transition is either always or never created here.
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

    // The graphicsLayer scale applies to the halo and the disc together. It changes only drawing,
    // not layout, so pressing never moves neighbouring content.
    Box(
        modifier = Modifier
            .size(EasyTypeDimens.recordButtonHalo)
            .graphicsLayer {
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
                    // The halo multiplies the theme glow alpha by auraLevel at the center and by a
                    // further 0.4 at the middle stop, fading to transparent at the edge. Example:
                    // a glow alpha of 0.6 with auraLevel 0.45 gives 0.27 at the center and 0.108
                    // at the middle stop.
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
        Box(
            modifier = Modifier
                .size(EasyTypeDimens.recordButton)
                .clip(CircleShape)
                .drawBehind {
                    // The gradient center sits at 38% of the height and its radius is 78% of the
                    // width, so the light spot lies above center. The bottom edge is 0.62 of the
                    // width away, about 0.79 of the radius. The clipped circle therefore shows a
                    // mix of the recording and low colors there and never reaches the 1.0 stop.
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
                    // The ring is a stroke of recordRingStroke on a circle whose diameter is
                    // recordRing, centered on the disc. Its size does not depend on recordButton,
                    // so resizing the disc leaves the ring unchanged.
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

/**
 * Layout for an active recording, also reused for realtime sessions in PAUSED. The paused flag
 * only changes the status dot, the status text, the realtime area and whether the pause or the
 * resume button shows. Every other button stays enabled in both modes.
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
        // Both branches produce a State<Float>, so the code below reads dotScale.value the same
        // way. In preview the dot stays at scale 1.
        remember { mutableStateOf(1f) }
    } else {
        val infiniteTransition = rememberInfiniteTransition(label = "pulse")
        // The dot scale swings between 0.8 and 1.2, taking 600 ms each way.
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
        // The scale is read inside the graphicsLayer block, so animation frames update the layer
        // without recomposing this function. When paused, the scale is held at 1 and the dot
        // switches to the neutral variant color.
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
    TimeDisplay(elapsedTime = elapsedTime)

    Spacer(modifier = Modifier.height(EasyTypeDimens.space12))

    // The realtime area needs both the flag and an engine. If realtime is set but engine is null,
    // this falls back to the plain text area, while the correction button below still appears
    // because it checks only the flag.
    if (realtime && engine != null) {
        RealtimeLiveArea(
            engine = engine,
            paused = paused,
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    } else {
        // Both areas take weight 1, so they fill all the height left over by the status, timer and
        // button rows.
        LiveTranscriptionArea(
            text = liveTranscription,
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    }

    Spacer(modifier = Modifier.height(EasyTypeDimens.space16))

    // Correction button (realtime only)
    if (realtime) {
        // Tapping only sets local state. The instruction reaches onCorrection when the dialog is
        // confirmed.
        RecordingActionButton(
            onClick = { showCorrection = true },
            icon = EasyTypeTheme.icons.spellcheck,
            label = "纠正",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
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
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )

        // Resume while paused, pause otherwise
        if (paused) {
            RecordingActionButton(
                onClick = onResume,
                icon = EasyTypeTheme.icons.resume,
                label = "继续",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
        } else {
            RecordingActionButton(
                onClick = onPause,
                icon = EasyTypeTheme.icons.pause,
                label = "暂停",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
        }

        // 完成 is the only emphasized button, so it is drawn filled instead of outlined.
        RecordingActionButton(
            onClick = onStop,
            icon = EasyTypeTheme.icons.confirm,
            label = "完成",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            emphasized = true
        )

        RecordingActionButton(
            onClick = onQuickFinish,
            icon = EasyTypeTheme.icons.archive,
            label = "速记",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
    }

    // Correction dialog
    if (showCorrection) {
        // showCorrection lives in this composable. The dialog disappears, and its input resets,
        // whenever the session leaves this layout.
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
 * Pause layout for non-realtime sessions: an editable copy of the transcript plus actions that
 * hand that copy back to the holder. While slicePending is true the text is read-only, the retry
 * row and AI button are hidden, and 继续, 完成 and 速记 are disabled. 取消 stays enabled throughout.
 */
@Composable
private fun ColumnScope.PausedContent(
    elapsedTime: Double,
    liveTranscription: String,
    slicePending: Boolean,
    hasFailedSlice: Boolean,
    onCancel: () -> Unit = {},
    /** called with the (edited) paused text. */
    onResume: (String) -> Unit = {},
    /** called with the (edited) paused text. */
    onStop: (String) -> Unit = {},
    /** called with the (edited) paused text. Triggered by the 速记 button. */
    onQuickFinish: (String) -> Unit = {},
    onRetry: () -> Unit = {}
) {
    // Editable local text, pre-filled with liveTranscription. The paused
    // state shows this editable buffer, not raw `liveTranscription`.
    // Only re-sync from the live buffer if the user hasn't started editing.
    val editedState = remember { mutableStateOf(liveTranscription) }
    var editedText by editedState
    // Set to true on the first keystroke and stays true while this layout is composed. From then
    // on, new live text no longer overwrites the buffer.
    var userEdited by remember { mutableStateOf(false) }
    // Keyed on the live text, so it runs once on entry and again after each change. The remember
    // above has no key, so the buffer survives those changes and is rebuilt only when
    // PausedContent re-enters composition.
    androidx.compose.runtime.LaunchedEffect(liveTranscription) {
        if (!userEdited) editedText = liveTranscription
    }
    // Kept as a MutableState object, not just a delegate, because the correction helpers below
    // receive the state object itself.
    val showCorrectionState = remember { mutableStateOf(false) }
    var showCorrection by showCorrectionState

    // Resume / Stop / QuickFinish are disabled while a slice is pending.
    val resumeEnabled = !slicePending

    // Compact pause status row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (slicePending) {
            // Transcribing indicator
            BusySpinner(
                modifier = Modifier.size(EasyTypeDimens.spinnerSm),
                strokeWidth = EasyTypeDimens.strokeThin,
                color = EasyTypeTheme.colors.paused
            )
            Spacer(Modifier.width(EasyTypeDimens.space6))
            Text(
                text = "转写中",
                color = EasyTypeTheme.colors.paused,
                style = EasyTypeTheme.type.statusMedium
            )
        } else {
            // Pause indicator
            Icon(
                imageVector = EasyTypeTheme.icons.pause,
                contentDescription = null,
                modifier = Modifier.size(EasyTypeDimens.iconSm),
                tint = EasyTypeTheme.colors.paused
            )
            Spacer(Modifier.width(EasyTypeDimens.space6))
            Text(
                text = "已暂停",
                color = EasyTypeTheme.colors.paused,
                style = EasyTypeTheme.type.statusMedium
            )
        }
        Spacer(Modifier.width(EasyTypeDimens.space12))
        // Minutes are not capped at 59. Example: 125.4 seconds prints 02:05, and 3725 prints
        // 62:05.
        Text(
            text = "%02d:%02d".format((elapsedTime / 60).toInt(), (elapsedTime % 60).toInt()),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = EasyTypeTheme.type.pausedTimer
        )
    }
    Spacer(Modifier.height(EasyTypeDimens.space8))

    // Transcription area — editable once settled; read-only while pending.
    if (!slicePending) {
        // EditableTranscriptionArea enters composition again each time slicePending turns false.
        // Its one-time scroll to the bottom therefore repeats after every pending period.
        EditableTranscriptionArea(
            text = editedText,
            onTextChange = { editedText = it; userEdited = true },
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    } else {
        // While pending, the raw live text is shown instead of editedText. Edits stay hidden until
        // the slice settles, but they are kept in the buffer.
        LiveTranscriptionArea(
            text = liveTranscription,
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    }

    // Failed-slice indicator + retry shortcut.
    if (hasFailedSlice && !slicePending) {
        Spacer(Modifier.height(EasyTypeDimens.space4))
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space8), verticalAlignment = Alignment.CenterVertically) {
            Icon(imageVector = EasyTypeTheme.icons.warning, contentDescription = null, modifier = Modifier.size(EasyTypeDimens.iconSm), tint = EasyTypeTheme.colors.danger)
            Spacer(Modifier.width(EasyTypeDimens.space4))
            Text("部分片段转写失败", color = EasyTypeTheme.colors.danger, style = EasyTypeTheme.type.bodySmall)
            Spacer(Modifier.weight(1f))
            // Retry calls the holder directly and does not pass editedText.
            EasyTypeOutlinedButton(
                onClick = onRetry,
                shape = MaterialTheme.shapes.small,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                border = BorderStroke(EasyTypeDimens.hairline, MaterialTheme.colorScheme.outlineVariant),
                contentPadding = PaddingValues(horizontal = EasyTypeDimens.space10, vertical = EasyTypeDimens.space4),
                content = RecordingScreenSingletons.retryButtonContent
            )
        }
    }
    Spacer(Modifier.height(EasyTypeDimens.space6))

    // AI correct button.
    if (!slicePending) {
        // Opens the same CorrectionDialog used during realtime recording. Here the result is
        // written into the local buffer instead of being sent to the engine.
        EasyTypeOutlinedButton(
            onClick = { showCorrection = true },
            modifier = Modifier.fillMaxWidth().height(EasyTypeDimens.correctButtonHeight),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant)
        ) {
            Icon(imageVector = EasyTypeTheme.icons.enhance, contentDescription = null, modifier = Modifier.size(EasyTypeDimens.iconSm))
            Spacer(Modifier.width(EasyTypeDimens.space6))
            Text("AI 纠正", style = EasyTypeTheme.type.body)
        }
        Spacer(Modifier.height(EasyTypeDimens.space6))
    }

    // Bottom action row — 取消 / 继续 / 完成 / 速记, evenly split.
    // 继续 / 完成 / 速记 pass editedText to the caller.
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
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
        // 继续
        RecordingActionButton(
            onClick = { onResume(editedText) },
            icon = EasyTypeTheme.icons.resume,
            label = "继续",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            enabled = resumeEnabled
        )
        // 完成（subtle primary emphasis → emphasized = true）
        RecordingActionButton(
            onClick = { onStop(editedText) },
            icon = EasyTypeTheme.icons.confirm,
            label = "完成",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            enabled = resumeEnabled,
            emphasized = true
        )
        // 速记
        RecordingActionButton(
            onClick = { onQuickFinish(editedText) },
            icon = EasyTypeTheme.icons.archive,
            label = "速记",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            enabled = resumeEnabled
        )
    }

    // AI correction dialog
    if (showCorrection) {
        // A saved correction is appended to the editable buffer as a note. showCorrection is not
        // cleared when slicePending turns true, so an open dialog stays up even while the button
        // that opens it is hidden.
        CorrectionDialog(
            onDismiss = { closeCorrectionDialog(showCorrectionState) },
            onConfirm = { corrected -> applyCorrection(editedState, showCorrectionState, corrected) }
        )
    }
}


/**
 * Small accessors that applyCorrection and closeCorrectionDialog use to read and write the paused
 * buffer and the dialog flag through their MutableState objects.
 */
private fun readPausedText(state: MutableState<String>): String = state.value

private fun writePausedText(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readPausedFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writePausedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectPausedText(textState: MutableState<String>, editedState: MutableState<Boolean>, text: String) {
    writePausedText(textState, text)
    writePausedFlag(editedState, true)
}

private fun openCorrectionDialog(dialogState: MutableState<Boolean>) {
    writePausedFlag(dialogState, true)
}

private fun submitPausedText(onSubmit: (String) -> Unit, textState: MutableState<String>) {
    onSubmit(readPausedText(textState))
}

/**
 * Only clears the dialog flag and leaves the buffer untouched, so cancelling a correction keeps
 * the text as it was.
 */
private fun closeCorrectionDialog(dialogState: MutableState<Boolean>) {
    writePausedFlag(dialogState, false)
}

// Appends a note asking for the related words in the context to be corrected, then closes the dialog.
private fun applyCorrection(textState: MutableState<String>, dialogState: MutableState<Boolean>, correction: String) {
    // Appends the note on a new line after the current text, quoting the correction exactly as
    // typed, so it travels to the holder with 继续, 完成 or 速记. Example: buffer abc and correction X
    // end up as abc followed by a second line that contains X in quotes.
    writePausedText(textState, readPausedText(textState) + "\n（请注意：需要将上下文的相关词纠正为\"" + correction + "\"）")
    writePausedFlag(dialogState, false)
}

/**
 * The spinner and progress text sit between two equal weighted spacers, which keeps them centered
 * above the cancel button near the bottom.
 */
@Composable
private fun ColumnScope.ProcessingContent(progress: Pair<Int, Int>, onCancel: () -> Unit = {}) {
    Spacer(Modifier.weight(1f))
    BusySpinner(Modifier.size(EasyTypeDimens.spinnerLg), strokeWidth = EasyTypeDimens.strokeMd)
    Spacer(Modifier.height(EasyTypeDimens.space24))
    val paragraphIndex = progress.first
    val paragraphTotal = progress.second
    // Example: progress (3, 10) shows 转写中 3/10... ; any total of 0 or less falls back to 处理中...
    // whatever the index is.
    if (paragraphTotal > 0) Text("转写中 $paragraphIndex/$paragraphTotal...", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.headline)
    else Text("处理中...", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.headline)
    Spacer(Modifier.weight(1f))
    SecondaryButton(text = "取消", onClick = onCancel)
    Spacer(Modifier.height(EasyTypeDimens.space32))
}


/**
 * Result layout: an optional error card, an editable field seeded from cleanedText, and either
 * four actions or a single close button. Save and Copy pass the edited text, not the original
 * cleanedText.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.ConfirmingContent(
    cleanedText: String?,
    errorMessage: String?,
    onCopy: (String) -> Unit = { },
    onSave: (String) -> Unit = {},
    onDelete: () -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // Keyed on cleanedText, so a new cleaned result replaces any unsaved edits. A null result
    // seeds an empty string.
    val editedText = remember(cleanedText) { mutableStateOf(cleanedText ?: "") }

    Spacer(modifier = Modifier.height(EasyTypeDimens.space16))

    // Error display card (shown above transcription if there's an error)
    if (!errorMessage.isNullOrBlank()) {
        EasyTypeCard(
            shape = MaterialTheme.shapes.medium,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.errorContainer,
            ),
        ) {
            Column(
                modifier = Modifier.padding(EasyTypeDimens.space16),
            ) {
                Text(
                    text = errorMessage,
                    style = EasyTypeTheme.type.transcription.copy(
                        color = MaterialTheme.colorScheme.onErrorContainer,
                    ),
                )
            }
        }
        Spacer(modifier = Modifier.height(EasyTypeDimens.space16))
    }

    // Transcribed text in an editable TextField
    if (!cleanedText.isNullOrBlank()) {
        // Shown only for non-blank cleanedText. The error card above is independent of it, so both
        // can appear together.
        TextField(
            value = editedText.value,
            onValueChange = { editedText.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            textStyle = EasyTypeTheme.type.transcription.copy(
                color = MaterialTheme.colorScheme.onSurface,
            ),
            shape = MaterialTheme.shapes.large,
            colors = TextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                disabledContainerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
                disabledIndicatorColor = Color.Transparent,
                cursorColor = EasyTypeTheme.colors.accent,
            ),
        )
    } else {
        // If no text, still need weight spacer to fill Column
        Spacer(modifier = Modifier.weight(1f))
    }

    Spacer(modifier = Modifier.height(EasyTypeDimens.space16))

    // Action buttons (4: Save, Copy, Delete, Dismiss)
    if (!cleanedText.isNullOrBlank()) {
        // Row 1: Save + Copy
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
            verticalAlignment = Alignment.Top,
        ) {
            // Save forwards the edited value. The screen's onSave then calls saveEditedText and
            // dismissConfirmation, in that order.
            EasyTypeButton(
                onClick = { onSave(editedText.value) },
                modifier = Modifier
                    .weight(1f)
                    .height(EasyTypeDimens.actionButtonHeight),
                shape = EasyTypeShapeTokens.actionButton,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.onPrimary,
                ),
                border = null,
            ) {
                Text("保存")
            }
            EasyTypeOutlinedButton(
                onClick = { onCopy(editedText.value) },
                modifier = Modifier
                    .weight(1f)
                    .height(EasyTypeDimens.actionButtonHeight),
                shape = EasyTypeShapeTokens.actionButton,
                border = BorderStroke(
                    EasyTypeDimens.space1,
                    MaterialTheme.colorScheme.outline,
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                Text("复制")
            }
        }
        Spacer(modifier = Modifier.height(EasyTypeDimens.space8))

        // Row 2: Delete + Dismiss
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
            verticalAlignment = Alignment.Top,
        ) {
            // Delete uses the danger color and the thicker borderSelected outline to stand apart
            // from 丢弃, which only dismisses.
            EasyTypeOutlinedButton(
                onClick = onDelete,
                modifier = Modifier
                    .weight(1f)
                    .height(EasyTypeDimens.actionButtonHeight),
                shape = EasyTypeShapeTokens.actionButton,
                border = BorderStroke(
                    EasyTypeDimens.borderSelected,
                    EasyTypeTheme.colors.danger,
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = EasyTypeTheme.colors.danger,
                ),
            ) {
                Text("删除")
            }
            EasyTypeOutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .height(EasyTypeDimens.actionButtonHeight),
                shape = EasyTypeShapeTokens.actionButton,
                border = BorderStroke(
                    EasyTypeDimens.space1,
                    MaterialTheme.colorScheme.outline,
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                Text("丢弃")
            }
        }
    } else {
        // If no text (error case), show single Dismiss button
        SecondaryButton(text = "关闭", onClick = onDismiss)
    }

    Spacer(modifier = Modifier.height(EasyTypeDimens.space24))
}

/**
 * Read-only card for the batch transcript that follows the bottom as the text grows. Blank or
 * whitespace-only text shows a faded placeholder instead of the card.
 */
@Composable
private fun LiveTranscriptionArea(
    text: String,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()

    // 文本更新时滚动到底部
    LaunchedEffect(text) {
        // Runs on every text change and scrolls to the maxValue known when the effect starts.
        scrollState.animateScrollTo(scrollState.maxValue)
    }

    if (text.isNotBlank()) {
        EasyTypeCard(
            modifier = modifier,
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
            border = BorderStroke(
                width = EasyTypeDimens.hairline,
                color = MaterialTheme.colorScheme.outlineVariant,
            ),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(EasyTypeDimens.space16),
            ) {
                Icon(
                    imageVector = EasyTypeTheme.icons.record,
                    contentDescription = null,
                    modifier = Modifier
                        .padding(bottom = EasyTypeDimens.space6)
                        .size(EasyTypeDimens.iconSm),
                    tint = MaterialTheme.colorScheme.primary,
                )
                Text(
                    text = text,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = EasyTypeTheme.type.body,
                )
            }
        }
    } else {
        Box(
            modifier = modifier,
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "转写结果将在此显示...",
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                style = EasyTypeTheme.type.body,
            )
        }
    }
}


@Composable
private fun liveTranscriptionAreaContent(
    scrollState: ScrollState,
    text: String,
) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(EasyTypeDimens.space16),
        style = EasyTypeTheme.type.transcription,
        color = MaterialTheme.colorScheme.onSurface,
    )
}

/**
 * Editable version of the transcript card. Unlike LiveTranscriptionArea, it scrolls to the bottom
 * only once, so later edits or growth leave the user's scroll position alone.
 */
@Composable
private fun EditableTranscriptionArea(
    text: String,
    onTextChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val scrollState = rememberScrollState()
    var hasScrolledToBottom by remember { mutableStateOf(false) }

    // Scroll to the end once, as soon as the content first becomes scrollable.
    LaunchedEffect(scrollState.maxValue) {
        // maxValue stays 0 until the content overflows the card. If it never overflows, no scroll
        // happens and the flag stays false.
        if (!hasScrolledToBottom && scrollState.maxValue > 0) {
            scrollState.animateScrollTo(scrollState.maxValue)
            hasScrolledToBottom = true
        }
    }

    EasyTypeCard(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        border = BorderStroke(EasyTypeDimens.hairline, MaterialTheme.colorScheme.outlineVariant),
    ) {
        EditableField(
            value = text,
            onValueChange = onTextChange,
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState),
            placeholder = "暂无转写结果",
            singleLine = false,
            textStyle = EasyTypeTheme.type.transcription,
            container = EditableContainer.Flat,
        )
    }
}

/**
 * Dialog for entering one correct term. The input is remembered inside the dialog, and both
 * callers remove the dialog from composition when it closes, so each opening starts with an empty
 * field.
 */
@Composable
private fun CorrectionDialog(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    val correctionInput = remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("术语纠错") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "输入正确的名词或术语，系统会在后处理时自动纠正。",
                    style = EasyTypeTheme.type.body,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(EasyTypeDimens.space12))
                EditableField(
                    value = correctionInput.value,
                    onValueChange = { correctionInput.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "例如：张三、EasyType",
                    singleLine = true,
                    container = EditableContainer.Outlined,
                )
            }
        },
        confirmButton = {
            CorrectionConfirmButton(
                onConfirm = onConfirm,
                state = correctionInput,
            )
        },
        dismissButton = {
            CorrectionCancelButton(onCancel = onDismiss)
        },
    )
}


@Composable
private fun CorrectionConfirmButton(onConfirm: (String) -> Unit, state: MutableState<String>) {
    // Confirm is enabled only for non-blank input, and submitCorrection checks again before
    // calling onConfirm. The text is passed untrimmed, so leading and trailing spaces reach the
    // callback.
    PrimaryButton("确认", { submitCorrection(onConfirm, state) }, enabled = readCorrectionState(state).isNotBlank())
}

private fun submitCorrection(onConfirm: (String) -> Unit, state: MutableState<String>) {
    if (readCorrectionState(state).isNotBlank()) onConfirm(readCorrectionState(state))
}

@Composable
private fun CorrectionCancelButton(onCancel: () -> Unit) {
    TextActionButton("取消", onCancel, Modifier, true, true)
}

/**
 * Decides whether the connectivity row is shown at all: true when any of the three services is
 * OFFLINE or UNCONFIGURED. Example: all ONLINE, or only OCR DISABLED, gives false and hides the
 * row.
 */
private fun connectivityNeedsAttention(
    asr: AsrConnectivityState,
    llm: LlmConnectivityState,
    ocr: OcrConnectivityState,
): Boolean =
    asr.status == AsrConnectivity.OFFLINE ||
        asr.status == AsrConnectivity.UNCONFIGURED ||
        llm.status == LlmConnectivity.OFFLINE ||
        llm.status == LlmConnectivity.UNCONFIGURED ||
        ocr.status == OcrConnectivity.OFFLINE ||
        ocr.status == OcrConnectivity.UNCONFIGURED

/**
 * Compact indicator: a single dot whose color summarizes all three services, opening a detail menu
 * when tapped.
 */
@Composable
private fun ConnectivityDot(
    asr: AsrConnectivityState,
    llm: LlmConnectivityState,
    ocr: OcrConnectivityState,
    ocrState: OcrUiState,
    onRequestCheck: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val menuOpen = remember { mutableStateOf(false) }
    val online = EasyTypeTheme.colors.connectivityOnline
    val offline = EasyTypeTheme.colors.connectivityOffline
    val neutral = EasyTypeTheme.colors.connectivityNeutral
    val anyOffline = asr.status == AsrConnectivity.OFFLINE ||
        llm.status == LlmConnectivity.OFFLINE ||
        ocr.status == OcrConnectivity.OFFLINE
    // OCR is not required for the dot to show as online
    val allOnline = asr.status == AsrConnectivity.ONLINE &&
        llm.status == LlmConnectivity.ONLINE
    // Order matters, because offline wins over online. Example: ASR and LLM ONLINE with OCR
    // OFFLINE gives the offline color. ASR and LLM ONLINE with OCR UNCONFIGURED gives the online
    // color. ASR UNKNOWN with nothing offline gives the neutral color.
    val dotColor = when {
        anyOffline -> offline
        allOnline -> online
        else -> neutral
    }
    Box(modifier = modifier) {
        Box(
            modifier = Modifier
                .clip(CircleShape)
                .clickable {
                    // Opens the menu first, then asks the holder for a fresh check. The rows
                    // update as the holder publishes new states while the menu is open, because
                    // those states are collected by the parent screen.
                    menuOpen.setMenuOpen(true)
                    onRequestCheck()
                }
                .padding(EasyTypeDimens.space8),
            contentAlignment = Alignment.Center,
        ) {
            StatusDot(dotColor, allOnline, Modifier.size(EasyTypeDimens.statusDotMd))
        }
        DropdownMenu(
            expanded = menuOpen.isMenuOpen(),
            onDismissRequest = { menuOpen.setMenuOpen(false) },
        ) {
            connectivityDotMenuContent(
                asr, llm, ocr, ocrState,
                online, offline, neutral,
            )
        }
    }
}

/**
 * The three color mappers share one rule: ONLINE maps to the online color, OFFLINE to the offline
 * color, and every other status (UNCONFIGURED, UNKNOWN and, for OCR, DISABLED) to neutral.
 */
private fun asrDotColor(state: AsrConnectivityState, online: Color, offline: Color, neutral: Color): Color =
    when (state.status) {
        AsrConnectivity.ONLINE -> online
        AsrConnectivity.OFFLINE -> offline
        else -> neutral
    }

private fun llmDotColor(state: LlmConnectivityState, online: Color, offline: Color, neutral: Color): Color =
    when (state.status) {
        LlmConnectivity.ONLINE -> online
        LlmConnectivity.OFFLINE -> offline
        else -> neutral
    }

private fun ocrDotColor(state: OcrConnectivityState, online: Color, offline: Color, neutral: Color): Color =
    when (state.status) {
        OcrConnectivity.ONLINE -> online
        OcrConnectivity.OFFLINE -> offline
        else -> neutral
    }

/**
 * Extension accessors for the dot's menu flag, used by ConnectivityDot to read and set it.
 */
private fun MutableState<Boolean>.isMenuOpen(): Boolean = value

private fun MutableState<Boolean>.setMenuOpen(open: Boolean) {
    value = open
}


// Content of the connectivity dot menu: one row each for ASR, LLM and OCR connectivity,
// followed by the recognized OCR text when it is ready.
@Composable
private fun ColumnScope.connectivityDotMenuContent(
    asr: AsrConnectivityState,
    llm: LlmConnectivityState,
    ocr: OcrConnectivityState,
    ocrUi: OcrUiState,
    onlineColor: Color,
    offlineColor: Color,
    idleColor: Color,
) {
    // Width is capped at menuMaxWidth, so long offline messages and OCR text wrap inside the
    // dropdown instead of widening it.
    Column(
        modifier = Modifier
            .widthIn(max = EasyTypeDimens.menuMaxWidth)
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8),
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space10),
    ) {
        // ── 语音识别 ──
        run {
            val dotColor = asrDotColor(asr, onlineColor, offlineColor, idleColor)
            val online = asr.status == AsrConnectivity.ONLINE
            val provider = asr.providerLabel
            // These when expressions list every enum value without an else. Adding a status to
            // AsrConnectivity, LlmConnectivity or OcrConnectivity will not compile until a label
            // is added here and in ConnectivityPillMenuContent.
            val status = when (asr.status) {
                // Example: latencyMs 120 gives 畅通 · 120ms, while a null latency leaves just 畅通.
                AsrConnectivity.ONLINE -> "畅通${asr.latencyMs?.let { " · ${it}ms" } ?: ""}"
                // Offline rows show the service's own message text as the status line.
                AsrConnectivity.OFFLINE -> asr.message
                AsrConnectivity.UNCONFIGURED -> "未配置"
                AsrConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(dotColor, online, "语音识别", provider, status)
        }

        // ── 润色 ──
        run {
            val dotColor = llmDotColor(llm, onlineColor, offlineColor, idleColor)
            val online = llm.status == LlmConnectivity.ONLINE
            val provider = llm.providerLabel
            val status = when (llm.status) {
                LlmConnectivity.ONLINE -> "畅通${llm.latencyMs?.let { " · ${it}ms" } ?: ""}"
                LlmConnectivity.OFFLINE -> llm.message
                LlmConnectivity.UNCONFIGURED -> "未配置"
                LlmConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(dotColor, online, "润色", provider, status)
        }

        // ── 屏幕 OCR ──
        run {
            val dotColor = ocrDotColor(ocr, onlineColor, offlineColor, idleColor)
            val online = ocr.status == OcrConnectivity.ONLINE
            val provider = ocr.providerLabel
            val status = when (ocr.status) {
                OcrConnectivity.ONLINE -> "畅通${ocr.latencyMs?.let { " · ${it}ms" } ?: ""}"
                OcrConnectivity.OFFLINE -> ocr.message
                OcrConnectivity.UNCONFIGURED -> "未配置"
                OcrConnectivity.DISABLED -> "未启用"
                OcrConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(dotColor, online, "屏幕 OCR", provider, status)
        }

        // OCR text is appended only for Ready; any other state adds nothing. Blank recognized text
        // shows a placeholder instead.
        val readyOcr = ocrUi as? OcrUiState.Ready
        if (readyOcr != null) {
            val preview = readyOcr.text.ifBlank { "（未识别到文字）" }
            Text(
                text = preview,
                style = EasyTypeTheme.type.captionSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Connectivity pill of the recording screen: a clickable row of three status
// dots for the recognition, polishing and screen services, with a dropdown
// menu behind it. Declared elsewhere in this file:
//   private fun ConnectivityDotLabel(color: Color, isOnline: Boolean, label: String)
//   private fun connectivityMenuContent(asrState, llmState, ocrState, onlineColor, offlineColor, neutralColor, scope)
@Composable
private fun ConnectivityPill(
    asrState: AsrConnectivityState,
    llmState: LlmConnectivityState,
    ocrState: OcrConnectivityState,
    onRequestCheck: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // expanded is local to the pill. When the session state switches the row to the dot, the pill
    // leaves composition and an open menu goes with it.
    var expanded by remember { mutableStateOf(false) }
    val onlineColor = EasyTypeTheme.colors.connectivityOnline
    val offlineColor = EasyTypeTheme.colors.connectivityOffline
    val neutralColor = EasyTypeTheme.colors.connectivityNeutral

    Box(modifier = modifier) {
        Row(
            modifier = Modifier
                .clip(EasyTypeShapeTokens.pill)
                .clickable {
                    // Same order as the dot: open the menu, then request a check.
                    expanded = true
                    onRequestCheck()
                }
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .padding(horizontal = EasyTypeDimens.space10, vertical = EasyTypeDimens.space4),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
        ) {
            // Each dot uses the shared mapper for its color and passes whether that service is
            // exactly ONLINE.
            ConnectivityDotLabel(asrDotColor(asrState, onlineColor, offlineColor, neutralColor), asrState.status == AsrConnectivity.ONLINE, "识别")
            ConnectivityDotLabel(llmDotColor(llmState, onlineColor, offlineColor, neutralColor), llmState.status == LlmConnectivity.ONLINE, "润色")
            ConnectivityDotLabel(ocrDotColor(ocrState, onlineColor, offlineColor, neutralColor), ocrState.status == OcrConnectivity.ONLINE, "屏幕")
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            ConnectivityPillMenuContent(
                asrState, llmState, ocrState,
                onlineColor, offlineColor, neutralColor,
            )
        }
    }
}


/**
 * Detail menu for the pill: the same three status rows as connectivityDotMenuContent, but without
 * the OCR text preview. It is internal rather than private, so other files in the module can call
 * it.
 */
@Composable
internal fun ConnectivityPillMenuContent(
    asr: AsrConnectivityState,
    llm: LlmConnectivityState,
    ocr: OcrConnectivityState,
    onlineColor: Color,
    offlineColor: Color,
    unknownColor: Color,
) {
    Column(
        modifier = Modifier
            .widthIn(max = EasyTypeDimens.menuMaxWidth)
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8),
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space10),
    ) {
        // ASR 行
        run {
            val c = asrDotColor(asr, onlineColor, offlineColor, unknownColor)
            val online = asr.status == AsrConnectivity.ONLINE
            // Uses the same labels and latency suffix as the dot menu. Keep both in step when a
            // status is added or relabelled.
            val msg = when (asr.status) {
                AsrConnectivity.ONLINE -> "畅通" + (asr.latencyMs?.let { " · ${it}ms" } ?: "")
                AsrConnectivity.OFFLINE -> asr.message
                AsrConnectivity.UNCONFIGURED -> "未配置"
                AsrConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(c, online, "语音识别", asr.providerLabel, msg)
        }
        // LLM 行
        run {
            val c = llmDotColor(llm, onlineColor, offlineColor, unknownColor)
            val online = llm.status == LlmConnectivity.ONLINE
            val msg = when (llm.status) {
                LlmConnectivity.ONLINE -> "畅通" + (llm.latencyMs?.let { " · ${it}ms" } ?: "")
                LlmConnectivity.OFFLINE -> llm.message
                LlmConnectivity.UNCONFIGURED -> "未配置"
                LlmConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(c, online, "润色", llm.providerLabel, msg)
        }
        // OCR 行
        run {
            val c = ocrDotColor(ocr, onlineColor, offlineColor, unknownColor)
            val online = ocr.status == OcrConnectivity.ONLINE
            val msg = when (ocr.status) {
                OcrConnectivity.ONLINE -> "畅通" + (ocr.latencyMs?.let { " · ${it}ms" } ?: "")
                OcrConnectivity.OFFLINE -> ocr.message
                OcrConnectivity.UNCONFIGURED -> "未配置"
                OcrConnectivity.DISABLED -> "未启用"
                OcrConnectivity.UNKNOWN -> "检测中…"
            }
            ConnectivityDetailRow(c, online, "屏幕 OCR", ocr.providerLabel, msg)
        }
    }
}

/**
 * One labelled dot of the pill. The label always uses the dim variant color, so only the dot shows
 * the status.
 */
@Composable
private fun ConnectivityDotLabel(dotColor: Color, online: Boolean, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        StatusDot(dotColor, online)
        Spacer(Modifier.width(EasyTypeDimens.space4))
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = EasyTypeTheme.type.caption,
        )
    }
}


/**
 * OCR 引擎就绪状态胶囊。
 * [Disabled] 不展示；[NotReady] 非可点击胶囊；
 * [Ready] 在线色胶囊，可点击打开下拉菜单；
 * [Running] 暂停色胶囊 + [BusySpinner]。Caption 文字，半透明 surfaceVariant 背景。
 */
@Composable
private fun OcrStatusChip(state: OcrUiState) {
    // Returns before any remember, so a Disabled state renders nothing and creates no menu state.
    if (state is OcrUiState.Disabled) return

    val menuOpen = remember { mutableStateOf(false) }
    val onlineColor = EasyTypeTheme.colors.connectivityOnline
    val runningColor = EasyTypeTheme.colors.paused
    val notReadyColor = EasyTypeTheme.colors.connectivityNeutral

    // Ready is the only clickable state, so the menu can only be opened from Ready. If the state
    // changes while the menu is open, the dropdown stays open and shows the placeholder line.
    val (dotColor, label, clickable) = when {
        state is OcrUiState.Ready -> Triple(onlineColor, "OCR 已就绪", true)
        state is OcrUiState.Running -> Triple(runningColor, "OCR 识别中", false)
        else -> Triple(notReadyColor, "OCR 未就绪", false)
    }

    Box {
        Row(
            modifier = Modifier
                .clip(EasyTypeShapeTokens.pill)
                .then(if (clickable) Modifier.clickable { menuOpen.value = true } else Modifier)
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .padding(horizontal = EasyTypeDimens.space10, vertical = EasyTypeDimens.space4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 识别中显示 BusySpinner；其余状态显示圆点
            if (state is OcrUiState.Running) {
                BusySpinner(
                    modifier = Modifier.size(EasyTypeDimens.connectivityDot),
                    strokeWidth = EasyTypeDimens.strokeThin,
                    color = dotColor
                )
            } else {
                StatusDot(color = dotColor, filled = state is OcrUiState.Ready)
            }
            Spacer(Modifier.width(EasyTypeDimens.space6))
            Text(
                text = label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.caption
            )
        }

        DropdownMenu(
            expanded = menuOpen.value,
            onDismissRequest = { menuOpen.value = false }
        ) {
            ocrStatusChipDropdownContent(state, this)
        }
    }
}

/** Dropdown of the OCR chip: the recognised screen text, or a placeholder when there is none. */
@Composable
private fun ocrStatusChipDropdownContent(state: OcrUiState, scope: ColumnScope) {
    // Any non-Ready state yields an empty string, which leads to the placeholder line below.
    val text = (state as? OcrUiState.Ready)?.text.orEmpty()
    Column(
        modifier = Modifier
            .widthIn(max = EasyTypeDimens.menuMaxWidth)
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8)
    ) {
        Text(
            text = "屏幕 OCR 识别结果",
            color = MaterialTheme.colorScheme.onSurface,
            style = EasyTypeTheme.type.bodySmall
        )
        Spacer(Modifier.height(EasyTypeDimens.space4))
        Text(
            text = if (text.isBlank()) "（未识别到文字）" else text,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = EasyTypeTheme.type.captionSmall
        )
    }
}

/**
 * Uses the same mm:ss arithmetic as the paused row: whole minutes from division and whole seconds
 * from the remainder, each truncated. Example: 59.9 gives 00:59, 600 gives 10:00, and 3725 gives
 * 62:05.
 */
@Composable
private fun TimeDisplay(elapsedTime: Double) {
    val minutes = (elapsedTime / 60.0).toInt()
    val seconds = (elapsedTime % 60.0).toInt()
    Text(
        text = "%02d:%02d".format(minutes, seconds),
        color = MaterialTheme.colorScheme.onSurface,
        style = EasyTypeTheme.type.timer
    )
}

/**
 * Shared action button for the recording and paused rows: a filled accent button when emphasized,
 * otherwise an outlined button tinted with tint. Both variants use the same content, height, shape
 * and padding, so emphasized and plain buttons line up in a weighted row.
 */
@Composable
private fun RecordingActionButton(
    onClick: () -> Unit,
    icon: ImageVector,
    label: String,
    tint: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    emphasized: Boolean = false
) {
    // The icon carries the label as its content description and the text repeats it, so the button
    // is described by its label in both variants.
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier
                .padding(horizontal = EasyTypeDimens.space2, vertical = EasyTypeDimens.space2)
                .semantics(mergeDescendants = true) { contentDescription = label }
        )
        Spacer(Modifier.width(EasyTypeDimens.space8))
        Text(
            text = label,
            maxLines = 1,
            style = EasyTypeTheme.type.bodySmall
        )
    }
    if (emphasized) {
        // Disabled emphasized buttons fade the container to 40% alpha and the content to 38%. tint
        // is not used in this variant.
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.height(EasyTypeDimens.actionButtonHeight),
            shape = EasyTypeShapeTokens.actionButton,
            colors = ButtonDefaults.buttonColors(
                containerColor = EasyTypeTheme.colors.accentContainer,
                contentColor = EasyTypeTheme.colors.onAccentContainer,
                disabledContainerColor = EasyTypeTheme.colors.accentContainer.copy(alpha = 0.4f),
                disabledContentColor = EasyTypeTheme.colors.onAccentContainer.copy(alpha = 0.38f)
            ),
            elevation = null,
            contentPadding = PaddingValues(
                horizontal = EasyTypeDimens.space4,
                vertical = EasyTypeDimens.space6
            )
        ) {
            content()
        }
    } else {
        // The outline switches to outlineVariant when disabled, and the content fades to 38% of
        // tint.
        EasyTypeOutlinedButton(
            onClick = onClick,
            enabled = enabled,
            modifier = modifier.height(EasyTypeDimens.actionButtonHeight),
            shape = EasyTypeShapeTokens.actionButton,
            border = BorderStroke(
                EasyTypeDimens.space1,
                if (enabled) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.outlineVariant
            ),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = tint,
                disabledContentColor = tint.copy(alpha = 0.38f)
            ),
            contentPadding = PaddingValues(
                horizontal = EasyTypeDimens.space4,
                vertical = EasyTypeDimens.space6
            )
        ) {
            content()
        }
    }
}

/**
 * Converts bytes to mebibytes with two decimals. Locale.US keeps the decimal separator a dot on
 * any device locale. Example: 1,572,864 bytes gives 1.50 MB.
 */
private fun rtFmtMB(bytes: Int): String = "%.2f MB".format(Locale.US, bytes / 1_048_576.0)

/**
 * Turns a byte range into seconds using bps bytes per second, formats each end with three decimals
 * and joins them with an en dash. Example: start 32000, end 96000 and bps 32000 give 1.000–3.000s.
 * bps must be non-zero to get finite numbers.
 */
private fun rtRangeStr(startByte: Int, endByte: Int, bps: Int): String =
    "${"%.3f".format(Locale.US, startByte / bps.toDouble())}–${"%.3f".format(Locale.US, endByte / bps.toDouble())}s"

/**
 * Scrollable, selectable view of a realtime session. It reads the engine's segments, text pool,
 * partial text and byte positions and hands them to RealtimeLiveAreaContent. The flicker
 * transition runs the whole time this area is shown and drives the pulsing background of pending
 * segments.
 */
@Composable
private fun RealtimeLiveArea(
    engine: RealtimeEngine,
    paused: Boolean,
    modifier: Modifier = Modifier,
) {
    val flicker = rememberInfiniteTransition(label = "rtFlicker")
    // Passed on as the State object, so the alpha is read later inside RealtimeLiveAreaContent
    // rather than here.
    val flickerAlpha = flicker.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
        label = "rtFlickerAlpha",
    )
    val segments = engine.segments
    val whitePoolText = engine.whitePoolText
    val partial = engine.partial
    val bps = engine.bps
    // The tail end is never before its start. If liveByte lags behind segStart, the range
    // collapses to zero length. Example: segStart 64000, liveByte 48000 and bps 32000 give
    // 2.000–2.000s.
    val max = maxOf(engine.liveByte, engine.segStart)
    val statusNote = engine.statusNote
    val scroll = rememberScrollState()

    // Keep the view pinned to the bottom whenever new text or audio arrives
    LaunchedEffect(segments.size, whitePoolText.size, partial, engine.liveByte) {
        // Jumps to the current bottom without animation whenever one of the keys changes. Growth
        // of text inside an existing segment does not change these keys.
        scroll.scrollTo(scroll.maxValue)
    }

    // verticalScroll wraps the selection container, so text selection and scrolling share a single
    // scrolling box.
    Box(modifier = modifier.verticalScroll(scroll)) {
        SelectionContainer {
            RealtimeLiveAreaContent(
                engine = engine,
                segments = segments,
                progress = flickerAlpha,
                bps = bps,
                lines = whitePoolText,
                liveText = partial,
                tailHint = statusNote,
                endByte = max,
                pending = paused,
            )
        }
    }
}


// ── 中间分段行 ────────────────────────────────────────────────────────────────

@Composable
private fun RtSegmentRow(seg: RtSeg, flickerAlpha: Float, bps: Int) {
    // 已确认段修正：独立一行展示“纠正：xxx”
    if (seg.isNote) {
        // Draws one segment in one of three shapes: a correction note, a compact line for a
        // committed segment with no text, or a full row with the time range, optional byte sizes,
        // a status badge and the text. Note segments return right after this block, so they never
        // show a range or badge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = EasyTypeDimens.space8, vertical = EasyTypeDimens.space8)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    text = "✎ 纠正：",
                    color = EasyTypeTheme.colors.accent,
                    style = EasyTypeTheme.type.caption
                )
                Text(
                    text = seg.text,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = EasyTypeTheme.type.transcription,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        return
    }
    // 已提交但文字为空的段显示占位行
    if (seg.text.isBlank() && (seg.state == RtSegState.BATCH || seg.state == RtSegState.REALTIME)) {
        // Committed segments (REALTIME or BATCH) with blank text collapse to a range plus a
        // constant label. FAILED or PENDING segments with blank text fall through to the full row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = EasyTypeDimens.space8, vertical = EasyTypeDimens.space4),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = rtRangeStr(seg.startByte, seg.endByte, bps),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.captionSmall,
                modifier = Modifier.weight(1f)
            )
            Text(
                text = RealtimeDisplayText.committedEmptySegmentLabel(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.caption
            )
        }
        return
    }

    val isPending = seg.state == RtSegState.PENDING
    // Pending rows pulse their background at flickerAlpha × 0.22, so its alpha swings between
    // about 0.10 and 0.22.
    val bgModifier = if (isPending) {
        Modifier.background(
            EasyTypeTheme.colors.accent.copy(alpha = flickerAlpha * 0.22f)
        )
    } else {
        Modifier
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.small)
            .then(bgModifier)
            .padding(horizontal = EasyTypeDimens.space8, vertical = EasyTypeDimens.space4),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = rtRangeStr(seg.startByte, seg.endByte, bps),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = EasyTypeTheme.type.captionSmall
                )
                // 理论 → 实际 上传字节，以强调色与时间戳区分
                if (seg.theoryBytes > 0) {
                    // Shown only when theoryBytes is positive. Example: theoryBytes 2,097,152 and
                    // uploadBytes 524,288 read 理论 2.00 MB → 实际 0.50 MB.
                    Text(
                        text = "  理论 ${rtFmtMB(seg.theoryBytes)} → 实际 ${rtFmtMB(seg.uploadBytes)}",
                        color = EasyTypeTheme.colors.accent,
                        style = EasyTypeTheme.type.captionSmall
                    )
                }
                // The weighted spacer pushes the status badge to the right end of the header row.
                Spacer(Modifier.weight(1f))
                // 状态徽章
                when (seg.state) {
                    RtSegState.REALTIME, RtSegState.BATCH ->
                        Text("✓", color = EasyTypeTheme.colors.complete, style = EasyTypeTheme.type.caption)
                    RtSegState.FAILED ->
                        Text("✗ 失败", color = EasyTypeTheme.colors.danger, style = EasyTypeTheme.type.caption)
                    RtSegState.PENDING ->
                        Text("处理中…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.caption)
                }
            }
            Text(
                text = seg.text,
                color = MaterialTheme.colorScheme.onSurface,
                style = EasyTypeTheme.type.transcription
            )
        }
    }
}


// Small helpers that read and write the Compose state values the recording screen observes.

private fun readOcrState(state: State<OcrUiState>): OcrUiState = state.value

private fun setStats(state: MutableState<AccountsStateHolder.Stats>, stats: AccountsStateHolder.Stats) { state.value = stats }

private fun readEnabledState(state: State<Boolean>): Boolean = state.value
private fun readSessionState(state: State<SessionState>): SessionState = state.value
private fun readDoubleState(state: State<Double>): Double = state.value
private fun readTranscriptState(state: State<String>): String = state.value
private fun readDraftState(state: State<String>): String = state.value
private fun readProgressPairState(state: State<Pair<Int, Int>>): Pair<Int, Int> = state.value
/**
 * Read by CorrectionConfirmButton and submitCorrection to get the current dialog input.
 */
private fun readCorrectionState(state: State<String>): String = state.value
private fun readPausedState(state: State<Boolean>): Boolean = state.value
private fun readConfirmingState(state: State<Boolean>): Boolean = state.value
private fun readAsrState(state: State<AsrConnectivityState>): AsrConnectivityState = state.value
private fun readLlmState(state: State<LlmConnectivityState>): LlmConnectivityState = state.value
private fun readOcrConnectivityState(state: State<OcrConnectivityState>): OcrConnectivityState = state.value
private fun readPressedState(state: State<Boolean>): Boolean = state.value
private fun readProgressState(state: State<Float>): Float = state.value

private fun setPausedNote(state: MutableState<String>, text: String) { state.value = text }
private fun setConfirmingText(state: MutableState<String>, text: String) { state.value = text }
private fun setCorrectionText(state: MutableState<String>, text: String) { state.value = text }


// Connectivity detail row: a status dot beside a service line and a status line.
@Composable
private fun ConnectivityDetailRow(
    dotColor: Color,
    online: Boolean,
    service: String,
    provider: String,
    statusText: String
) {
    Row(
        verticalAlignment = Alignment.Top
    ) {
        // The dot is nudged down by space4 so that it lines up with the first text line in this
        // top-aligned row.
        StatusDot(
            dotColor,
            online,
            Modifier.padding(top = EasyTypeDimens.space4)
        )
        Spacer(Modifier.width(EasyTypeDimens.space8))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Example: service 润色 with provider X reads 润色 · X; a blank provider shows the service
            // name alone.
            val serviceLabel = if (provider.isBlank()) service else "$service · $provider"
            Text(
                text = serviceLabel,
                color = MaterialTheme.colorScheme.onSurface,
                style = EasyTypeTheme.type.bodySmall
            )
            Text(
                text = statusText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.captionSmall
            )
        }
    }
}


// Live area of the realtime transcription: prior text, finished segments and the current tail.
@Composable
private fun RealtimeLiveAreaContent(
    engine: RealtimeEngine,
    segments: List<RtSeg>,
    progress: State<Number>,
    bps: Int,
    lines: List<String>,
    liveText: String,
    tailHint: String?,
    endByte: Int,
    pending: Boolean,
) {
    // Items are stacked in order: prior text, finished segments, then the open tail block, spaced
    // by space8.
    Column(
        verticalArrangement   = Arrangement.spacedBy(EasyTypeDimens.space8),
        horizontalAlignment   = Alignment.Start,
    ) {
        // Earlier text of the session is shown first, dimmed and marked as prior, and only when it
        // is not blank.
        if (engine.priorText.isNotBlank()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space8),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("历史记录（继续在其后追加）", style = EasyTypeTheme.type.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(engine.priorText, style = EasyTypeTheme.type.transcription, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text("———— 以下为本次新增 ————",
                    style = EasyTypeTheme.type.caption,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = EasyTypeDimens.space8))
            }
        }
        // progress.value is read here during composition, so each flicker frame recomposes this
        // function. progress is typed as State<Number> and converted to Float for every segment
        // row.
        segments.forEach { seg -> RtSegmentRow(seg, progress.value.toFloat(), bps) }
        // The placeholder shows only when both the pool lines and the partial text are empty.
        // Either one alone suppresses it.
        val showPlaceholder = lines.isEmpty() && liveText.isEmpty()
        val tailStatus = RealtimeDisplayText.tailStatusLabel(
            poolNotEmpty = lines.isNotEmpty(),
            partialNotEmpty = liveText.isNotEmpty(),
            statusNote = tailHint,
        )
        // True once the live end has moved past the tail start. It is passed to tailPlaceholder as
        // tailHasDuration.
        val hasStartedLater = endByte > engine.segStart
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space8),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // The tail range runs from segStart to the clamped end computed in
                // RealtimeLiveArea.
                Text(rtRangeStr(engine.segStart, endByte, bps),
                    style = EasyTypeTheme.type.captionSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.weight(1f))
                if (tailStatus != null) {
                    Text(tailStatus, style = EasyTypeTheme.type.caption, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (lines.isNotEmpty()) {
                // Pool lines are joined with newlines in full color. The partial text follows in
                // the dimmer variant color.
                Text(lines.joinToString("\n"), style = EasyTypeTheme.type.transcription, color = MaterialTheme.colorScheme.onSurface)
            }
            if (liveText.isNotEmpty()) {
                Text(liveText, style = EasyTypeTheme.type.transcription, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (showPlaceholder) {
                Text(
                    text = RealtimeDisplayText.tailPlaceholder(
                        hasAnySegments = segments.isNotEmpty(),
                        tailHasDuration = hasStartedLater,
                        paused = pending,
                        statusNote = tailHint,
                    ),
                    style = EasyTypeTheme.type.transcription,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}


// ── Preview scaffolding ────────────────────────────────────────────────────

@Composable
private fun RecordingPreviewScaffold(
    conn: AsrConnectivityState? = null,
    ocr: com.elvetec.easytype.app.OcrUiState = com.elvetec.easytype.app.OcrUiState.Disabled,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Uses the same fill and padding as the real screen but omits clipToBounds and
    // keyboardLiftPadding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                horizontal = EasyTypeDimens.space16,
                vertical = EasyTypeDimens.space12,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only show the top-row pills when there's anything to display.
        val showTopRow = !(conn == null && ocr is com.elvetec.easytype.app.OcrUiState.Disabled)
        if (showTopRow) {
            Row(
                modifier = Modifier.align(Alignment.End),
                horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OcrStatusChip(ocr)
                // Unlike the real screen, the pill shows whenever conn is given, without calling
                // connectivityNeedsAttention. The LLM state copies the ASR status, latency and
                // message under a constant provider label, and OCR is set to DISABLED.
                if (conn != null) ConnectivityPill(
                    conn,
                    LlmConnectivityState(
                        when (conn.status) {
                            // Maps every ASR status one to one with no else, so a new
                            // AsrConnectivity value also needs a mapping here.
                            AsrConnectivity.ONLINE -> LlmConnectivity.ONLINE
                            AsrConnectivity.OFFLINE -> LlmConnectivity.OFFLINE
                            AsrConnectivity.UNCONFIGURED -> LlmConnectivity.UNCONFIGURED
                            AsrConnectivity.UNKNOWN -> LlmConnectivity.UNKNOWN
                        },
                        "DeepSeek",
                        conn.latencyMs,
                        conn.message,
                    ),
                    OcrConnectivityState(
                        status = OcrConnectivity.DISABLED,
                        message = "未启用",
                    ),
                )
            }
        }
        content()
    }
}


/**
 * RecordingContent gets no realtime flag or engine here, so it shows the plain transcription area,
 * no correction button and no-op actions.
 */
@Composable
fun RecordingOcrChipPreviewContent(
    state: OcrUiState = OcrUiState.Ready("EasyType OCR 测试 123\nFinalContextBuilder"),
    elapsedTime: Double = 12.0,
    liveTranscription: String = "这是一段示例转写文本",
) {
    RecordingPreviewScaffold(ocr = state) {
        RecordingContent(
            elapsedTime = elapsedTime,
            liveTranscription = liveTranscription,
        )
    }
}

@Composable
fun RecordingIdlePreviewContent(
    state: AsrConnectivityState? = null,
    stats: AccountsStateHolder.Stats? = null,
    onStart: () -> Unit = {},
) {
    // Passes the scaffold's column scope explicitly, as the real screen does.
    RecordingPreviewScaffold(conn = state) {
        IdleContent(this, stats, onStart)
    }
}

@Composable
fun RecordingActivePreviewContent(
    elapsedTime: Double,
    liveTranscription: String,
    state: AsrConnectivityState? = null,
) {
    RecordingPreviewScaffold(conn = state) {
        RecordingContent(elapsedTime, liveTranscription)
    }
}

/**
 * Drives PausedContent with explicit pending and failure flags so that each paused variant can be
 * shown. Its callbacks are the no-op defaults.
 */
@Composable
fun RecordingPausedPreviewContent(
    elapsedTime: Double,
    liveTranscription: String,
    slicePending: Boolean = false,
    hasFailedSlice: Boolean = false,
    state: AsrConnectivityState? = null,
) {
    RecordingPreviewScaffold(conn = state) {
        PausedContent(elapsedTime, liveTranscription, slicePending, hasFailedSlice)
    }
}

@Composable
fun RecordingProcessingPreviewContent(progress: Pair<Int, Int>, state: AsrConnectivityState? = null) {
    // Example: (0, 0) shows the generic label, while (2, 5) shows the numbered one.
    RecordingPreviewScaffold(conn = state) {
        ProcessingContent(progress)
    }
}


/** 与录音页同外壳，内容区为确认页。conn 可选传入以展示联网状态栏 */
@Composable
fun RecordingConfirmingPreviewContent(
    cleanedText: String,
    errorMessage: String? = null,
    conn: AsrConnectivityState? = null,
) {
    // cleanedText is non-null here, so passing a blank string produces the error-only layout with
    // its single close button.
    RecordingPreviewScaffold(
        conn = conn,
    ) {
        ConfirmingContent(
            cleanedText = cleanedText,
            errorMessage = errorMessage,
        )
    }
}
