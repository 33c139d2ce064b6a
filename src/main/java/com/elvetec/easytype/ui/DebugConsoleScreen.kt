/*
 * Shows the app's runtime log as a filterable, auto-scrolling list, with actions to copy the shown
 * lines, clear the log and open a realtime transcription test page. DebugConsoleScreen collects
 * the log list from a DebugConsoleStateHolder and passes it, plus the holder's copy and clear
 * calls, into DebugConsoleContent. There, a single derived list, `shown`, built from the entries
 * and the selected level, drives the rows, the empty state, the enabled state of copy and clear,
 * the copied text and the scroll-to-bottom effect. Filter, wrap and per-row expansion are UI-local
 * state and never reach the holder.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.util.LogEntry
import com.elvetec.easytype.data.util.LogLevel
import com.elvetec.easytype.ui.components.EasyTypeEmptyState
import com.elvetec.easytype.ui.components.EasyTypeTopAppBar
import com.elvetec.easytype.ui.state.DebugConsoleStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.collectLatest

/**
 * Shared by every row to turn an entry's timestamp into 24-hour hours:minutes:seconds. The Locale
 * is fixed so the digits do not change with the device language.
 */
private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

/**
 * 调试控制台：查看、筛选、复制与清空运行日志。
 */
@Composable
fun DebugConsoleScreen(app: EasyTypeApp, onMenu: () -> Unit = {}) {
    // remember has no key, so one holder lives as long as this screen stays in composition, and a
    // new `app` argument does not replace it.
    val holder = remember { DebugConsoleStateHolder(app) }
    // Each new list emitted by the holder recomposes the screen.
    val entries by holder.entries.collectAsState()

    // 实时转录测试页以本地状态切换，不走路由
    var showRealtime by remember { mutableStateOf(false) }
    // Plain remember, not saveable, so the test page is dropped and the console shown again
    // whenever this state is recreated. Its onBack simply flips the flag back.
    if (showRealtime) {
        RealtimeTranscribeTestScreen(
            app = app,
            onBack = { showRealtime = false },
        )
        // Returning early means the console and its local state leave composition while the test
        // page is up. Filter, expansion and menu state are then rebuilt from their defaults on
        // return, though wrapLines is restored because it is saveable.
        return
    }

    // onCopyAll receives text already joined by the content, so the holder only has to put it on
    // the clipboard.
    DebugConsoleContent(
        entries = entries,
        onCopyAll = { holder.copyToClipboard(it) },
        onClear = { holder.clear() },
        onOpenRealtimeTest = { showRealtime = true },
        onMenu = onMenu,
    )
}

