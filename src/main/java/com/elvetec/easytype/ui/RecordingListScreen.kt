/*
 * Shows the history tab: a searchable, paged list of recordings, a detail screen for one
 * recording, and a bottom sheet that copies a range of the whole history as Markdown.
 * RecordingListScreen collects the state holder's flows. When a detail recording is set, it
 * renders only the detail screen and returns early. Otherwise it builds a RecordingListUiState for
 * RecordingListContent. Search, paging, sync and row actions reach the holder through lambdas, so
 * the list composables keep only view state: open menus, open dialogs and the slider range. Range
 * copy first loads every recording through the holder; the sheet then sorts them and builds the
 * Markdown of the selected slice.
 */
package com.elvetec.easytype.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import com.elvetec.easytype.ComposableSingletons
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.util.SyncManager
import com.elvetec.easytype.data.util.buildRangeMarkdownByIndex
import com.elvetec.easytype.data.util.effectiveText
import com.elvetec.easytype.data.util.rangeSummary
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.state.RecordingListStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The history tab: the list of recordings, or the detail of the one opened (from a row, or from
 * outside through app.requestedDetailId). Range copy opens a sheet over the whole history.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecordingListScreen(app: EasyTypeApp, openDrawer: () -> Unit = {}) {
    // Remembered without keys, so one holder lives for as long as this screen stays in
    // composition.
    val holder = remember { RecordingListStateHolder(app) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Starts empty until the holder's flow first emits.
    val recordings by holder.recordings.collectAsState(initial = emptyList())
    val query by holder.query.collectAsState()
    val pageLimit by holder.pageLimit.collectAsState()
    val syncStatus by holder.syncStatus.collectAsState()
    val detail by holder.detailRecording.collectAsState()
    val debugMode by app.settings.debugModeFlow.collectAsState()
    // Collects detail requests from outside the tab for as long as this holder is in composition.
    LaunchedEffect(holder) { app.requestedDetailId.collect(_RecordingListDetailCollector(holder, app)) }
    // Used by list rows. The detail screen's onCopy calls the holder directly and shows no toast.
    val copy: (String) -> Unit = { text ->
        holder.copyToClipboard(text)
        Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
    }

    // Copied into a local val so the delegated property can be smart-cast after the null check.
    val opened = detail
    if (opened != null) {
        // The row in the live list is newer than the snapshot taken on opening (after a save,
        // re-transcription or re-polish).
        val rec = recordings.firstOrNull { it.id == opened.id } ?: opened
        // Registered only while a detail is shown, so back closes the detail instead of leaving
        // the tab.
        BackHandler { holder.closeDetail() }
        RecordingDetailScreen(
            recording = rec,
            deviceId = holder.deviceId.orEmpty(),
            slicesFlow = remember(rec.id) { holder.observeSlicesFor(rec.id) },
            onBack = { holder.closeDetail() },
            onCopy = { holder.copyToClipboard(it) },
            onSaveEdited = { r, t -> app.appScope.launch { _RecordingListSaveEditedAction(holder, r, t)() } },
            onSoftDelete = { r -> scope.launch { _RecordingListSoftDeleteAction(holder, r)() } },
            onContinueRecording = { r ->
                holder.continueRecording(r)
                holder.requestRecordTab()
            },
            onRetryFailed = { holder.retryFailed(it) },
            onRegenerate = { holder.regenerate(it) },
            asrModelOptions = remember(rec.id) { holder.asrModelOptions() },
            onRetranscribe = { id, ref -> holder.retranscribe(id, ref) },
            onRetranscribeSlice = { id, i, ref -> holder.retranscribeSlice(id, i, ref) },
            polishModelOptions = remember(rec.id) { holder.polishModelOptions() },
            onRepolish = { id, ref -> holder.repolish(id, ref) },
            debugMode = debugMode,
            realtimeEnabled = app.settings.isRealtimeTranscribe,
        )
        // While a detail is open, the list and the range sheet are not composed at all.
        return
    }

    // Null means the range sheet is closed. A loaded list opens it.
    var rangeRecords by remember { mutableStateOf<List<Recording>?>(null) }
    RecordingListContent(
        state = RecordingListUiState(
            recordings = recordings,
            deviceId = holder.deviceId.orEmpty(),
            recordingsDirectoryPath = holder.recordingsDirectoryPath,
            isLoggedIn = holder.isLoggedIn,
            isSyncing = syncStatus == SyncManager.SyncStatus.SYNCING,
            hasMore = query.isBlank() && recordings.size >= pageLimit,
            query = query,
        ),
        onQueryChange = { holder.setSearchQuery(it) },
        onLoadMore = { holder.loadMore() },
        onOpenDetail = { holder.openDetail(it) },
        onRetryFailed = { holder.retryFailed(it.id) },
        onRegenerate = { holder.regenerate(it.id) },
        onCopy = { copy(it.effectiveText().orEmpty()) },
        onSoftDelete = { scope.launch { _RecordingListSoftDeleteAction(holder, it)() } },
        onSync = { holder.launchQuickSync() },
        onNewRecording = { holder.requestRecordTab() },
        onRangeCopy = { scope.launch { rangeRecords = holder.fetchAllForRange() } },
        onOpenDrawer = openDrawer,
    )
    rangeRecords?.let { records ->
        ModalBottomSheet(onDismissRequest = { rangeRecords = null }) {
            // Copying also closes the sheet by resetting rangeRecords.
            RangeCopySheetContent(records = records, onCopy = { markdown, count ->
                holder.copyToClipboard(markdown)
                Toast.makeText(context, "已复制 $count 条", Toast.LENGTH_SHORT).show()
                rangeRecords = null
            })
        }
    }
}

/**
 * The list itself: search field, rows (newest first) that load the next page near the end, and
 * the input / output viewers of a row.
 */
@Composable
fun RecordingListContent(
    state: RecordingListUiState,
    onQueryChange: (String) -> Unit = {},
    onLoadMore: () -> Unit = {},
    onOpenDetail: (Recording) -> Unit = {},
    onRetryFailed: (Recording) -> Unit = {},
    onRegenerate: (Recording) -> Unit = {},
    onCopy: (Recording) -> Unit = {},
    onSoftDelete: (Recording) -> Unit = {},
    onSync: () -> Unit = {},
    onNewRecording: () -> Unit = {},
    onRangeCopy: () -> Unit = {},
    onOpenDrawer: () -> Unit = {},
) {
    // The recording whose input or output dialog is open, or null when none is open.
    val showInputRecording = remember { mutableStateOf<Recording?>(null) }
    val showOutputRecording = remember { mutableStateOf<Recording?>(null) }
    val items = state.recordings
    val listState = rememberLazyListState()
    // True when paging is possible and one of the last three rows is visible. Example: 20 items
    // with last visible index 17 gives 17 ≥ 17, so true. Re-created whenever the items or hasMore
    // change.
    val nearEnd = remember(items, state.hasMore) {
        derivedStateOf {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            state.hasMore && last >= items.size - 3
        }
    }
    // snapshotFlow emits the current value and then each change, so onLoadMore runs when the list
    // first comes near its end, not on every scroll frame.
    LaunchedEffect(listState, nearEnd) {
        snapshotFlow { nearEnd.value }.collect { if (it) _RecordingListLoadMoreAction(onLoadMore)() }
    }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onOpenDrawer, content = ComposableSingletons.menuIcon)
            Text("历史记录", style = EasyTypeTheme.type.title, modifier = Modifier.weight(1f))
            // The sync button appears only when logged in and is disabled while a sync runs.
            if (state.isLoggedIn) {
                TextActionButton(if (state.isSyncing) "同步中…" else "同步", onSync, enabled = !state.isSyncing, compact = true)
            }
            TextActionButton("范围复制", onRangeCopy, compact = true)
        }
        OutlinedTextField(
            value = state.query,
            onValueChange = onQueryChange,
            placeholder = { Text("搜索") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space16),
        )
        // With a query, the empty state only says nothing matched. Without one, it also offers to
        // start recording.
        if (items.isEmpty()) {
            Column(
                Modifier.fillMaxWidth().weight(1f).padding(EasyTypeDimens.space16),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(if (state.query.isBlank()) "还没有记录" else "没有找到匹配的记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (state.query.isBlank()) PrimaryButton("开始记录", onNewRecording)
            }
        } else {
            LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
                // Rows are keyed through the id selector passed in, so a row's own state, such as
                // an open menu, follows its recording when the list changes.
                items(items.size, key = _RecordingListKeyOf({ it.id }, items)) { i ->
                    _RecordingListItemContent(
                        items, state, onRetryFailed, onRegenerate, onCopy, onSoftDelete, onOpenDetail,
                        showInputRecording, showOutputRecording,
                    )(this, i)
                }
            }
        }
        Text(
            state.recordingsDirectoryPath,
            style = EasyTypeTheme.type.captionSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space4),
        )
    }
    // Opened from the row menus. Dismissing clears the state and closes the dialog.
    showInputRecording.value?.let { TextViewer("输入上下文", it.contextText) { showInputRecording.value = null } }
    showOutputRecording.value?.let { TextViewer("模型输出", it.postProcessRawOutput) { showOutputRecording.value = null } }
}

