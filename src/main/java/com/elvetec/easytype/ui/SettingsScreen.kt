/*
 * Builds the settings tab in Compose. SettingsScreen owns the state holders, the on-device ASR
 * recorder and the account and job flags, folds them into one SettingsUiState and one
 * SettingsCallbacks, and hands both to the stateless SettingsContent. Navigation is a single
 * saveable page string: null for the category list, a category id, or a "provider:" or "edge:"
 * prefixed id for a sub-page, with parentPage choosing where back leads. Most preference writes go
 * through edit, which bumps a revision counter so the state object is rebuilt from the plain
 * getters. Values backed by flows are written directly. The private row helpers at the end give
 * every page the same switch, choice, text, slider and permission rows.
 */
package com.elvetec.easytype.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import com.elvetec.easytype.BuildConfig
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.model.GemmaModels
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.ModelDef
import com.elvetec.easytype.data.model.ProviderDef
import com.elvetec.easytype.data.service.APITester
import com.elvetec.easytype.data.service.EdgeAsrAudio
import com.elvetec.easytype.data.service.EdgeAsrManager
import com.elvetec.easytype.data.service.GemmaManager
import com.elvetec.easytype.data.util.SyncManager
import com.elvetec.easytype.ui.SettingsScreenSingletons as S
import com.elvetec.easytype.ui.components.EasyTypeSwitch
import com.elvetec.easytype.ui.components.EasyTypeTopAppBar
import com.elvetec.easytype.ui.components.EdgeAsrModelDetail
import com.elvetec.easytype.ui.components.EdgeAsrSection
import com.elvetec.easytype.ui.components.ModelServiceProviderDetail
import com.elvetec.easytype.ui.components.SettingsDivider
import com.elvetec.easytype.ui.components.SettingsFlatField
import com.elvetec.easytype.ui.components.SettingsGroupContainer
import com.elvetec.easytype.ui.components.SettingsRow
import com.elvetec.easytype.ui.components.SettingsSectionHeader
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.components.UseBlockModelSelector
import com.elvetec.easytype.ui.state.AccountsStateHolder
import com.elvetec.easytype.ui.state.SettingsStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import com.elvetec.easytype.ui.theme.styles.StyleRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt

/**
 * The settings tab: the category list and its pages, built from [SettingsStateHolder] and
 * [AccountsStateHolder]. Most AppSettings values are plain preferences, so every change bumps a
 * revision and the state is read again. [onMenu] opens the main drawer.
 */
