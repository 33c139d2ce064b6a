package com.elvetec.easytype.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.elvetec.easytype.core.realtime.RealtimeEngine
import com.elvetec.easytype.data.service.AsrConnectivityState
import java.util.Locale

/** 与录音页同外壳，内容区为确认页。conn 可选传入以展示联网状态栏 */
@Composable
fun RecordingConfirmingPreviewContent(
    cleanedText: String,
    errorMessage: String? = null,
    conn: AsrConnectivityState? = null,
) {
    RecordingPreviewScaffold(
        conn = conn,
    ) {
        ConfirmingContent(
            cleanedText = cleanedText,
            errorMessage = errorMessage,
        )
    }
}

/**
 * Divides by 2^20, so 3,145,728 bytes shows as "3.00 MB". Locale.US keeps the decimal point a dot
 * whatever the device locale is.
 */
private fun rtFmtMB(bytes: Int): String = "%.2f MB".format(Locale.US, bytes / 1_048_576.0)

/**
 * Byte offsets become seconds by dividing by bytes per second. For example, 32000 to 64000 at
 * 32000 bps gives "1.000–2.000s". The division is in doubles, so a bps of zero prints Infinity or
 * NaN instead of throwing.
 */
private fun rtRangeStr(startByte: Int, endByte: Int, bps: Int): String =
    "${"%.3f".format(Locale.US, startByte / bps.toDouble())}–${"%.3f".format(Locale.US, endByte / bps.toDouble())}s"

@Composable
private fun RealtimeLiveArea(
    engine: RealtimeEngine,
    paused: Boolean,
    modifier: Modifier = Modifier,
) {
    val flicker = rememberInfiniteTransition(label = "rtFlicker")
    // Alpha runs 0.45 to 1 over 700 ms, then back again, for as long as this area stays composed.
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
    // The upper bound never falls below segStart, even when liveByte lags behind it.
    val max = maxOf(engine.liveByte, engine.segStart)
    val statusNote = engine.statusNote
    val scroll = rememberScrollState()

    // Keep the view pinned to the bottom whenever new text or audio arrives
    LaunchedEffect(segments.size, whitePoolText.size, partial, engine.liveByte) {
        scroll.scrollTo(scroll.maxValue)
    }

    Box(modifier = modifier.verticalScroll(scroll)) {
        SelectionContainer {
            RealtimeLiveAreaSelectionContent(
                engine = engine,
                segments = segments,
                flickerAlpha = flickerAlpha,
                bps = bps,
                whitePoolText = whitePoolText,
                partial = partial,
                statusNote = statusNote,
                max = max,
                paused = paused,
            )
        }
    }
}