@Composable
private fun TextViewer(title: String, text: String?, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextActionButton("关闭", onDismiss) },
        title = { Text(title) },
        text = {
            SelectionContainer {
                // Null, blank and the literal text "null" all show the placeholder.
                Text(
                    text.takeUnless { it.isNullOrBlank() || it == "null" } ?: "（无）",
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    style = EasyTypeTheme.type.bodySmall,
                )
            }
        },
    )
}

/**
 * A formatter is made on each call and uses the device locale and default time zone.
 */
private fun rowTime(ms: Long): String = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(ms))

/** One recording: time, duration and status, the best text, and a menu of its actions. */
@Composable
fun RecordingRow(
    rec: Recording,
    deviceId: String,
    onRetryFailed: (Recording) -> Unit,
    onRegenerate: (Recording) -> Unit,
    onCopy: (Recording) -> Unit,
    onSoftDelete: (Recording) -> Unit,
    onViewInput: (Recording) -> Unit,
    onShowOutput: (Recording) -> Unit,
    onOpenDetail: (Recording) -> Unit,
) {
    // Recordings from other devices get a label and offer no retry or regenerate.
    val isOwn = rec.deviceId == deviceId
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable { onOpenDetail(rec) }
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            // Any status other than FAILED or COMPLETED counts as processing.
            val status = when (rec.status) {
                RecordingStatus.FAILED -> " · 失败"
                RecordingStatus.COMPLETED -> ""
                else -> " · 处理中"
            }
            // The duration is rounded to whole seconds. Example: 11.6 shows as 12 秒.
            Text(
                rowTime(rec.createdAt) + (rec.duration?.let { " · ${it.roundToInt()} 秒" } ?: "") + status +
                    (if (isOwn) "" else " · 其他设备"),
                style = EasyTypeTheme.type.caption,
                color = if (rec.status == RecordingStatus.FAILED) EasyTypeTheme.colors.danger else MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.padding(top = EasyTypeDimens.space2))
            // Fallback order: the effective text, then the error unless it is the literal "null",
            // then a placeholder. At most three lines are shown.
            Text(
                rec.effectiveText() ?: rec.error?.takeIf { it != "null" } ?: "（无转写内容）",
                style = EasyTypeTheme.type.body,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Box {
            IconButton(onClick = { menuOpen = true }) { Icon(EasyTypeTheme.icons.more, contentDescription = "更多") }
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // Each item closes the menu before running its action with this row's recording.
                val item: @Composable (String, (Recording) -> Unit) -> Unit = { label, action ->
                    DropdownMenuItem(text = { Text(label) }, onClick = { menuOpen = false; action(rec) })
                }
                // Retry appears only on this device's failed recordings.
                if (isOwn && rec.status == RecordingStatus.FAILED) item("重试", onRetryFailed)
                if (isOwn) item("重新生成", onRegenerate)
                item("复制", onCopy)
                // The viewers are offered only when their text is present.
                if (!rec.contextText.isNullOrBlank()) item("查看输入", onViewInput)
                if (!rec.postProcessRawOutput.isNullOrBlank()) item("查看输出", onShowOutput)
                item("删除", onSoftDelete)
            }
        }
    }
}