@Composable
fun SettingsScreen(app: EasyTypeApp, onMenu: () -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    // remember keeps one holder, account holder and tester for as long as the screen stays in
    // composition; they are created again if the screen leaves and comes back.
    val holder = remember { SettingsStateHolder(app) }
    val accountHolder = remember { AccountsStateHolder(app) }
    val tester = remember { APITester() }
    val edge = app.edgeAsrManager
    // One recorder is shared by three paths: onEdgeToggleRecord starts it, the recording test
    // receives it, and the DisposableEffect below stops it when a recording is left running.
    val recorder = remember { EdgeAsrAudio.PcmRecorder() }
    val settings = holder.settings
    // Held with rememberSaveable, so the open page survives activity recreation. The flags and
    // counts below use plain remember and reset in that case.
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    // The counter carries no meaning of its own. Its only job is to be read by the state block
    // below, so that bumping it forces a rebuild.
    var revision by remember { mutableIntStateOf(0) }
    // Runs the change first and bumps revision after it, so the recomposition triggered by
    // revision reads the value already written. For example, onSliceDurationChange(30) writes 30,
    // revision goes from 4 to 5, and state is rebuilt with sliceDuration = 30.
    val edit: (() -> Unit) -> Unit = { it(); revision++ }

    val overlayEnabled by holder.overlayEnabled.collectAsState()
    val bootStart by holder.bootStartEnabled.collectAsState()
    // Debug mode, chat memory and the 7-day range are read from flows. Their callbacks therefore
    // write the setting without edit, and the collected value drives the recomposition.
    val debugMode by settings.debugModeFlow.collectAsState()
    val chatMemory by settings.chatMemoryEnabledFlow.collectAsState()
    val last7Days by settings.statsLast7DaysFlow.collectAsState()
    // These flows need a start value. false shows each permission as not granted until the first
    // emission arrives.
    val micGranted by holder.microphoneGranted.collectAsState(false)
    val overlayGranted by holder.overlayGranted.collectAsState(false)
    val accessibilityGranted by holder.accessibilityGranted.collectAsState(false)
    val testResults by tester.results.collectAsState()
    val testRunning by tester.isRunning.collectAsState()
    val edgeStatuses by edge.statuses.collectAsState()
    val edgeTesting by edge.testing.collectAsState()
    val edgeConfigs by edge.configs.collectAsState()
    val gemmaStatuses by app.gemmaManager.statuses.collectAsState()
    // Kept as MutableState objects rather than delegated vars, because the test helpers receive
    // the state itself and write to it. The two maps are keyed by on-device model spec id.
    val edgeRecordingId = remember { mutableStateOf<String?>(null) }
    val edgeTestResults = remember { mutableStateOf(mapOf<String, EdgeAsrManager.TestResult>()) }
    val edgeTestErrors = remember { mutableStateOf(mapOf<String, String>()) }
    // Leaving the model's page or the settings tab ends a recording test that was not stopped.
    DisposableEffect(page) { onDispose { if (edgeRecordingId.value != null) { edgeRecordingId.value = null; recorder.stop() } } }

    // ── Account ──
    val currentUserId = remember { mutableStateOf<String?>(settings.currentUserId) }
    // Seeded from settings only when first remembered. From then on the screen reads these states,
    // which are passed as objects to the sign-in and sign-out helpers.
    val remoteEmail = remember { mutableStateOf(settings.remoteEmail) }
    val remoteProvider = remember { mutableStateOf(settings.remoteProvider) }
    val showLoginOptions = remember { mutableStateOf(false) }
    val isLoading = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // Each job flag is set to true in its callback before the job is launched, so its row switches
    // to the busy text at once. The job function receives the same state object.
    val isExporting = remember { mutableStateOf(false) }
    val isImporting = remember { mutableStateOf(false) }
    val isBackingUp = remember { mutableStateOf(false) }
    val isRestoring = remember { mutableStateOf(false) }
    val isDeduping = remember { mutableStateOf(false) }
    val isMirroring = remember { mutableStateOf(false) }
    // Local to this screen. These two flags only decide whether the dedupe and mirror confirmation
    // dialogs are shown.
    var showDedupConfirm by remember { mutableStateOf(false) }
    var showMirrorConfirm by remember { mutableStateOf(false) }
    val recordingCount = remember { mutableIntStateOf(0) }
    val glossaryCount = remember { mutableIntStateOf(0) }
    val totalDuration = remember { mutableDoubleStateOf(0.0) }
    val totalWordCount = remember { mutableIntStateOf(0) }
    val syncStatus by accountHolder.syncStatus.collectAsState()
    val lastSyncTime by accountHolder.lastSyncTime.collectAsState()
    val syncError by accountHolder.syncError.collectAsState()
    // With no signed-in user id, "local" is used as the account key for the stats load and for
    // every data job below.
    val uid = currentUserId.value ?: "local"

    // Stats follow the account, the range and the end of each job that changes the data (a sync too).
    LaunchedEffect(uid, last7Days, isImporting.value, isRestoring.value, isDeduping.value, lastSyncTime) {
        // Loads on the IO dispatcher; the assignments after withContext run back on the effect's
        // own context. The job flags are keys, so the effect runs when a job starts and again when
        // it ends. A key change while loading cancels the running load and starts a new one.
        val stats = withContext(Dispatchers.IO) { accountHolder.loadStats(uid, last7Days) }
        recordingCount.intValue = stats.recordingCount
        glossaryCount.intValue = stats.glossaryCount
        totalDuration.doubleValue = stats.totalDuration
        totalWordCount.intValue = stats.totalWordCount
    }

    // GetContent hands back null when the picker is cancelled. In that case nothing happens and
    // isRestoring stays false.
    val restorePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Set before the coroutine starts, so the restore row turns busy and unclickable while
            // the ZIP is merged into the current account.
            isRestoring.value = true
            scope.launch(Dispatchers.IO) { importBackup(accountHolder, context, uri, uid, isRestoring) }
        }
    }

    // Reading revision inside let makes this composition depend on it. After edit bumps it, the
    // whole SettingsUiState is rebuilt from the settings getters, which Compose cannot observe on
    // their own.
    val state = revision.let {
        SettingsUiState(
            styleId = settings.styleId, statsLast7Days = last7Days,
            asrProvider = settings.asrProvider, openaiApiKey = settings.openaiApiKey,
            openaiAsrModel = settings.openaiAsrModel, dashscopeApiKey = settings.dashscopeApiKey,
            dashscopeAsrModel = settings.dashscopeAsrModel, mistralApiKey = settings.mistralApiKey,
            mistralAsrModel = settings.mistralAsrModel, polishProvider = settings.polishProvider,
            polishOpenaiApiKey = settings.polishOpenaiApiKey, openaiPolishModel = settings.openaiPolishModel,
            deepseekApiKey = settings.deepseekApiKey, deepseekPolishModel = settings.deepseekPolishModel,
            zhipuApiKey = settings.zhipuApiKey, zhipuPolishModel = settings.zhipuPolishModel,
            customPolishEndpoint = settings.customPolishEndpoint, customPolishApiKey = settings.customPolishApiKey,
            customPolishModel = settings.customPolishModel, sliceDuration = settings.sliceDuration,
            contextEnabled = settings.contextEnhancementEnabled, postPrompt = settings.postProcessPrompt,
            enhancedPostProcess = settings.enhancedPostProcessEnabled, cleanUpEnabled = settings.cleanUpEnabled,
            debugMode = debugMode, dismissKeyboardOnRecord = settings.dismissKeyboardOnRecord,
            recentTextInjection = settings.recentTextInjectionEnabled, realtimeTranscribe = settings.isRealtimeTranscribe,
            alwaysCopyToClipboard = settings.alwaysCopyToClipboard, showConfirmOnPanel = settings.showConfirmOnPanel,
            confirmAutoDismissSeconds = settings.confirmAutoDismissSeconds, chatMemoryEnabled = chatMemory,
            chatSystemPrompt = settings.chatSystemPrompt, ocrEnabled = settings.ocrEnabled,
            ocrModel = settings.ocrModel, ocrPrompt = settings.ocrPrompt, injectOcrIntoAsr = settings.injectOcrIntoAsr,
            asrSystemPrompt = settings.asrSystemPrompt, overlayEnabled = overlayEnabled, bootStartEnabled = bootStart,
            micGranted = micGranted, overlayGranted = overlayGranted, accessibilityGranted = accessibilityGranted,
            testResults = testResults, isTestRunning = testRunning,
            edgeStatuses = edgeStatuses, edgeTestingId = edgeTesting, edgeRecordingId = edgeRecordingId.value,
            edgeTestResults = edgeTestResults.value, edgeTestErrors = edgeTestErrors.value, edgeConfigs = edgeConfigs,
            gemmaStatuses = gemmaStatuses,
            providers = settings.providers, asrModelRef = settings.asrModelRef,
            ocrModelRef = settings.ocrModelRef, polishModelRef = settings.polishModelRef,
            account = AccountsUiState(
                currentUserId = uid, remoteEmail = remoteEmail.value, remoteProvider = remoteProvider.value,
                showLoginOptions = showLoginOptions.value, isLoading = isLoading.value,
                errorMessage = errorMessage.value, syncStatus = syncStatus, lastSyncTime = lastSyncTime,
                syncError = syncError, recordingCount = recordingCount.intValue,
                glossaryCount = glossaryCount.intValue, totalDuration = totalDuration.doubleValue,
                totalWordCount = totalWordCount.intValue, isExporting = isExporting.value,
                isImporting = isImporting.value, isBackingUp = isBackingUp.value, isRestoring = isRestoring.value,
                isDeduping = isDeduping.value, isMirroring = isMirroring.value,
                showDedupConfirm = showDedupConfirm, showMirrorConfirm = showMirrorConfirm,
                autoSyncEnabled = settings.autoSyncEnabled,
            ),
        )
    }

    // Replaces every provider whose id equals pid and keeps the rest. An unknown pid leaves the
    // list unchanged, though the revision is still bumped.
    fun updateProvider(pid: String, change: (ProviderDef) -> ProviderDef) = edit {
        settings.providers = settings.providers.map { if (it.id == pid) change(it) else it }
    }

    // A built-in provider has one key: its key setting and its provider list entry change together.
    fun setProviderKey(pid: String, key: String) = updateProvider(pid) { p ->
        when (pid) {
            "openai" -> settings.openaiApiKey = key
            "dashscope" -> settings.dashscopeApiKey = key
            "deepseek" -> settings.deepseekApiKey = key
            "zhipu" -> settings.zhipuApiKey = key
            "mistral" -> settings.mistralApiKey = key
        }
        // Runs for every pid. A custom provider such as "custom-…" matches no branch above, so
        // only its list entry gets the new key.
        p.copy(apiKey = key)
    }

    // Each SettingsContent action is bound here to a settings write, a holder or manager call, or
    // a coroutine job on this screen's scope.
    val callbacks = SettingsCallbacks(
        onSelectStyle = { id -> edit { settings.styleId = id; app.styleId.value = id } },
        onStatsLast7DaysChange = { settings.statsLast7Days = it },
        onProviderKeyChange = { pid, key -> setProviderKey(pid, key) },
        onProviderBaseUrlChange = { pid, url -> updateProvider(pid) { it.copy(baseUrl = url) } },
        onAddProvider = {
            edit {
                // Counts only non-built-in providers. With two custom providers already present,
                // the new one is named "自定义供应商 3".
                val n = settings.providers.count { !it.builtin } + 1
                // The id is the current clock in milliseconds behind "custom-", so two providers
                // added in different milliseconds get different ids.
                settings.providers += ProviderDef("custom-${System.currentTimeMillis()}", "自定义供应商 $n", "", models = emptyList())
            }
        },
        onDeleteProvider = { pid -> edit { settings.providers = settings.providers.filterNot { it.id == pid } }; page = SettingsCategory.MODELS.id },
        onAddModel = { pid, mid -> updateProvider(pid) { it.copy(models = it.models + ModelDef(mid, capabilities = emptySet())) } },
        onToggleCapability = { pid, mid, cap ->
            updateProvider(pid) { p ->
                p.copy(models = p.models.map { m ->
                    if (m.id != mid) m else m.copy(capabilities = if (cap in m.capabilities) m.capabilities - cap else m.capabilities + cap)
                })
            }
        },
        onBindModel = { cap, ref ->
            edit {
                // Each of the three capabilities stores its binding in its own setting. The when
                // is a statement here, so any other enum value would change nothing.
                when (cap) {
                    ModelCapability.ASR -> settings.asrModelRef = ref
                    ModelCapability.OCR -> settings.ocrModelRef = ref
                    ModelCapability.POLISH -> settings.polishModelRef = ref
                }
            }
        },
        onTestProvider = { pid -> tester.runAll(settings, context, pid) },
        onEdgeDownload = { edge.download(it) },
        onEdgeCancelDownload = { edge.cancelDownload(it) },
        onEdgeDelete = { edge.delete(it) },
        onEdgeTestSample = { spec -> scope.launch { runEdgeAsrSampleTest(context, edge, spec, edgeTestResults, edgeTestErrors) } },
        onEdgeToggleRecord = { spec ->
            if (edgeRecordingId.value == spec.id) {
                // Cleared before the test starts. This ends the recording state in the UI at once,
                // and leaving the page during the test no longer makes the DisposableEffect stop
                // the recorder a second time.
                edgeRecordingId.value = null
                scope.launch { runEdgeAsrRecordingTest(recorder, edge, spec, edgeTestResults, edgeTestErrors) }
            } else {
                // The recorder is started before the id is set, so the page shows the recording
                // state only after start has been called.
                recorder.start()
                edgeRecordingId.value = spec.id
            }
        },
        onEdgeConfigChange = { spec, cfg -> edge.setConfig(spec, cfg) },
        onAsrProviderChange = { v -> edit { settings.asrProvider = v } },
        onOpenaiApiKeyChange = { v -> setProviderKey("openai", v) },
        onOpenaiAsrModelChange = { v -> edit { settings.openaiAsrModel = v } },
        onDashscopeApiKeyChange = { v -> setProviderKey("dashscope", v) },
        onDashscopeAsrModelChange = { v -> edit { settings.dashscopeAsrModel = v } },
        onMistralApiKeyChange = { v -> setProviderKey("mistral", v) },
        onMistralAsrModelChange = { v -> edit { settings.mistralAsrModel = v } },
        onPolishProviderChange = { v -> edit { settings.polishProvider = v } },
        onPolishOpenaiApiKeyChange = { v -> edit { settings.polishOpenaiApiKey = v } },
        onOpenaiPolishModelChange = { v -> edit { settings.openaiPolishModel = v } },
        onDeepseekApiKeyChange = { v -> setProviderKey("deepseek", v) },
        onDeepseekPolishModelChange = { v -> edit { settings.deepseekPolishModel = v } },
        onZhipuApiKeyChange = { v -> setProviderKey("zhipu", v) },
        onZhipuPolishModelChange = { v -> edit { settings.zhipuPolishModel = v } },
        onCustomPolishEndpointChange = { v -> edit { settings.customPolishEndpoint = v } },
        onCustomPolishApiKeyChange = { v -> edit { settings.customPolishApiKey = v } },
        onCustomPolishModelChange = { v -> edit { settings.customPolishModel = v } },
        onSliceDurationChange = { v -> edit { settings.sliceDuration = v } },
        onContextEnabledChange = { v -> edit { settings.contextEnhancementEnabled = v } },
        onPostPromptChange = { v -> edit { settings.postProcessPrompt = v } },
        onEnhancedPostProcessChange = { v -> edit { settings.enhancedPostProcessEnabled = v } },
        onCleanUpEnabledChange = { v -> edit { settings.cleanUpEnabled = v } },
        onDebugModeChange = { settings.debugMode = it },
        onDismissKeyboardOnRecordChange = { v -> edit { settings.dismissKeyboardOnRecord = v } },
        onRecentTextInjectionChange = { v -> edit { settings.recentTextInjectionEnabled = v } },
        onRealtimeTranscribeChange = { v -> edit { settings.isRealtimeTranscribe = v } },
        onAlwaysCopyToClipboardChange = { v -> edit { settings.alwaysCopyToClipboard = v } },
        onShowConfirmOnPanelChange = { v -> edit { settings.showConfirmOnPanel = v } },
        onConfirmAutoDismissSecondsChange = { v -> edit { settings.confirmAutoDismissSeconds = v } },
        onChatMemoryEnabledChange = { settings.chatMemoryEnabled = it },
        onChatSystemPromptChange = { v -> edit { settings.chatSystemPrompt = v } },
        onOcrEnabledChange = { v -> edit { settings.ocrEnabled = v } },
        onOcrModelChange = { v -> edit { settings.ocrModel = v } },
        onInjectOcrIntoAsrChange = { v -> edit { settings.injectOcrIntoAsr = v } },
        onOcrPromptChange = { v -> edit { settings.ocrPrompt = v } },
        onAsrSystemPromptChange = { v -> edit { settings.asrSystemPrompt = v } },
        onOverlayEnabledChange = holder::setOverlayEnabled,
        onBootStartEnabledChange = holder::setBootStartEnabled,
        onResetBubblePosition = holder::resetBubblePosition,
        onRunTests = { tester.runAll(settings, context) },
        onOpenAppSettings = holder::openAppSettings,
        onOpenOverlaySettings = holder::openOverlaySettings,
        onOpenAccessibilitySettings = holder::openAccessibilitySettings,
        onCheckUpdate = holder::checkUpdateManually,
        onForceQuit = { holder.forceQuit(context) },
        onLogout = { scope.launch { signOutAccount(settings, accountHolder, remoteEmail, remoteProvider, currentUserId) } },
        onShowLoginOptions = { showLoginOptions.value = true },
        onCancelLogin = { showLoginOptions.value = false },
        onSignInWithGoogle = {
            scope.launch {
                // Receives the loading, error, email, user id, login-options and provider states
                // so it can update the account view while signing in.
                runGoogleSignIn(accountHolder, settings, context, isLoading, errorMessage, remoteEmail, currentUserId, showLoginOptions, remoteProvider)
            }
        },
        onSyncNow = accountHolder::launchSync,
        onToggleAutoSync = { on ->
            edit { settings.autoSyncEnabled = on }
            if (on) accountHolder.startPeriodicSync() else accountHolder.stopPeriodicSync()
        },
        onExportXlsx = { scope.launch(Dispatchers.Main) { context.exportSpreadsheet(accountHolder, isExporting) } },
        onExportFullBackup = {
            isBackingUp.value = true
            scope.launch(Dispatchers.IO) { context.backupFullData(accountHolder, isBackingUp) }
        },
        onImportToLocal = {
            isImporting.value = true
            scope.launch(Dispatchers.IO) { importAccount(accountHolder, uid, context, isImporting) }
        },
        onImportBackup = { restorePicker.launch("application/zip") },
        onRequestDedup = { showDedupConfirm = true },
        onDismissDedup = { showDedupConfirm = false },
        onConfirmDedup = {
            showDedupConfirm = false
            isDeduping.value = true
            scope.launch(Dispatchers.IO) { dedupAccount(accountHolder, uid, context, isDeduping) }
        },
        onRequestMirror = { showMirrorConfirm = true },
        onDismissMirror = { showMirrorConfirm = false },
        onConfirmMirror = {
            showMirrorConfirm = false
            isMirroring.value = true
            scope.launch(Dispatchers.IO) {
                // isMirroring is not a key of the stats effect, so the count states are handed to
                // the mirror job directly.
                mirrorAccount(accountHolder, uid, context, isMirroring, recordingCount, glossaryCount, totalDuration, totalWordCount)
            }
        },
        onStopSync = accountHolder::cancelSync,
    )

    // Moves up one level through parentPage: a provider page goes to MODELS, an on-device model
    // page goes to ASR, and a category page goes to the list.
    val back: () -> Unit = { page = parentPage(page) }
    // Enabled only on a sub-page. On the category list, system back is left to whatever handles it
    // outside this screen.
    BackHandler(enabled = page != null, onBack = back)
    // The Unit key installs the pointer handler once, and it receives the focus manager for tap
    // handling over the whole settings area.
    Box(Modifier.fillMaxSize().pointerInput(Unit) { clearFocusOnTap(focusManager) }) {
        SettingsContent(
            state = state,
            page = page,
            callbacks = callbacks,
            onOpenPage = { page = it },
            onBack = back,
            onMenu = onMenu,
            glossary = { GlossarySettingsSection(app) },
            shortcutTest = { ShortcutProbeContent(app) },
        )
    }
}

