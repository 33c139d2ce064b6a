package com.elvetec.easytype.app

import android.app.Application
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.service.AppUpdater
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingFileManager
import com.elvetec.easytype.platform.PermissionManager
import com.elvetec.easytype.platform.TextInjector
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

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
    lateinit var permissionManager: PermissionManager
        private set
    lateinit var appUpdater: AppUpdater
        private set
    lateinit var textInjector: TextInjector
        private set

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
        permissionManager = PermissionManager(this)
        appUpdater = AppUpdater(this, logger)
        textInjector = TextInjector(this, settings, logger)
        styleId = MutableStateFlow(settings.styleId)
    }
}