/** 日志列表与筛选的界面部分，数据与操作由调用方传入。 */
@Composable
fun DebugConsoleContent(
    entries: List<LogEntry>,
    onCopyAll: (String) -> Unit = {},
    onClear: () -> Unit = {},
    onOpenRealtimeTest: () -> Unit = {},
    onMenu: () -> Unit = {},
) {
    // Shared by the log column and the scroll-to-end effect below. The effect is keyed on this
    // object, so it starts once and is not restarted by recomposition.
    val scrollState = rememberScrollState()
    // Plain remember, so the level filter resets to all levels when this state is recreated, while
    // wrapLines below survives via rememberSaveable.
    var selectedLevel by remember { mutableStateOf<LogLevel?>(null) } // null = 全部（默认）
    var wrapLines by rememberSaveable { mutableStateOf(false) }
    // 已展开的日志行，键为 "时间戳|消息"
    val expanded = remember { mutableStateOf(emptySet<String>()) }
    // The four log colours are read once here so that colorOf can map a level to a colour wherever
    // it is called.
    val logInfo = EasyTypeTheme.colors.logInfo
    val logWarn = EasyTypeTheme.colors.logWarn
    val logError = EasyTypeTheme.colors.logError
    val logDebug = EasyTypeTheme.colors.logDebug

    // Exhaustive over the enum, so adding a LogLevel constant will not compile until it gets a
    // colour here.
    fun colorOf(level: LogLevel): Color = when (level) {
        LogLevel.INFO -> logInfo
        LogLevel.WARN -> logWarn
        LogLevel.ERROR -> logError
        LogLevel.DEBUG -> logDebug
    }

    // The filtered list is recomputed when selectedLevel or the entries change. A null level
    // passes the list through unfiltered.
    val currentEntries by rememberUpdatedState(entries)
    // rememberUpdatedState is what lets this key-less remember see a new `entries` argument.
    // Example: entries at INFO, ERROR, INFO with ERROR selected give one row. With WARN selected
    // they give none, which shows the empty state and disables copy and clear.
    val shown by remember { derivedStateOf {
        if (selectedLevel == null) currentEntries else currentEntries.filter { it.level == selectedLevel }
    } }
    // 日志条数、末条时间或可滚动范围变化时滚到底部
    LaunchedEffect(scrollState) {
        // Emits only when the row count, the last entry's timestamp or the scroll extent changes.
        // The timestamp catches a list whose size stays the same but whose last entry changes, and
        // maxValue catches layout growth such as turning on wrap. collectLatest cancels a scroll
        // still running when a newer change arrives.
        snapshotFlow {
            Triple(shown.size, shown.lastOrNull()?.timestamp, scrollState.maxValue)
        }
            .distinctUntilChanged()
            .collectLatest { DebugConsoleScrollToEnd(scrollState) }
    }
    // Open state of the overflow menu holding the realtime test entry.
    var showMenu by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxSize()) {
        // Copy and clear follow the filtered list: both are disabled when the chosen level has no
        // rows, even if other levels do. Copy joins only the shown rows' formatted text with
        // newlines, with no trailing newline. onClear carries no level, so what it removes is
        // decided by the caller.
        val canListInteract = shown.isNotEmpty()
        EasyTypeTopAppBar(title = { Text("调试控制台") }, navigationIcon = {
            if (LocalWindowWidthClass.current != WindowWidthSizeClass.Expanded) {
                IconButton(onClick = onMenu) { Icon(EasyTypeTheme.icons.menu, contentDescription = "菜单") }
            }
        }, actions = {
            FilterChip(
                selected = wrapLines, onClick = { wrapLines = !wrapLines }, label = { Text("换行") },
                shape = MaterialTheme.shapes.small,
                colors = FilterChipDefaults.filterChipColors(
                    selectedContainerColor = EasyTypeTheme.colors.accentContainer,
                    selectedLabelColor = EasyTypeTheme.colors.onAccentContainer,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true, selected = wrapLines,
                    borderColor = MaterialTheme.colorScheme.outlineVariant,
                ),
            )
            IconButton(onClick = { onCopyAll(shown.joinToString("\n") { it.formatted }) }, enabled = canListInteract) {
                Icon(EasyTypeTheme.icons.copy, contentDescription = "复制")
            }
            IconButton(onClick = { onClear() }, enabled = canListInteract) {
                Icon(EasyTypeTheme.icons.delete, contentDescription = "清空")
            }
            Box {
                // Only opens the menu; its single item closes the menu before calling
                // onOpenRealtimeTest.
                IconButton(onClick = { showMenu = true }) {
                    Icon(EasyTypeTheme.icons.more, contentDescription = "更多")
                }
                DropdownMenu(expanded = showMenu, onDismissRequest = { showMenu = false }) {
                    DropdownMenuItem(
                        text = { Text("实时转录测试") },
                        onClick = { showMenu = false; onOpenRealtimeTest() },
                        leadingIcon = { Icon(EasyTypeTheme.icons.record, contentDescription = null) },
                    )
                }
            }
        }, colors = TopAppBarDefaults.topAppBarColors(
            containerColor = MaterialTheme.colorScheme.background,
            scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
        ))

        // 筛选 chip 行：右侧渐隐提示可横向滑动（离屏合成 + BlendMode.DstIn 遮罩）
        val fadeColor = MaterialTheme.colorScheme.surface
        // The Offscreen layer makes the DstIn mask apply only to this row's own pixels rather than
        // to whatever lies behind it. DstIn keeps the row scaled by the gradient's alpha, so only
        // that alpha matters, not fadeColor's hue.
        Row(
            modifier = Modifier
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    // The chips are drawn first so the mask has something to cut into. With the
                    // gradient's default clamping, everything left of startX keeps the fully
                    // opaque first stop and stays visible.
                    drawContent()
                    // The fade band is as wide as the trailing spacer below, so at the end of the
                    // scroll the last chip sits just outside the faded area.
                    val fade = EasyTypeDimens.screenH.toPx()
                    drawRect(
                        brush = Brush.horizontalGradient(
                            0f to fadeColor,
                            1f to Color.Transparent,
                            startX = size.width - fade,
                            endX = size.width,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
                .horizontalScroll(rememberScrollState())
                .padding(vertical = EasyTypeDimens.space8),
            horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
        ) {
            // Local helper so the "all" chip and every level chip share shape, colours and border.
            // `dot` becomes the optional leading icon.
            @Composable
            fun levelChip(
                selected: Boolean,
                onClick: () -> Unit,
                text: String,
                dot: (@Composable () -> Unit)? = null,
            ) {
                FilterChip(
                    selected = selected,
                    onClick = onClick,
                    label = { Text(text) },
                    leadingIcon = dot,
                    shape = MaterialTheme.shapes.small,
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = EasyTypeTheme.colors.accentContainer,
                        selectedLabelColor = EasyTypeTheme.colors.onAccentContainer,
                        selectedLeadingIconColor = EasyTypeTheme.colors.onAccentContainer,
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true, selected = selected,
                        borderColor = MaterialTheme.colorScheme.outlineVariant,
                    ),
                )
            }

            // Edge spacers sit inside the scrolling content, so they scroll away with the chips
            // instead of clipping them.
            Spacer(Modifier.width(EasyTypeDimens.screenH))
            levelChip(
                selected = selectedLevel == null,
                onClick = { selectedLevel = null },
                text = "全部",
            )
            // After "all", one chip appears per LogLevel in declaration order, each with a dot in
            // its level colour.
            LogLevel.entries.forEach { lv ->
                levelChip(
                    selected = selectedLevel == lv,
                    onClick = { selectedLevel = lv },
                    text = lv.label,
                    dot = { Box(Modifier.size(EasyTypeDimens.statusDot).clip(CircleShape).background(colorOf(lv))) },
                )
            }
            Spacer(Modifier.width(EasyTypeDimens.screenH))
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // Lets the user select and copy text from rows. weight(1f) gives the list all the height
        // left between the chip row and the footer.
        SelectionContainer(modifier = Modifier.weight(1f)) {
            // The empty message differs depending on whether a level filter is active, and points
            // to the "all" chip when it is.
            if (shown.isEmpty()) {
                EasyTypeEmptyState(
                    icon = EasyTypeTheme.icons.debug,
                    title = if (selectedLevel == null) "暂无调试日志" else "该级别暂无日志",
                    description = if (selectedLevel == null) "开始录音后这里会记录运行细节，便于排障。"
                    else "切到「全部」可查看其它级别的日志。",
                )
            } else {
                Surface(
                    modifier = Modifier.fillMaxSize().padding(horizontal = EasyTypeDimens.screenH, vertical = EasyTypeDimens.space8),
                    shape = EasyTypeShapeTokens.card,
                    color = MaterialTheme.colorScheme.surfaceContainer,
                    tonalElevation = EasyTypeDimens.none,
                ) {
                    // A plain scrolling Column, not a lazy list, so every shown entry is composed
                    // on each pass. The scroll position is the shared scrollState driven by the
                    // effect above.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .verticalScroll(scrollState)
                            .padding(horizontal = EasyTypeDimens.space12, vertical = EasyTypeDimens.space8),
                    ) {
                        shown.forEachIndexed { index, entry ->
                            val key = "${entry.timestamp}|${entry.message}"
                            // Wrap mode forces every row open and disables tapping. Per-row
                            // choices stay in the set and take effect again when wrap is turned
                            // off.
                            val isSelected = wrapLines || expanded.value.contains(key)
                            // Tapping a row adds its key to the expanded set or removes it, as a
                            // switch would.
                            Row(
                                modifier = Modifier
                                    .minimumInteractiveComponentSize()
                                    .toggleable(
                                        value = isSelected,
                                        enabled = !wrapLines,
                                        role = Role.Switch,
                                        onValueChange = { on ->
                                            expanded.value = if (on) expanded.value + key else expanded.value - key
                                        },
                                    ).padding(vertical = EasyTypeDimens.space6),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The level bar is wider for ERROR than for other levels so errors
                                // stand out in the list.
                                Box(
                                    Modifier.padding(top = EasyTypeDimens.space2, end = EasyTypeDimens.space8)
                                        .width(if (entry.level == LogLevel.ERROR) EasyTypeDimens.space6 else EasyTypeDimens.barThin)
                                        .height(EasyTypeDimens.iconTiny)
                                        .clip(RoundedCornerShape(EasyTypeDimens.space2))
                                        .background(colorOf(entry.level)),
                                )
                                Text(
                                    timeFormat.format(entry.timestamp),
                                    modifier = Modifier.padding(end = EasyTypeDimens.space8),
                                    style = EasyTypeTheme.type.monoCaption,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // Fixed width with one clipped line, so messages start at the same
                                // x position whatever the level label's length.
                                Text(
                                    entry.level.label,
                                    modifier = Modifier.width(EasyTypeDimens.space32 + EasyTypeDimens.space12).padding(end = EasyTypeDimens.space8),
                                    style = EasyTypeTheme.type.monoCaption,
                                    color = colorOf(entry.level),
                                    softWrap = false,
                                    maxLines = 1,
                                    overflow = TextOverflow.Clip,
                                )
                                // Collapsed rows show one line ending in an ellipsis. Expanded
                                // rows wrap with no line limit.
                                Text(
                                    entry.message,
                                    modifier = Modifier.weight(1f),
                                    style = EasyTypeTheme.type.monoCaption,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    softWrap = isSelected,
                                    maxLines = if (isSelected) Int.MAX_VALUE else 1,
                                    overflow = if (isSelected) TextOverflow.Clip else TextOverflow.Ellipsis,
                                )
                            }
                            // A divider is drawn between rows only, never after the last one.
                            if (index < shown.lastIndex) {
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                            }
                        }
                    }
                }
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // A static footer shown below the list whether or not it has entries.
        Text(
            "维护操作用于排障重置。",
            style = EasyTypeTheme.type.captionSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = EasyTypeDimens.screenH, top = EasyTypeDimens.space8, end = EasyTypeDimens.screenH, bottom = EasyTypeDimens.space16),
        )
    }
}