/** Pages below a category: a provider of MODELS, an on-device model of ASR. */
private const val PROVIDER_PAGE = "provider:"
/**
 * A page string such as EDGE_PAGE + spec id is what AsrPage opens. SettingsContent strips the
 * prefix to look the spec up again.
 */
private const val EDGE_PAGE = "edge:"

/**
 * For example, "provider:openai" gives the MODELS id, "edge:" plus any id gives the ASR id, and a
 * plain category id gives null, which is the list.
 */
private fun parentPage(page: String?): String? = when {
    page == null -> null
    page.startsWith(PROVIDER_PAGE) -> SettingsCategory.MODELS.id
    page.startsWith(EDGE_PAGE) -> SettingsCategory.ASR.id
    else -> null
}

/**
 * Stateless settings: the category list when [page] is null, else that category's page (a
 * [SettingsCategory.id], or a provider / on-device model below one). The glossary and shortcut
 * pages need the app, so the caller hands them in.
 */
@Composable
fun SettingsContent(
    state: SettingsUiState,
    page: String? = null,
    callbacks: SettingsCallbacks = SettingsCallbacks(),
    onOpenPage: (String) -> Unit = {},
    onBack: () -> Unit = {},
    onMenu: () -> Unit = {},
    glossary: @Composable () -> Unit = {},
    shortcutTest: @Composable () -> Unit = {},
) {
    // Matches only when page equals a category id exactly. Prefixed sub-page strings and null give
    // no category.
    val category = SettingsCategory.entries.firstOrNull { it.id == page }
    // Looked up in the current state's provider list on every composition. If the provider has
    // been deleted, this is null.
    val provider = page?.takeIf { it.startsWith(PROVIDER_PAGE) }?.let { p -> state.providers.firstOrNull { PROVIDER_PAGE + it.id == p } }
    // The spec comes from the static EdgeAsrModels table via byId, not from state.
    val edgeSpec = page?.takeIf { it.startsWith(EDGE_PAGE) }?.let { EdgeAsrModels.byId(it.removePrefix(EDGE_PAGE)) }
    // The first non-null of category label, provider name and model display name becomes the
    // title; "设置" is used on the list and on a page string that matched nothing.
    val title = category?.label ?: provider?.name ?: edgeSpec?.displayName ?: "设置"
    Column(Modifier.fillMaxSize()) {
        // The list shows the menu icon, which calls onMenu. Any other page shows the back icon,
        // which calls onBack.
        EasyTypeTopAppBar(
            title = { Text(title) },
            navigationIcon = {
                if (page == null) IconButton(onClick = onMenu, content = S.menuIcon)
                else IconButton(onClick = onBack, content = S.backIcon)
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )
        // A single scrolling column holds every page, so the pages below place their groups one
        // after another with no scrolling of their own.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = EasyTypeDimens.space24),
        ) {
            // Branch order sets priority: the list when page is null, then a provider page, then
            // an on-device model page, then a category page.
            when {
                // One row per SettingsCategory entry in declaration order. Each row is separated
                // by a divider except the first.
                page == null -> SettingsGroupContainer(Modifier.padding(top = EasyTypeDimens.space8)) {
                    SettingsCategory.entries.forEachIndexed { i, c ->
                        if (i > 0) SettingsDivider()
                        SettingsRow(icon = c.icon, title = c.label, subtitle = c.subtitle, onClick = { onOpenPage(c.id) })
                    }
                }
                // Only test results whose model label starts with the provider name followed by "
                // · " are shown on this provider's page.
                provider != null -> ModelServiceProviderDetail(
                    provider = provider,
                    onKeyChange = callbacks.onProviderKeyChange,
                    onBaseUrlChange = callbacks.onProviderBaseUrlChange,
                    onToggleCapability = callbacks.onToggleCapability,
                    onAddModel = callbacks.onAddModel,
                    onDeleteProvider = callbacks.onDeleteProvider,
                    testResults = state.testResults.filter { it.model.startsWith("${provider.name} · ") },
                    isTestRunning = state.isTestRunning,
                    onTest = { callbacks.onTestProvider(provider.id) },
                )
                // If this spec has no stored config yet, a default EdgeAsrConfig() is shown, and
                // edits go through onEdgeConfigChange.
                edgeSpec != null -> EdgeAsrModelDetail(
                    spec = edgeSpec,
                    status = state.edgeStatuses[edgeSpec.id],
                    testing = state.edgeTestingId == edgeSpec.id,
                    isRecording = state.edgeRecordingId == edgeSpec.id,
                    lastResult = state.edgeTestResults[edgeSpec.id],
                    lastError = state.edgeTestErrors[edgeSpec.id],
                    config = state.edgeConfigs[edgeSpec.id] ?: com.elvetec.easytype.data.model.EdgeAsrConfig(),
                    onConfigChange = { callbacks.onEdgeConfigChange(edgeSpec, it) },
                    onDownload = { callbacks.onEdgeDownload(edgeSpec) },
                    onCancelDownload = { callbacks.onEdgeCancelDownload(edgeSpec) },
                    onDelete = { callbacks.onEdgeDelete(edgeSpec) },
                    onTestSample = { callbacks.onEdgeTestSample(edgeSpec) },
                    onToggleRecord = { callbacks.onEdgeToggleRecord(edgeSpec) },
                )
                else -> when (category) {
                    // Each category is dispatched to its page. The glossary and shortcut-test
                    // pages come from the composables passed in by the caller.
                    SettingsCategory.GENERAL -> GeneralPage(state, callbacks)
                    SettingsCategory.APPEARANCE -> AppearancePage(state, callbacks)
                    SettingsCategory.MODELS -> ModelsPage(state, callbacks, onOpenPage)
                    SettingsCategory.ASR -> AsrPage(state, callbacks, onOpenPage)
                    SettingsCategory.POLISH -> PolishPage(state, callbacks)
                    SettingsCategory.SCREEN -> ScreenPage(state, callbacks)
                    SettingsCategory.GLOSSARY -> Box(Modifier.padding(EasyTypeDimens.space16)) { glossary() }
                    // The chat category is built inline: a memory switch with an explanation
                    // dialog, then a multi-line system prompt field.
                    SettingsCategory.CHAT -> Group {
                        SwitchRow(S.chatMemoryTitle, state.chatMemoryEnabled, callbacks.onChatMemoryEnabledChange, S.chatMemoryExplanation)
                        SettingsDivider()
                        TextRow("对话系统提示词", state.chatSystemPrompt, callbacks.onChatSystemPromptChange, singleLine = false)
                    }
                    // This page receives only the account part of the state together with the
                    // shared callbacks.
                    SettingsCategory.SYNC -> SyncBackupSubpage(state.account, callbacks)
                    // One PermissionRow each for the microphone, the overlay and accessibility,
                    // each opening its own settings action.
                    SettingsCategory.PERMISSIONS -> Group {
                        PermissionRow(S.micPermissionTitle, S.micPermissionDescription, state.micGranted, callbacks.onOpenAppSettings)
                        SettingsDivider()
                        PermissionRow(S.overlayPermissionTitle, S.overlayPermissionDescription, state.overlayGranted, callbacks.onOpenOverlaySettings)
                        SettingsDivider()
                        PermissionRow(S.accessibilityPermissionTitle, S.accessibilityPermissionDescription, state.accessibilityGranted, callbacks.onOpenAccessibilitySettings)
                    }
                    // The version comes from BuildConfig.VERSION_NAME, and its row has no chevron
                    // or click action.
                    SettingsCategory.ABOUT -> Group {
                        SettingsRow(icon = EasyTypeTheme.icons.info, title = "版本", subtitle = BuildConfig.VERSION_NAME, showChevron = false)
                        SettingsDivider()
                        SettingsRow(icon = EasyTypeTheme.icons.retry, title = "检查更新", onClick = callbacks.onCheckUpdate)
                        // The logout row appears only for a remote account; a local account has
                        // nothing to sign out of.
                        if (state.account.isRemote) {
                            SettingsDivider()
                            SettingsRow(icon = EasyTypeTheme.icons.logout, title = "退出登录", danger = true, onClick = callbacks.onLogout)
                        }
                    }
                    SettingsCategory.SHORTCUT_TEST -> shortcutTest()
                    // Reached when page matched no category, provider or model, for example a
                    // provider page left open after its provider is gone. The page body is then
                    // empty.
                    null -> Unit
                }
            }
        }
    }
}

