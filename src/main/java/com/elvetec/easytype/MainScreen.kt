package com.elvetec.easytype

import android.app.Activity
import android.view.WindowManager
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.style.TextOverflow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.core.SessionState
import com.elvetec.easytype.data.util.effectiveText
import com.elvetec.easytype.ui.RecordingListScreen
import com.elvetec.easytype.ui.RecordingScreen
import com.elvetec.easytype.ui.state.RecordingListStateHolder
import com.elvetec.easytype.ui.ChatScreen
import com.elvetec.easytype.ui.DebugConsoleScreen
import com.elvetec.easytype.ui.GlossaryScreen
import com.elvetec.easytype.ui.LocalWindowWidthClass
import com.elvetec.easytype.ui.PermissionGuideScreen
import com.elvetec.easytype.ui.SettingsScreen
import com.elvetec.easytype.ui.UpdateDialogHost
import com.elvetec.easytype.ui.currentWindowWidthClass
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import kotlinx.coroutines.launch

/**
 * The app shell: a navigation drawer over the tabs of [Tab]. DEBUG shows only in debug mode and
 * CHAT only with chat memory on; the chosen tab is kept in settings.lastSelectedTab, and other parts
 * of the app switch tabs through app.requestedTab. RECORD and GLOSSARY get the shell's top bar; the
 * other tabs draw their own. When a permission is missing at start, the permission guide stands in
 * front of the shell until all three are granted.
 */
@Composable
fun MainScreen(app: EasyTypeApp) {
    val debugMode by app.settings.debugModeFlow.collectAsState()
    val chatOn by app.settings.chatMemoryEnabledFlow.collectAsState()
    val visibleTabs = Tab.entries.filter { (it != Tab.DEBUG || debugMode) && (it != Tab.CHAT || chatOn) }
    var selected by rememberSaveable {
        mutableStateOf(Tab.entries.firstOrNull { it.name == app.settings.lastSelectedTab } ?: Tab.RECORD)
    }
    val tab = if (selected in visibleTabs) selected else Tab.RECORD
    LaunchedEffect(tab) { app.settings.lastSelectedTab = tab.name }

    val requestedTab by app.requestedTab.collectAsState()
    LaunchedEffect(requestedTab) {
        requestedTab?.let { name ->
            Tab.entries.firstOrNull { it.name == name }?.let { selected = it }
            app.requestedTab.value = null
        }
    }

    // Foreground / record-tab flags for the floating bubble; both drop to false on leaving.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, tab) {
        fun update(state: Lifecycle.State) {
            val foreground = state.isAtLeast(Lifecycle.State.RESUMED)
            app.isAppForeground.value = foreground
            app.isRecordingTabActive.value = foreground && tab == Tab.RECORD
        }
        val observer = LifecycleEventObserver { owner, _ -> update(owner.lifecycle.currentState) }
        lifecycleOwner.lifecycle.addObserver(observer)
        update(lifecycleOwner.lifecycle.currentState)
        LifecycleObserverDisposable(lifecycleOwner, observer, app)
    }

    KeepScreenOn(isRecordingInProgress(app))

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    val openDrawer: () -> Unit = { scope.launch { drawerState.open() } }
    val selectTab: (Tab) -> Unit = { t ->
        selected = t
        scope.launch { closeDrawer(drawerState) }
    }
    val recents = mainRecents(app)
    var guideDone by rememberSaveable {
        mutableStateOf(app.permissionManager.run { checkAll(); microphoneGranted.value && overlayGranted.value && accessibilityGranted.value })
    }

    if (!guideDone) Surface(Modifier.fillMaxSize()) {
        Box(Modifier.safeDrawingPadding()) { PermissionGuideScreen(app, onAllGranted = { guideDone = true }) }
    } else CompositionLocalProvider(LocalWindowWidthClass provides currentWindowWidthClass()) {
        ModalNavigationDrawer(
            drawerState = drawerState,
            // Chat has its own drawer; its gestures would fight this one.
            gesturesEnabled = tab != Tab.CHAT,
            drawerContent = {
                ModalDrawerSheet(
                    modifier = Modifier.fillMaxWidth(0.86f),
                    drawerContainerColor = MaterialTheme.colorScheme.surfaceContainerLow,
                ) {
                    MainNavDrawerContent(
                        currentTab = tab,
                        showAppTitle = true,
                        localLlmOn = debugMode,
                        remoteEmail = app.settings.remoteEmail,
                        isCloudMode = app.settings.currentUserId != "local",
                        onSelectTab = selectTab,
                        onOpenCloudSettings = { selectTab(Tab.SETTINGS) },
                        onOpenRecord = { selectTab(Tab.RECORD) },
                        sessionsTitle = "最近记录",
                        recentSessions = recents.items,
                        currentSessionId = app.currentDetailId.collectAsState().value,
                        onSelectSession = { id ->
                            app.requestedDetailId.value = id
                            selectTab(Tab.HISTORY)
                        },
                        onDeleteSession = recents.onDelete,
                        onLoadMore = recents.onLoadMore,
                        chatOn = chatOn,
                    )
                }
            },
        ) {
            val showTopBar = tab == Tab.RECORD || tab == Tab.GLOSSARY
            Scaffold(
                topBar = {
                    if (showTopBar) {
                        TopAppBar(
                            title = { Text(tab.label, style = EasyTypeTheme.type.recordingStatus) },
                            navigationIcon = { IconButton(onClick = openDrawer, content = ComposableSingletons.menuIcon) },
                            colors = TopAppBarDefaults.topAppBarColors(
                                containerColor = MaterialTheme.colorScheme.background,
                                scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                            ),
                        )
                    }
                },
                // Tabs without the shell bar handle the insets themselves.
                contentWindowInsets = if (showTopBar) TopAppBarDefaults.windowInsets else androidx.compose.foundation.layout.WindowInsets(0),
            ) { padding ->
                Box(Modifier.fillMaxSize().padding(if (showTopBar) padding else PaddingValues())) {
                    TabContent(app, tab, openDrawer)
                }
            }
        }
    }
    UpdateDialogHost(app)
}

