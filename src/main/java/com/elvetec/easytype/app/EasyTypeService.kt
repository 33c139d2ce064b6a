/*
 * Runs a foreground service that hosts the floating overlay for voice input and mirrors session
 * state into both the overlay and an ongoing notification. onCreate checks microphone permission
 * and promotes the service to the foreground. It then shows the overlay and launches collectors on
 * one main-thread scope for overlay permission and settings, recording-tab activity, bubble reset
 * requests, connectivity and session state. Overlay callbacks route taps and panel actions to the
 * session manager, whose onShowPanel and onUserNotice hooks point at this service until onDestroy
 * swaps them for no-ops and cancels the scope.
 */
package com.elvetec.easytype.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.provider.Settings
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.elvetec.easytype.MainActivity
import com.elvetec.easytype.R
import com.elvetec.easytype.core.SessionManager
import com.elvetec.easytype.core.SessionState
import com.elvetec.easytype.data.service.AsrConnectivity
import com.elvetec.easytype.data.service.LlmConnectivity
import com.elvetec.easytype.data.service.OcrConnectivity
import com.elvetec.easytype.platform.OverlayManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

class EasyTypeService : Service() {

    /**
     * Main dispatcher keeps overlay, Toast and notification calls on the UI thread; SupervisorJob
     * stops one failing collector from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Null means no overlay is shown; tryShowOverlay and the permission collector both test this
     * to avoid creating a second overlay or hiding one twice.
     */
    private var overlayManager: OverlayManager? = null
    /**
     * Set only after startForeground succeeds; onStartCommand reads it to stop a service whose
     * setup failed.
     */
    private var foregroundReady = false
    /**
     * Last text posted to the notification, used by updateNotification to skip identical reposts.
     */
    private var lastNotificationContent: String? = null

    // State → overlay UI sync + notification + mic prime
    private data class StateUpdate(
        val state: SessionState,
        val elapsedTime: Double,
        val progress: Pair<Int, Int>,
        val cleanedText: String?,
        val errorMessage: String?,
    )

    override fun onCreate() {
        super.onCreate()

        /**
         * Without RECORD_AUDIO the service stops before posting any notification, and the return
         * keeps the rest of setup from running.
         */
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            stopSelf()
            return
        }

        createNotificationChannel()
        val idleText = "就绪 · 点击悬浮球开始记录"
        lastNotificationContent = idleText
        try {
            // Both caught exceptions end the service with foregroundReady still false, so a
            // pending onStartCommand also stops it and returns START_NOT_STICKY.
            startForeground(NOTIFICATION_ID, buildNotification(idleText))
            foregroundReady = true
        } catch (e: SecurityException) {
            Log.w(TAG, "microphone foreground permission unavailable; stopping service", e)
            stopSelf()
            return
        } catch (e: IllegalStateException) {
            Log.w(TAG, "foreground service not eligible in current state; stopping service", e)
            stopSelf()
            return
        }

        /**
         * Assumes the application object is EasyTypeApp; every collector below reads its shared
         * flows.
         */
        val app = application as EasyTypeApp
        val sessionManager = app.sessionManager

        /**
         * The combine collector below may call this again on its first emission; the null check
         * inside tryShowOverlay keeps that from building a second overlay.
         */
        tryShowOverlay(app, sessionManager)

        // Collect overlay permission + enabled changes to show/hide dynamically
        scope.launch {
            // Re-evaluates on each change of either flow: shows only when both are true and
            // nothing is shown, and hides and clears the reference when either turns false.
            combine(
                app.permissionManager.overlayGranted,
                app.settings.overlayEnabled,
            ) { granted, enabled -> granted to enabled }
                .collect { (granted, enabled) ->
                    if (granted && enabled && overlayManager == null) {
                        tryShowOverlay(app, sessionManager)
                    } else if ((!granted || !enabled) && overlayManager != null) {
                        overlayManager?.hide()
                        overlayManager = null
                    }
                }
        }

        // Hide panel while the "记录" Tab is active
        scope.launch {
            // While the recording tab is active the overlay panel is suppressed, and it is
            // released when the tab becomes inactive.
            app.isRecordingTabActive.collect { active ->
                overlayManager?.setPanelSuppressed(active)
            }
        }

        // Reset bubble to default position when a reset is requested
        scope.launch {
            // drop(1) skips the first emission, so a value present at subscription does not move
            // the bubble; only later requests reset it.
            app.requestBubbleReset.drop(1).collect {
                overlayManager?.resetPosition()
            }
        }

        // Connectivity → arc ring color updates
        scope.launch {
            // Builds the arc ring colour list, with three entries normally and two when OCR is
            // DISABLED, for example [asr, llm].
            combine(
                app.asrConnectivity.state,
                app.llmConnectivity.state,
                app.ocrConnectivity.state,
            ) { asr, llm, ocr ->
                // Ring order: ASR, OCR (unless disabled), LLM
                val asrColor = asrToArcColor(asr.status)
                val llmColor = llmToArcColor(llm.status)
                if (ocr.status != OcrConnectivity.DISABLED) {
                    listOf(asrColor, ocrToArcColor(ocr.status), llmColor)
                } else {
                    listOf(asrColor, llmColor)
                }
            }.collect { colors ->
                overlayManager?.updateConnectivity(colors)
            }
        }