/**
 * The general page: bubble and boot switches, the bubble reset, the recording behaviour options,
 * and the debug tools.
 */
@Composable
private fun GeneralPage(state: SettingsUiState, cb: SettingsCallbacks) {
    Group {
        SwitchRow({ Text("悬浮球") }, state.overlayEnabled, cb.onOverlayEnabledChange)
        SettingsDivider()
        SwitchRow({ Text("开机自启") }, state.bootStartEnabled, cb.onBootStartEnabledChange)
        SettingsDivider()
        SettingsRow(icon = EasyTypeTheme.icons.retry, title = "重置悬浮球位置", onClick = cb.onResetBubblePosition)
    }
    SettingsSectionHeader("录音")
    Group {
        SwitchRow({ Text("总是复制到剪贴板") }, state.alwaysCopyToClipboard, cb.onAlwaysCopyToClipboardChange)
        SettingsDivider()
        SwitchRow(S.showConfirmOnPanelTitle, state.showConfirmOnPanel, cb.onShowConfirmOnPanelChange, S.showConfirmOnPanelExplanation)
        // The auto-dismiss slider only appears while the confirm panel switch is on; the stored
        // seconds value is kept either way.
        if (state.showConfirmOnPanel) {
            SettingsDivider()
            // The slider covers 3 to 30 seconds, and each rounded value it produces is saved
            // through edit.
            SliderRow("确认浮层自动消失", "秒", state.confirmAutoDismissSeconds, 3..30, cb.onConfirmAutoDismissSecondsChange)
        }
        SettingsDivider()
        SwitchRow(S.dismissKeyboardOnRecordTitle, state.dismissKeyboardOnRecord, cb.onDismissKeyboardOnRecordChange, S.dismissKeyboardOnRecordExplanation)
    }
    SettingsSectionHeader("调试")
    Group {
        SwitchRow(S.debugModeTitle, state.debugMode, cb.onDebugModeChange, S.debugModeExplanation)
        SettingsDivider()
        SettingsRow(icon = EasyTypeTheme.icons.errorOutline, title = "强制退出", danger = true, onClick = cb.onForceQuit)
    }
}

