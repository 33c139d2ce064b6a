/*
 * Renders a latency breakdown: a section header over a grouped list with one caption line per
 * stage, showing the stage label and its formatted duration. A separate row composable shows a
 * title and value with no icon or chevron. Two private extensions on RawTextLatencyStage supply
 * each stage's rank and display label.
 */
package com.elvetec.easytype.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import com.elvetec.easytype.data.util.RawTextLatencyStage
import com.elvetec.easytype.ui.components.GroupedItem
import com.elvetec.easytype.ui.components.GroupedList
import com.elvetec.easytype.ui.components.SettingsRow
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import java.util.Locale

/**
 * Stages are drawn in the order the caller passes them; this function does not sort. An empty list
 * still shows the header, with an empty group below it.
 */
@Composable
private fun RawTextLatencySection(
    stages: List<RawTextLatencyStage>,
) {
    Column {
        SectionHeader(title = "\u8f6c\u6362\u8017\u65f6")
        GroupedList(paddingStart = EasyTypeDimens.screenH) {
            stages.forEachIndexed { index, stage ->
                GroupedItem(position = resolvePosition(index, stages.size)) {
                    RawTextLatencyStageText(stage = stage)
                }
            }
        }
    }
}

@Composable
private fun RawTextLatencyStageText(
    stage: RawTextLatencyStage,
) {
    // Only a null duration uses the fixed fallback label; a duration of 0 still goes through
    // formatLatency.
    val durationText = stage.durationMs
        ?.let { formatLatency(it) }
        ?: "\u672a\u91c7\u96c6"
    // The label and the duration are separated by two spaces, and the text is clipped to one line.
    Text(
        text = "${stage.displayName()}  $durationText",
        style = EasyTypeTheme.type.caption,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
    )
}

@Composable
private fun RawTextLatencyTargetRow(
    title: String,
    value: String,
) {
    // Passing a null icon and hiding the chevron makes this a display-only row.
    SettingsRow(
        icon = null,
        title = title,
        value = value,
        showChevron = false,
    )
}

/**
 * Ranks run from ASR at 0 to TARGET_POST_POLISH at 6, so sorting by this value puts the three
 * TARGET_ stages after the four others. Because the `when` has no `else`, adding a new enum
 * constant will not compile until it is given a rank here.
 */
private fun RawTextLatencyStage.sortOrder(): Int {
    return when (this) {
        RawTextLatencyStage.ASR -> 0
        RawTextLatencyStage.POST_RULE -> 1
        RawTextLatencyStage.POST_TRANSLATION -> 2
        RawTextLatencyStage.POST_POLISH -> 3
        RawTextLatencyStage.TARGET_ASR -> 4
        RawTextLatencyStage.TARGET_POST_RULE -> 5
        RawTextLatencyStage.TARGET_POST_POLISH -> 6
    }
}

/**
 * Like sortOrder, this has no `else` branch, so every stage needs its own label.
 */
private fun RawTextLatencyStage.displayName(): String {
    return when (this) {
        RawTextLatencyStage.ASR -> "\u8bed\u97f3\u8bc6\u522b"
        RawTextLatencyStage.POST_RULE -> "\u8bcd\u8bed\u66ff\u6362"
        RawTextLatencyStage.POST_TRANSLATION -> "\u7ffb\u8bd1"
        RawTextLatencyStage.POST_POLISH -> "\u6da6\u8272"
        RawTextLatencyStage.TARGET_ASR -> "\u8bba\u6587\u8bed\u97f3\u8bc6\u522b"
        RawTextLatencyStage.TARGET_POST_RULE -> "\u8bba\u6587\u8bcd\u8bed\u66ff\u6362"
        RawTextLatencyStage.TARGET_POST_POLISH -> "\u8bba\u6587\u6da6\u8272"
    }
}