        scope.launch {
            // Any change in the five flows, including each elapsed-time tick, reruns both the
            // overlay update and the notification text below.
            combine(
                sessionManager.state,
                sessionManager.audioRecorder.elapsedTime,
                sessionManager.orchestrator.progress,
                sessionManager.cleanedText,
                sessionManager.errorMessage,
            ) { s, e, p, t, err -> StateUpdate(s, e, p, t, err) }
            .collect { (s, e, p, t, err) ->
                overlayManager?.updateState(s, e, p, t, err)

                // Only prime microphone when returning to idle, NOT when leaving idle
                if (s == SessionState.IDLE) {
                    // Runs on every emission while IDLE, so a change in any other combined flow
                    // during idle primes the recorder again.
                    sessionManager.audioRecorder.prime()
                }

                // Foreground notification
                val content = when (s) {
                    SessionState.IDLE -> "就绪 · 点击悬浮球开始记录"
                    // Elapsed seconds split into minutes and seconds, for example e = 125.7 gives
                    // 2 and 5, shown as 02:05; the default locale formats the digits.
                    SessionState.RECORDING -> String.format("记录中 %02d:%02d", (e / 60).toInt(), (e % 60).toInt())
                    SessionState.PAUSED -> String.format("已暂停 %02d:%02d", (e / 60).toInt(), (e % 60).toInt())
                    SessionState.PROCESSING -> {
                        // A negative done count marks post-processing; a positive total shows
                        // progress such as 3/8; otherwise a generic processing text is shown.
                        val (done, total) = p
                        when {
                            done < 0 -> "后处理中..."
                            total > 0 -> "转写中 $done/$total..."
                            else -> "处理中..."
                        }
                    }
                    SessionState.CONFIRMING -> {
                        when {
                            // Cleaned text wins over the error message and is cut to 30
                            // characters; with neither, a fixed failure text is used.
                            !t.isNullOrBlank() -> t.take(30)
                            !err.isNullOrBlank() -> err
                            else -> "转写失败"
                        }
                    }
                }
                // Because updateNotification drops repeated content, ticks within the same
                // displayed second do not repost the notification.
                updateNotification(content)
            }
        }
    }

    // Show overlay if permission is granted and it is enabled in settings
    private fun tryShowOverlay(app: EasyTypeApp, sessionManager: SessionManager) {
        // Checks the system overlay permission directly rather than the permission manager's flow.
        if (!Settings.canDrawOverlays(this)) {
            app.logger.warn(TAG, "无悬浮窗权限，悬浮球未显示")
            return
        }
        if (!app.settings.overlayEnabled.value) {
            app.logger.info(TAG, "悬浮球已关闭")
            return
        }
        // Prevents a second OverlayManager when this runs from both onCreate and the permission
        // collector.
        if (overlayManager != null) return

        // Each overlay gesture or panel button maps to one session manager action; tap toggles
        // recording.
        overlayManager = OverlayManager(
            context = this,
            logger = app.logger,
            onTap = {
                sessionManager.toggleRecording()
            },
            onLongPress = {
                // Copy: current session result → or recent recording with text
                val text = sessionManager.cleanedText.value
                    ?: sessionManager.currentRecording.value?.cleanedText
                if (!text.isNullOrBlank()) {
                    // Prefers the live session's cleaned text, then the current recording's
                    // cleaned text, before falling back to the database.
                    sessionManager.textInjector.copyToClipboard(text)
                    android.widget.Toast.makeText(this, "已复制到剪贴板", android.widget.Toast.LENGTH_SHORT).show()
                    app.logger.info(TAG, "long press: copied ${text.length} chars to clipboard")
                } else {
                    // Try latest completed recording
                    scope.launch {
                        // Looks up recent completed recordings for the current user, takes the
                        // first, and prefers its human-corrected text over its cleaned text.
                        val recent = app.db.recordingDao().getRecentCompleted(app.settings.currentUserId).firstOrNull()
                        val t = recent?.humanCorrectedText ?: recent?.cleanedText
                        if (!t.isNullOrBlank()) {
                            sessionManager.textInjector.copyToClipboard(t)
                            // this@EasyTypeService is needed because inside the coroutine lambda
                            // this refers to the CoroutineScope.
                            android.widget.Toast.makeText(this@EasyTypeService, "已复制到剪贴板", android.widget.Toast.LENGTH_SHORT).show()
                            app.logger.info(TAG, "long press: copied recent recording ${t.length} chars")
                        } else {
                            android.widget.Toast.makeText(this@EasyTypeService, "暂无转写结果", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            },
            onPause = { sessionManager.pauseRecording() },
            onResume = { sessionManager.resumeRecording() },
            onDiscardRecording = { sessionManager.cancelRecording() },
            onFinishRecording = { sessionManager.stopRecording() },
            onRecordAgain = { sessionManager.quickFinish() },
            onConfirmCopy = {
                val text = sessionManager.cleanedText.value
                if (text != null) sessionManager.textInjector.copyToClipboard(text)
            },
            onConfirmDiscard = { sessionManager.dismissConfirmation() },
            onCancelTranscribing = { sessionManager.cancelProcessing() },
            onIdlePanelDoubleTap = {
                // 双击面板空白区 → 打开主 App
                val intent = Intent(this, MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a service context;
                    // REORDER_TO_FRONT and SINGLE_TOP bring an existing instance forward instead
                    // of stacking a new one.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                }
                startActivity(intent)
                app.logger.info(TAG, "双击面板空白区 → 打开主 App")
            },
        )
        // Only runs when the overlay was created here, after which session manager hooks are
        // pointed at this service.
        overlayManager?.also {
            it.show()
            // Panel requests from the session manager go to whichever overlay is current at call
            // time, through the nullable field.
            sessionManager.onShowPanel = { panel, text ->
                overlayManager?.showPanel(panel)
            }
            // Session notices surface as short toasts using this service as context.
            sessionManager.onUserNotice = { message ->
                android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show()
            }
            // Prime microphone once the overlay is shown
            sessionManager.audioRecorder.prime()
            app.logger.info(TAG, "悬浮球已启动")
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service whose foreground setup failed stops and asks not to be recreated; otherwise
        // START_STICKY lets the system restart it after a kill.
        if (!foregroundReady) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    /**
     * Started-only service, so binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Hides the overlay, then replaces the session hooks with no-ops so later session
        // callbacks cannot reach this destroyed service, then cancels all collectors.
        overlayManager?.hide()
        val sessionManager = (application as EasyTypeApp).sessionManager
        sessionManager.onShowPanel = { _, _ -> }
        sessionManager.onUserNotice = { _ -> }
        scope.cancel()
        super.onDestroy()
    }

    // ------------------------------------------------------------------
    // Foreground notification
    // ------------------------------------------------------------------

    private fun updateNotification(content: String) {
        // Skip if content unchanged
        if (content == lastNotificationContent) return
        // Cache is updated before posting, so a repeat of this content is skipped next time.
        lastNotificationContent = content
        val notification = buildNotification(content)
        val manager = getSystemService(NotificationManager::class.java)
        // Reusing NOTIFICATION_ID replaces the foreground notification in place rather than adding
        // another.
        manager?.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(content: String): Notification {
        // Tapping the notification opens MainActivity; FLAG_IMMUTABLE is required for
        // PendingIntents on recent Android versions, and UPDATE_CURRENT refreshes an existing one
        // for request code 0.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Built against CHANNEL_ID, so createNotificationChannel must run first, as onCreate does
        // before startForeground.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("EasyType")
            .setContentText(content)
            .setSmallIcon(R.mipmap.ic_launcher_foreground)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW shows the notification without sound; creating a channel whose ID already
        // exists does not create a duplicate.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "EasyType 语音输入",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "后台录音和语音转文字"
        }
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    // ------------------------------------------------------------------
    // Connectivity color mapping helpers
    // ------------------------------------------------------------------

    private fun asrToArcColor(status: AsrConnectivity): Int = when (status) {
        // ONLINE and OFFLINE map to the two ring colours; every other status, such as an unknown
        // one, is grey.
        AsrConnectivity.ONLINE -> OverlayManager.connRingColor(true)
        AsrConnectivity.OFFLINE -> OverlayManager.connRingColor(false)
        else -> OverlayManager.connRingColorGrey()
    }

    private fun llmToArcColor(status: LlmConnectivity): Int = when (status) {
        LlmConnectivity.ONLINE -> OverlayManager.connRingColor(true)
        LlmConnectivity.OFFLINE -> OverlayManager.connRingColor(false)
        else -> OverlayManager.connRingColorGrey()
    }

    private fun ocrToArcColor(status: OcrConnectivity): Int = when (status) {
        OcrConnectivity.ONLINE -> OverlayManager.connRingColor(true)
        OcrConnectivity.OFFLINE -> OverlayManager.connRingColor(false)
        else -> OverlayManager.connRingColorGrey()
    }

    companion object {
        private const val TAG = "EasyTypeService"
        const val CHANNEL_ID = "easytype_foreground"
        /**
         * Shared by startForeground and updateNotification so both target one notification.
         */
        const val NOTIFICATION_ID = 1

        // ------------------------------------------------------------------
        // Helpers
        // ------------------------------------------------------------------

        fun start(context: Context): Boolean {
            // Same microphone check as onCreate, so a caller learns of refusal through a false
            // return instead of a started-then-stopped service.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                Log.i(TAG, "microphone permission missing; service not started")
                return false
            }
            val intent = Intent(context, EasyTypeService::class.java)
            return try {
                // Any exception from starting the foreground service is logged and reported as
                // false rather than thrown to the caller.
                ContextCompat.startForegroundService(context, intent)
                true
            } catch (e: Exception) {
                Log.w(TAG, "start foreground service failed", e)
                false
            }
        }

        fun stop(context: Context) {
            // Triggers onDestroy, which hides the overlay and cancels collectors.
            context.stopService(Intent(context, EasyTypeService::class.java))
        }
    }
}