/**
 * The appearance page: the interface style and the statistics range.
 */
@Composable
private fun AppearancePage(state: SettingsUiState, cb: SettingsCallbacks) {
    SettingsSectionHeader("界面风格")
    Group {
        // One radio row per style in StyleRegistry.all. The row whose id equals the stored styleId
        // is selected.
        StyleRegistry.all.forEachIndexed { i, style ->
            if (i > 0) SettingsDivider()
            ChoiceRow(style.name, state.styleId == style.id) { cb.onSelectStyle(style.id) }
        }
    }
    SettingsSectionHeader("统计")
    // Writes statsLast7Days directly. The flow collected in SettingsScreen updates the switch and,
    // as a key of the stats effect, reloads the counts.
    Group { SwitchRow({ Text("只统计最近 7 天") }, state.statsLast7Days, cb.onStatsLast7DaysChange) }
}

/**
 * The models page: the provider list with its add row, plus connectivity testing across all
 * providers.
 */
@Composable
private fun ModelsPage(state: SettingsUiState, cb: SettingsCallbacks, onOpenPage: (String) -> Unit) {
    SettingsSectionHeader("供应商")
    Group {
        state.providers.forEachIndexed { i, p ->
            if (i > 0) SettingsDivider()
            // For a provider with a blank or whitespace-only key and two models, the subtitle
            // reads "未配置 Key · 2 个模型". The row opens that provider's page.
            SettingsRow(
                icon = EasyTypeTheme.icons.cloudSync,
                title = p.name,
                subtitle = (if (p.apiKey.isBlank()) "未配置 Key" else "已配置 Key") + " · ${p.models.size} 个模型",
                onClick = { onOpenPage(PROVIDER_PAGE + p.id) },
            )
        }
        SettingsDivider()
        // Appends a custom provider with no models; the new row shows up in the list above on the
        // next rebuild.
        SettingsRow(icon = EasyTypeTheme.icons.add, title = "添加供应商", onClick = cb.onAddProvider)
    }
    SettingsSectionHeader("连通性测试")
    Group {
        // The test button is disabled while a run is in progress, so runAll is not started twice
        // from this row.
        SettingsRow(
            title = "测试全部供应商",
            trailing = { TextActionButton("测试", cb.onRunTests, enabled = !state.isTestRunning, compact = true) },
        )
        // Each result gets its own row with a divider above it, including the first, since the
        // header row sits above the results.
        state.testResults.forEach { r ->
            SettingsDivider()
            SettingsRow(title = r.model, subtitle = "${r.status.label()} · ${r.message}", showChevron = false)
        }
    }
}