/**
 * Range copy: a slider over the recordings in time order picks the first and last one; copy
 * hands the range's Markdown and its size to [onCopy].
 */
@Composable
fun RangeCopySheetContent(records: List<Recording>, onCopy: (String, Int) -> Unit) {
    val sorted = remember(records) { records.sortedWith(_RecordingListCreatedAtComparator()) }
    // Index of the last record, or 0 for an empty or single-record list.
    val last = (sorted.size - 1).coerceAtLeast(0)
    // Starts as the full range and resets whenever the sorted list changes.
    var range by remember(sorted) { mutableStateOf(0f..last.toFloat()) }
    // Slider positions are floats and are rounded to record indices.
    val from = range.start.roundToInt()
    val to = range.endInclusive.roundToInt()
    Column(Modifier.fillMaxWidth().padding(EasyTypeDimens.space16), verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8)) {
        Text("范围复制为 Markdown", style = EasyTypeTheme.type.title)
        // With no records, only a message is shown.
        if (sorted.isEmpty()) {
            Text("没有可复制的记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        // The slider appears only with two or more records. steps = last - 1 puts one stop on
        // every index. Example: 5 records give last 4 and 3 steps, so the stops are 0 to 4.
        if (last > 0) {
            RangeSlider(value = range, onValueChange = { range = it }, valueRange = 0f..last.toFloat(), steps = (last - 1).coerceAtLeast(0))
        }
        // subList excludes its end, hence to + 1.
        Text(rangeSummary(sorted.subList(from, to + 1)), style = EasyTypeTheme.type.bodySmall)
        // The count passed on is the number of records in the range. Example: from 1 to 3 gives 3.
        PrimaryButton("复制", { onCopy(buildRangeMarkdownByIndex(sorted, from, to), to - from + 1) }, Modifier.fillMaxWidth())
    }
}