/** Routes a tab to its screen. */
@Composable
private fun TabContent(app: EasyTypeApp, tab: Tab, openDrawer: () -> Unit) {
    when (tab) {
        Tab.RECORD -> RecordingScreen(app)
        Tab.HISTORY -> RecordingListScreen(app, openDrawer)
        Tab.CHAT -> ChatScreen(app)
        Tab.GLOSSARY -> GlossaryScreen(app)
        Tab.SETTINGS -> SettingsScreen(app, onMenu = openDrawer)
        Tab.DEBUG -> DebugConsoleScreen(app, onMenu = openDrawer)
    }
}

/** Recent items the drawer lists, with paging and delete. */
internal class MainRecents(
    val items: List<Pair<String, String>>,
    val onLoadMore: () -> Unit,
    val onDelete: ((String) -> Unit)?,
)

@Composable
private fun mainRecents(app: EasyTypeApp): MainRecents {
    val holder = remember { RecordingListStateHolder(app) }
    val scope = rememberCoroutineScope()
    val recordings by holder.recordings.collectAsState(initial = emptyList())
    return MainRecents(
        items = recordings.map { it.id to (it.effectiveText() ?: "（无转写内容）").lineSequence().first().take(40) },
        onLoadMore = { holder.loadMore() },
        onDelete = { id -> recordings.firstOrNull { it.id == id }?.let { scope.launch { holder.softDelete(it) } } },
    )
}

@Composable
private fun isRecordingInProgress(app: EasyTypeApp): Boolean {
    val state by app.sessionManager.state.collectAsState()
    return state == SessionState.RECORDING || state == SessionState.PAUSED
}

/** Keeps the screen on while [on]; the flag is cleared when [on] turns false or the shell leaves. */
@Composable
private fun KeepScreenOn(on: Boolean) {
    val activity = LocalContext.current as? Activity
    DisposableEffect(on, activity) {
        if (on) activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        ScreenFlagDisposable(activity)
    }
}