/**
 * Maps each of the three tester statuses to the text shown in a result row.
 */
private fun APITester.Status.label(): String = when (this) {
    APITester.Status.PENDING -> "测试中"
    APITester.Status.SUCCESS -> "成功"
    APITester.Status.FAILURE -> "失败"
}

/**
 * The ASR page: model binding, slicing, realtime and prompt settings, the on-device model list,
 * and the legacy per-provider fields.
 */
@Composable
private fun AsrPage(state: SettingsUiState, cb: SettingsCallbacks, onOpenPage: (String) -> Unit) {
    SettingsSectionHeader("语音识别模型")
    Group {
        // Only on-device ASR and Gemma models whose status is Ready are offered alongside the
        // provider models. A model that is not downloaded cannot be bound here.
        UseBlockModelSelector(
            ModelCapability.ASR, state.providers, state.asrModelRef, { cb.onBindModel(ModelCapability.ASR, it) },
            Modifier.padding(EasyTypeDimens.space16), label = "整段转写模型",
            edgeAsrSpecs = EdgeAsrModels.all.filter { state.edgeStatuses[it.id] is EdgeAsrManager.Status.Ready },
            gemmaSpecs = GemmaModels.all.filter { state.gemmaStatuses[it.id] is GemmaManager.Status.Ready },
        )
        SettingsDivider()
        // The slider spans 10 to 120 seconds; each change is rounded to a whole number before it
        // is saved.
        SliderRow("切片时长", "秒", state.sliceDuration, 10..120, cb.onSliceDurationChange)
        SettingsDivider()
        SwitchRow(S.realtimeTranscribeTitle, state.realtimeTranscribe, cb.onRealtimeTranscribeChange, S.realtimeTranscribeExplanation)
        SettingsDivider()
        TextRow("ASR 提示词", state.asrSystemPrompt, cb.onAsrSystemPromptChange, singleLine = false)
    }
    // Tapping a model opens its EDGE_PAGE sub-page, where it can be downloaded, configured and
    // tested.
    EdgeAsrSection(EdgeAsrModels.all, state.edgeStatuses, onOpen = { onOpenPage(EDGE_PAGE + it.id) })
    SettingsSectionHeader("旧版配置")
    Group {
        // The legacy radio group stores one of "openai", "dashscope" or "mistral" as asrProvider.
        listOf("openai" to "OpenAI", "dashscope" to "DashScope", "mistral" to "Mistral").forEach { (id, name) ->
            ChoiceRow(name, state.asrProvider == id) { cb.onAsrProviderChange(id) }
        }
        SettingsDivider()
        // The three key fields below write through setProviderKey, so each also updates the key on
        // the matching provider entry.
        TextRow("OpenAI API Key", state.openaiApiKey, cb.onOpenaiApiKeyChange)
        TextRow("OpenAI ASR 模型", state.openaiAsrModel, cb.onOpenaiAsrModelChange)
        TextRow("DashScope API Key", state.dashscopeApiKey, cb.onDashscopeApiKeyChange)
        TextRow("DashScope ASR 模型", state.dashscopeAsrModel, cb.onDashscopeAsrModelChange)
        TextRow("Mistral API Key", state.mistralApiKey, cb.onMistralApiKeyChange)
        TextRow("Mistral ASR 模型", state.mistralAsrModel, cb.onMistralAsrModelChange)
    }
}

/**
 * The polish page: model binding, post-processing options, and the legacy polish provider fields.
 */
