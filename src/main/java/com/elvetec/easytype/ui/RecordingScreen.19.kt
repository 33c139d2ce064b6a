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