/**
 * The drawer: app title, "新建记录", the tabs, the account line and a list of recent items (chat
 * sessions in the chat tab, recordings elsewhere). Tap opens a recent item; long press deletes it
 * when [onDeleteSession] is given.
 */
@Composable
fun MainNavDrawerContent(
    currentTab: Tab,
    showAppTitle: Boolean,
    localLlmOn: Boolean,
    remoteEmail: String?,
    isCloudMode: Boolean,
    onSelectTab: (Tab) -> Unit,
    onOpenCloudSettings: () -> Unit,
    onOpenRecord: () -> Unit,
    sessionsTitle: String,
    recentSessions: List<Pair<String, String>>,
    currentSessionId: String?,
    onSelectSession: (String) -> Unit,
    onDeleteSession: ((String) -> Unit)?,
    onLoadMore: () -> Unit = {},
    chatOn: Boolean = true,
) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        if (showAppTitle) {
            Text(
                "EasyType",
                style = EasyTypeTheme.type.brand,
                modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space12),
            )
        }
        OutlinedButton(
            onClick = onOpenRecord,
            modifier = Modifier.padding(horizontal = EasyTypeDimens.space16).fillMaxWidth(),
            content = ComposableSingletons.newRecordButtonContent,
        )
        Spacer(Modifier.height(EasyTypeDimens.space8))
        val tabs = Tab.entries.filter {
            it != Tab.SETTINGS && (it != Tab.DEBUG || localLlmOn) && (it != Tab.CHAT || chatOn)
        }
        tabs.forEach { t -> DrawerTabItem(t, t == currentTab, onSelectTab) }
        Box(Modifier.padding(start = EasyTypeDimens.space16, top = EasyTypeDimens.space8)) {
            ComposableSingletons.settingsLabel()
        }
        DrawerTabItem(Tab.SETTINGS, currentTab == Tab.SETTINGS, onSelectTab)
        NavigationDrawerItem(
            label = {
                Text(
                    if (isCloudMode) remoteEmail ?: "云端账号" else "本地模式 · 登录云端同步",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            icon = { Icon(EasyTypeTheme.icons.cloudSync, contentDescription = null) },
            selected = false,
            onClick = onOpenCloudSettings,
            modifier = Modifier.padding(horizontal = EasyTypeDimens.space8),
        )
        HorizontalDivider(Modifier.padding(vertical = EasyTypeDimens.space8))
        Text(
            sessionsTitle,
            style = EasyTypeTheme.type.caption,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space4),
        )
        val listState = rememberLazyListState()
        val shouldLoadMore = remember(recentSessions) {
            derivedStateOf {
                val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                recentSessions.isNotEmpty() && last >= recentSessions.size - 3
            }
        }
        LaunchedEffect(listState, shouldLoadMore) {
            snapshotFlow { shouldLoadMore.value }.collect { loadMoreIfNeeded(onLoadMore, shouldLoadMore) }
        }
        LazyColumn(state = listState, modifier = Modifier.weight(1f)) {
            items(recentSessions.size, key = { recentSessions[it].first }) { index ->
                RecentItem(index, recentSessions, currentSessionId, onDeleteSession, onSelectSession)
            }
        }
    }
}

@Composable
private fun DrawerTabItem(tab: Tab, selected: Boolean, onSelectTab: (Tab) -> Unit) {
    NavigationDrawerItem(
        label = { Text(tab.label) },
        icon = { Icon(tabIcon(tab), contentDescription = null) },
        selected = selected,
        onClick = { onSelectTab(tab) },
        modifier = Modifier.padding(horizontal = EasyTypeDimens.space8),
    )
}

@Composable
private fun tabIcon(tab: Tab) = when (tab) {
    Tab.RECORD -> EasyTypeTheme.icons.record
    Tab.HISTORY -> EasyTypeTheme.icons.history
    Tab.CHAT -> EasyTypeTheme.icons.chat
    Tab.GLOSSARY -> EasyTypeTheme.icons.glossary
    Tab.SETTINGS -> EasyTypeTheme.icons.settings
    Tab.DEBUG -> EasyTypeTheme.icons.debug
}