@Composable
private fun PolishPage(state: SettingsUiState, cb: SettingsCallbacks) {
    SettingsSectionHeader("润色模型")
    Group {
        UseBlockModelSelector(
            ModelCapability.POLISH, state.providers, state.polishModelRef, { cb.onBindModel(ModelCapability.POLISH, it) },
            Modifier.padding(EasyTypeDimens.space16), label = "润色模型",
        )
        SettingsDivider()
        TextRow("后处理提示词", state.postPrompt, cb.onPostPromptChange, singleLine = false)
        SettingsDivider()
        SwitchRow(S.enhancedPostProcessTitle, state.enhancedPostProcess, cb.onEnhancedPostProcessChange, S.enhancedPostProcessExplanation)
        SettingsDivider()
        SwitchRow(S.cleanUpTitle, state.cleanUpEnabled, cb.onCleanUpEnabledChange, S.cleanUpExplanation)
        SettingsDivider()
        SwitchRow(S.recentTextInjectionTitle, state.recentTextInjection, cb.onRecentTextInjectionChange, S.recentTextInjectionExplanation)
    }
    SettingsSectionHeader("旧版配置")
    Group {
        // The legacy group stores "openai", "deepseek", "zhipu" or "custom" as polishProvider.
        listOf("openai" to "OpenAI", "deepseek" to "DeepSeek", "zhipu" to "Zhipu", "custom" to "自定义").forEach { (id, name) ->
            ChoiceRow(name, state.polishProvider == id) { cb.onPolishProviderChange(id) }
        }
        SettingsDivider()
        // The OpenAI polish key is a separate setting written through edit. The DeepSeek and Zhipu
        // keys below go through setProviderKey instead.
        TextRow("OpenAI API Key", state.polishOpenaiApiKey, cb.onPolishOpenaiApiKeyChange)
        TextRow("OpenAI 润色模型", state.openaiPolishModel, cb.onOpenaiPolishModelChange)
        TextRow("DeepSeek API Key", state.deepseekApiKey, cb.onDeepseekApiKeyChange)
        TextRow("DeepSeek 润色模型", state.deepseekPolishModel, cb.onDeepseekPolishModelChange)
        TextRow("Zhipu API Key", state.zhipuApiKey, cb.onZhipuApiKeyChange)
        TextRow("Zhipu 润色模型", state.zhipuPolishModel, cb.onZhipuPolishModelChange)
        TextRow("自定义接口地址", state.customPolishEndpoint, cb.onCustomPolishEndpointChange)
        TextRow("自定义 API Key", state.customPolishApiKey, cb.onCustomPolishApiKeyChange)
        TextRow("自定义模型", state.customPolishModel, cb.onCustomPolishModelChange)
    }
}

/**
 * The screen page: context enhancement, screen OCR with its upload warning, and OCR model binding
 * and prompts.
 */
@Composable
private fun ScreenPage(state: SettingsUiState, cb: SettingsCallbacks) {
    Group {
        SwitchRow(S.contextEnabledTitle, state.contextEnabled, cb.onContextEnabledChange, S.contextEnabledExplanation)
        SettingsDivider()
        SwitchRow(S.ocrEnabledTitle, state.ocrEnabled, cb.onOcrEnabledChange, S.ocrEnabledExplanation)
        // The upload warning sits directly below the OCR switch and appears only while OCR is on.
        if (state.ocrEnabled) S.ocrUploadWarning()
        SettingsDivider()
        SwitchRow(S.injectOcrIntoAsrTitle, state.injectOcrIntoAsr, cb.onInjectOcrIntoAsrChange, S.injectOcrIntoAsrExplanation)
    }
    SettingsSectionHeader("屏幕 OCR")
    Group {
        UseBlockModelSelector(
            ModelCapability.OCR, state.providers, state.ocrModelRef, { cb.onBindModel(ModelCapability.OCR, it) },
            Modifier.padding(EasyTypeDimens.space16), label = "OCR 模型",
        )
        SettingsDivider()
        TextRow("OCR 模型（旧版）", state.ocrModel, cb.onOcrModelChange)
        TextRow("OCR 提示词", state.ocrPrompt, cb.onOcrPromptChange, singleLine = false)
    }
}

/**
 * The sync & backup page: account and sign-in, cloud sync, statistics and the data jobs (export,
 * backup, restore, import to local, dedupe, mirror), each confirmed where it cannot be undone.
 */
@Composable
fun SyncBackupSubpage(accounts: AccountsUiState, callbacks: SettingsCallbacks) {
    // One busy text is shared by the sign-in and job rows while their work is running.
    val busy = "进行中…"
    SettingsSectionHeader("账号")
    Group {
        // A remote account shows its email, or the user id when there is no email, and its
        // provider name, falling back to "远程账号".
        if (accounts.isRemote) {
            SettingsRow(
                icon = EasyTypeTheme.icons.person,
                title = accounts.remoteEmail ?: accounts.currentUserId,
                subtitle = "已登录 · ${accounts.remoteProvider ?: "远程账号"}",
                showChevron = false,
            )
        } else {
            SettingsRow(icon = EasyTypeTheme.icons.person, title = "本地账号", subtitle = "数据只存在本机", showChevron = false)
            SettingsDivider()
            // The Google and cancel rows replace the login button only after onShowLoginOptions
            // has set the flag.
            if (accounts.showLoginOptions) {
                // takeUnless passes a null onClick while sign-in is loading, so a second sign-in
                // is not started from this row.
                SettingsRow(
                    title = "使用 Google 登录",
                    subtitle = if (accounts.isLoading) busy else null,
                    onClick = callbacks.onSignInWithGoogle.takeUnless { accounts.isLoading },
                )
                SettingsDivider()
                SettingsRow(title = "取消", showChevron = false, onClick = callbacks.onCancelLogin)
            } else {
                TextButton(onClick = callbacks.onShowLoginOptions, Modifier.padding(horizontal = EasyTypeDimens.space8)) {
                    S.remoteLoginLabel()
                }
            }
        }
        // Any error message is shown in the danger colour below the account rows, whether the
        // account is local or remote.
        accounts.errorMessage?.let {
            SettingsDivider()
            Text(it, Modifier.padding(EasyTypeDimens.space16), color = EasyTypeTheme.colors.danger, style = EasyTypeTheme.type.caption)
        }
    }
    if (accounts.isRemote) {
        SettingsSectionHeader("云端同步")
        Group {
            // While a sync is running, the action row below becomes "停止同步" instead of the sync-now
            // button.
            val syncing = accounts.syncStatus == SyncManager.SyncStatus.SYNCING
            // A sync error takes the subtitle ahead of the last sync time. The time is formatted
            // as "yyyy-MM-dd HH:mm" in the device's default locale.
            SettingsRow(
                icon = EasyTypeTheme.icons.cloudSync,
                title = when (accounts.syncStatus) {
                    SyncManager.SyncStatus.IDLE -> "未同步"
                    SyncManager.SyncStatus.SYNCING -> "同步中…"
                    SyncManager.SyncStatus.SUCCESS -> "同步完成"
                    SyncManager.SyncStatus.FAILED -> "同步失败"
                },
                subtitle = accounts.syncError ?: accounts.lastSyncTime?.let {
                    "上次同步 " + java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(it))
                },
                showChevron = false,
            )
            SettingsDivider()
            if (syncing) {
                SettingsRow(icon = EasyTypeTheme.icons.syncDisabled, title = "停止同步", onClick = callbacks.onStopSync)
            } else {
                TextButton(onClick = callbacks.onSyncNow, Modifier.padding(horizontal = EasyTypeDimens.space8), content = S.syncNowButtonContent)
            }
            SettingsDivider()
            // The auto-sync switch both saves the setting and starts or stops periodic sync,
            // through onToggleAutoSync.
            SwitchRow({ Text("自动同步") }, accounts.autoSyncEnabled, callbacks.onToggleAutoSync)
        }
    }
    SettingsSectionHeader("统计")
    Group {
        // The duration is divided by 60 and rounded for the minutes label; 150 gives 2.5, which is
        // shown as 3.
        SettingsRow(
            icon = EasyTypeTheme.icons.description,
            title = "录音 ${accounts.recordingCount} 条 · 术语 ${accounts.glossaryCount} 条",
            subtitle = "总时长 ${(accounts.totalDuration / 60).roundToInt()} 分钟 · ${accounts.totalWordCount} 字",
            showChevron = false,
        )
    }
    SettingsSectionHeader("导出与备份")
    Group {
        // Each job row follows the same rule: busy text and a null onClick while its flag is set,
        // otherwise its description and its action.
        SettingsRow(
            icon = EasyTypeTheme.icons.table, title = "导出表格（xlsx）", subtitle = if (accounts.isExporting) busy else "导出到 文档/",
            onClick = callbacks.onExportXlsx.takeUnless { accounts.isExporting },
        )
        SettingsDivider()
        SettingsRow(
            icon = EasyTypeTheme.icons.archive, title = "完整备份（ZIP）", subtitle = if (accounts.isBackingUp) busy else "含音频，备份到 文档/",
            onClick = callbacks.onExportFullBackup.takeUnless { accounts.isBackingUp },
        )
        SettingsDivider()
        SettingsRow(
            icon = EasyTypeTheme.icons.uploadFile, title = "从备份恢复", subtitle = if (accounts.isRestoring) busy else "合并 ZIP 到当前账户",
            onClick = callbacks.onImportBackup.takeUnless { accounts.isRestoring },
        )
        // Copying this account's data into the local account is offered only for a remote account.
        if (accounts.isRemote) {
            SettingsDivider()
            SettingsRow(
                icon = EasyTypeTheme.icons.folder, title = "导出到本地账号", subtitle = if (accounts.isImporting) busy else "把此账号的数据复制一份到本地账号",
                onClick = callbacks.onImportToLocal.takeUnless { accounts.isImporting },
            )
        }
    }
    SettingsSectionHeader("危险操作")
    Group {
        // Dedupe only opens its confirmation dialog; the job starts from onConfirmDedup.
        SettingsRow(
            icon = EasyTypeTheme.icons.cleaning, title = "去重", subtitle = if (accounts.isDeduping) busy else null, danger = true,
            onClick = callbacks.onRequestDedup.takeUnless { accounts.isDeduping },
        )
        if (accounts.isRemote) {
            SettingsDivider()
            SettingsRow(
                icon = EasyTypeTheme.icons.cloudUpload, title = "单向同步到云", subtitle = if (accounts.isMirroring) busy else null, danger = true,
                onClick = callbacks.onRequestMirror.takeUnless { accounts.isMirroring },
            )
            SettingsDivider()
            SettingsRow(icon = EasyTypeTheme.icons.logout, title = "退出登录", danger = true, onClick = callbacks.onLogout)
        }
    }
    // At most one dialog per flag is shown. Confirming or dismissing clears the flag in
    // SettingsScreen, which closes the dialog.
    if (accounts.showDedupConfirm) {
        ConfirmDialog(S.dedupTitle, S.dedupText, "确认去重", callbacks.onConfirmDedup, callbacks.onDismissDedup)
    }
    if (accounts.showMirrorConfirm) {
        ConfirmDialog(S.mirrorTitle, S.mirrorText, "确认同步", callbacks.onConfirmMirror, callbacks.onDismissMirror)
    }
}

