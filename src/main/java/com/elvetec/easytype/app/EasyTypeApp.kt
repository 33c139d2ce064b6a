package com.elvetec.easytype.app

import android.app.Application
import com.elvetec.easytype.BuildConfig
import com.elvetec.easytype.core.SessionManager
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.service.AppUpdater
import com.elvetec.easytype.data.service.AsrConnectivityMonitor
import com.elvetec.easytype.data.service.EdgeAsrManager
import com.elvetec.easytype.data.service.GemmaManager
import com.elvetec.easytype.data.service.LlmConnectivityMonitor
import com.elvetec.easytype.data.service.LlmOcrService
import com.elvetec.easytype.data.service.OcrConnectivityMonitor
import com.elvetec.easytype.data.service.PostProcessor
import com.elvetec.easytype.data.service.TranscriptionOrchestrator
import com.elvetec.easytype.data.service.context.ContextExtractor
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.GoogleAuthManager
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingFileManager
import com.elvetec.easytype.data.util.SupabaseClient
import com.elvetec.easytype.data.util.SyncManager
import com.elvetec.easytype.platform.AudioRecorder
import com.elvetec.easytype.platform.PermissionManager
import com.elvetec.easytype.platform.TextInjector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The application: creates the app's long-lived objects once and joins them. Screens, the
 * foreground service and the accessibility service reach them through `application as EasyTypeApp`.
 */
class EasyTypeApp : Application() {

    /** Lives as long as the process; work that must outlast a screen runs here. */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    lateinit var settings: AppSettings
        private set
    lateinit var fileManager: RecordingFileManager
        private set
    lateinit var logger: Logger
        private set
    lateinit var db: AppDatabase
        private set
    /** Cloud sync of the signed-in account (its own Supabase client, configured here). */
    lateinit var syncManager: SyncManager
        private set
    /** Sign-in and sign-out of the Supabase account. */
    lateinit var supabaseClient: SupabaseClient
        private set
    lateinit var googleAuthManager: GoogleAuthManager
        private set
    lateinit var permissionManager: PermissionManager
        private set
    lateinit var appUpdater: AppUpdater
        private set
    lateinit var textInjector: TextInjector
        private set
    lateinit var audioRecorder: AudioRecorder
        private set
    /** The recording session (start/pause/stop, delivery); the bubble and the record tab drive it. */
    lateinit var sessionManager: SessionManager
        private set

    lateinit var edgeAsrManager: EdgeAsrManager
        private set
    lateinit var gemmaManager: GemmaManager
        private set
    lateinit var postProcessor: PostProcessor
        private set
    lateinit var orchestrator: TranscriptionOrchestrator
        private set
    lateinit var contextExtractor: ContextExtractor
        private set
    lateinit var asrConnectivity: AsrConnectivityMonitor
        private set
    lateinit var llmConnectivity: LlmConnectivityMonitor
        private set
    lateinit var ocrConnectivity: OcrConnectivityMonitor
        private set

    /** Screen OCR of the current recording, fed by the context extractor's OCR events. */
    val ocrState = MutableStateFlow<OcrUiState>(OcrUiState.Idle)

    fun resetOcrState() {
        ocrState.value = if (settings.ocrEnabled) OcrUiState.Idle else OcrUiState.Disabled
    }

    /** The chosen style's id (settings.styleId); MainActivity themes the UI from it. */
    lateinit var styleId: MutableStateFlow<String>
        private set

    /** A screen asks MainScreen for another tab by setting a [com.elvetec.easytype.Tab] name here. */
    val requestedTab = MutableStateFlow<String?>(null)
    /** A recording id the history tab should open; it is cleared once opened. */
    val requestedDetailId = MutableStateFlow<String?>(null)
    /** The recording the history tab shows in detail, if any. */
    val currentDetailId = MutableStateFlow<String?>(null)
    val isRecordingTabActive = MutableStateFlow(false)
    val isAppForeground = MutableStateFlow(false)
    /** Incremented to put the floating bubble back at its default position. */
    val requestBubbleReset = MutableStateFlow(0)

    override fun onCreate() {
        super.onCreate()
        settings = AppSettings(this)
        fileManager = RecordingFileManager(this)
        logger = Logger(fileManager.logsDirectory)
        db = AppDatabase.getInstance(this)
        syncManager = SyncManager(db, settings, logger)
        syncManager.configure(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY, this)
        supabaseClient = SupabaseClient(BuildConfig.SUPABASE_URL, BuildConfig.SUPABASE_ANON_KEY, logger)
        googleAuthManager = GoogleAuthManager(logger)
        // A signed-in account stays signed in across restarts: its token is restored and sync starts.
        supabaseClient.accessToken = settings.accessToken
        if (settings.currentUserId != "local") {
            syncManager.setAccessToken(settings.accessToken)
            syncManager.launchStartupSync()
        }
        permissionManager = PermissionManager(this)
        appUpdater = AppUpdater(this, logger)
        textInjector = TextInjector(this, settings, logger)
        audioRecorder = AudioRecorder(fileManager, db, logger)
        styleId = MutableStateFlow(settings.styleId)
        edgeAsrManager = EdgeAsrManager(this, logger, appScope)
        gemmaManager = GemmaManager(this, logger, appScope)
        postProcessor = PostProcessor(settings, db, logger)
        orchestrator = TranscriptionOrchestrator(
            settings, postProcessor, db, fileManager, logger,
            edgeAsrManager = edgeAsrManager, gemmaManager = gemmaManager,
        )
        // The OCR run started with each context extraction holds the orchestrator's gate and
        // hands its text to ASR and polish.
        contextExtractor = ContextExtractor(logger, settings, appScope, LlmOcrService(settings, logger)) { processing, text ->
            if (processing) {
                orchestrator.markOcrStarted()
                ocrState.value = OcrUiState.Running
            } else {
                orchestrator.screenOcrContext = text
                orchestrator.markOcrFinished()
                ocrState.value = text?.takeIf { it.isNotBlank() }?.let { OcrUiState.Ready(it) } ?: OcrUiState.Idle
            }
        }
        resetOcrState()
        asrConnectivity = AsrConnectivityMonitor(settings, logger, appScope, edgeAsrManager)
        llmConnectivity = LlmConnectivityMonitor(settings, logger, appScope)
        ocrConnectivity = OcrConnectivityMonitor(settings, logger, appScope, asrConnectivity, llmConnectivity)
        listOf(asrConnectivity::start, llmConnectivity::start, ocrConnectivity::start).forEach { it() }
        // Probes run at the foreground rate while the app is visible.
        appScope.launch {
            isAppForeground.collect { fg ->
                asrConnectivity.setHighFrequency(fg)
                llmConnectivity.setHighFrequency(fg)
                ocrConnectivity.setHighFrequency(fg)
            }
        }
        sessionManager = SessionManager(
            audioRecorder, orchestrator, textInjector, permissionManager, contextExtractor,
            db, fileManager, logger, settings, syncManager, this,
        )
        // A session started from the record tab keeps its confirm panel open there.
        sessionManager.isInAppRecording = { isRecordingTabActive.value }
    }
}