/**
 * The confirm button text uses the danger colour. A tap outside the dialog and the cancel button
 * both call onDismiss.
 */
@Composable
private fun ConfirmDialog(title: @Composable () -> Unit, text: @Composable () -> Unit, confirm: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm, color = EasyTypeTheme.colors.danger) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = title,
        text = text,
    )
}

/**
 * Wraps content in the shared settings group container used by every page.
 */
@Composable
private fun Group(content: @Composable () -> Unit) {
    SettingsGroupContainer { content() }
}

/** A switch with its title and, where it has one, an info icon opening the explanation ("说明"). */
@Composable
private fun SwitchRow(
    title: @Composable () -> Unit,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    explanation: (@Composable () -> Unit)? = null,
) {
    // Each row remembers its own dialog flag, so opening one explanation does not affect any other
    // row.
    var explain by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title box takes the remaining width, which pushes the info icon and the switch to
        // the end of the row.
        Box(Modifier.weight(1f)) { ProvideTextStyle(EasyTypeTheme.type.body, title) }
        if (explanation != null) IconButton(onClick = { explain = true }, content = S.explanationIcon)
        EasyTypeSwitch(checked = checked, onCheckedChange = onChange)
    }
    // The dialog reuses the row title, shows the explanation as its text, and closes on "知道了" or a
    // tap outside.
    if (explain && explanation != null) {
        AlertDialog(
            onDismissRequest = { explain = false },
            confirmButton = { TextButton(onClick = { explain = false }) { Text("知道了") } },
            title = title,
            text = explanation,
        )
    }
}

/**
 * Both the whole row and the radio button call onSelect; selection state is only the passed-in
 * flag.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onSelect).padding(horizontal = EasyTypeDimens.space8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label, style = EasyTypeTheme.type.body)
    }
}

/**
 * A multi-line field starts at three lines; a single-line field starts at one.
 */
@Composable
private fun TextRow(label: String, value: String, onChange: (String) -> Unit, singleLine: Boolean = true) {
    SettingsFlatField(
        value = value,
        onValueChange = onChange,
        label = label,
        singleLine = singleLine,
        minLines = if (singleLine) 1 else 3,
        modifier = Modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space16),
    )
}

/**
 * The label shows the current value with its unit, for example "切片时长：30 秒".
 */
@Composable
private fun SliderRow(label: String, unit: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Column(Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8)) {
        Text("$label：$value $unit", style = EasyTypeTheme.type.body)
        // The slider has no steps, so every drag position is rounded to the nearest integer before
        // onChange; 10.6 gives 11.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
        )
    }
}

/** A permission with its state; an ungranted one opens its system page. */
@Composable
private fun PermissionRow(title: @Composable () -> Unit, description: @Composable () -> Unit, granted: Boolean, onOpen: () -> Unit) {
    // The whole row calls onOpen whether or not the permission is granted; the button is shown
    // only when it is not granted.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(EasyTypeDimens.space16),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
    ) {
        Column(Modifier.weight(1f)) {
            ProvideTextStyle(EasyTypeTheme.type.body, title)
            Spacer(Modifier.height(EasyTypeDimens.space4))
            ProvideTextStyle(EasyTypeTheme.type.caption.copy(color = MaterialTheme.colorScheme.onSurfaceVariant), description)
        }
        // A granted permission shows "已开启" in the complete colour; otherwise a compact "去开启"
        // button calls the same onOpen.
        if (granted) Text("已开启", style = EasyTypeTheme.type.caption, color = EasyTypeTheme.colors.complete)
        else TextActionButton("去开启", onOpen, compact = true)
    }
}
