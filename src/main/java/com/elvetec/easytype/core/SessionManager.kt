package com.elvetec.easytype.core

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.elvetec.easytype.core.engine.ContinuationLogic
import com.elvetec.easytype.core.realtime.RealtimeEngine
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.service.TranscriptionOrchestrator
import com.elvetec.easytype.data.service.context.ContextExtractor
import com.elvetec.easytype.data.service.context.ContextResult
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import com.elvetec.easytype.data.util.RecordingFileManager
import com.elvetec.easytype.data.util.SimpleRulePolisher
import com.elvetec.easytype.data.util.SyncManager
import com.elvetec.easytype.platform.AccessibilityKeyboardDismisser
import com.elvetec.easytype.platform.AudioRecorder
import com.elvetec.easytype.platform.EasyTypeAccessibilityService
import com.elvetec.easytype.platform.Haptics
import com.elvetec.easytype.platform.PermissionManager
import com.elvetec.easytype.platform.TextInjector
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Orchestrates the full recording → transcription → polish → inject flow.
 *
 * Uses a [Mutex] to protect state mutations so rapid double-taps or
 * concurrent UI events don't create race conditions.
 *
 * Observed by the overlay panel to show current state and results.
 */
class SessionManager(
    val audioRecorder: AudioRecorder,
    val orchestrator: TranscriptionOrchestrator,
    val textInjector: TextInjector,
    val permissionManager: PermissionManager,
    val contextExtractor: ContextExtractor,
    val db: AppDatabase,
    val fileManager: RecordingFileManager,
    val logger: Logger,
    val settings: AppSettings,
    val syncManager: SyncManager,
    val appContext: Context
) {
    private val _state = MutableStateFlow(SessionState.IDLE)
    val state: StateFlow<SessionState> = _state

    private val _currentRecording = MutableStateFlow<Recording?>(null)
    val currentRecording: StateFlow<Recording?> = _currentRecording

    private val _cleanedText = MutableStateFlow<String?>(null)
    val cleanedText: StateFlow<String?> = _cleanedText

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage

    /**
     * Context extraction result from the Accessibility Scene (for display in confirm panel).
     * Set before showing the panel, cleared after insertion or cancellation.
     */
    private var currentContextResult: ContextResult? = null

    /** Callback to show the overlay panel. */
    var onShowPanel: ((SessionState, ContextResult?) -> Unit)? = null

    /** Callback to surface short transient notices as toasts when the
     *  confirmation panel is not shown. May be null. */
    var onUserNotice: ((String) -> Unit)? = null

    // Job handles for cancellation
    private var processingJob: Job? = null
    private var contextJob: Job? = null

    /**
     * SupervisorJob keeps one failing launch from cancelling the others. State is written on the
     * main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Real-time engine (lazy — only created on first use)
    val realtimeEngine: RealtimeEngine by lazy {
        // The engine is created on first access, including any priorText write made when
        // realtime mode is off.
        RealtimeEngine(settings, db, logger)
    }

    /**
     * Independent state guard. [_state] is a value observed by the UI, but the
     * state machine's transition decisions must run one at a time so that
     * concurrent taps can't both see IDLE and start two recordings.
     */
    private val stateMutex = Mutex()

    /**
     * Dependency-injected callback: whether the caller wants confirm to stay open
     * on failure / success even when [AppSettings.showConfirmOnPanel] is off.
     * Default false.
     */
    var isInAppRecording: () -> Boolean = { false }

    /** Decide whether confirm should stay open after success/failure. */
    private fun shouldKeepConfirming(): Boolean =
        isInAppRecording() || settings.showConfirmOnPanel

    /**
     * Enter CONFIRMING state and kick the auto-dismiss timer.
     * Caller does NOT need to manage state transitions via mutex — _state mutation is internally locked.
     */
    private suspend fun enterConfirming(error: String? = null) {
        // The error is set only when given, so a message already present is kept when entering
        // without one.
        stateMutex.withLock {
            if (error != null) _errorMessage.value = error
            _state.value = SessionState.CONFIRMING
        }
        // Scheduling runs after the lock is released. The timer's own coroutine takes the lock
        // again before resetting.
        scheduleConfirmAutoDismiss()
    }

    /** Pending auto-dismiss timer for the confirm panel. */
    private var confirmDismissJob: Job? = null

    private fun scheduleConfirmAutoDismiss() {
        confirmDismissJob?.cancel()
        val seconds = settings.confirmAutoDismissSeconds
        // With zero or a negative value no timer is started and the panel stays until dismissed.
        if (seconds <= 0) return  // 0 = never auto-dismiss
        // Don't auto-dismiss while user's picker/popup is in-keyboard
        if (isInAppRecording()) return
        confirmDismissJob = scope.launch {
            // The setting is in seconds, so 5 waits 5000 ms before checking the state.
            delay(seconds * 1000L)
            stateMutex.withLock {
                // Only dismiss if still in CONFIRMING (user may have copied+dismissed or started a new recording)
                if (_state.value == SessionState.CONFIRMING) {
                    logger.info("SessionManager", "auto-dismissing confirm after ${seconds}s")
                    resetToIdleLocked()
                }
            }
        }
    }

    // ---- Public API ----

    /** Toggle between recording and paused states. Called from panel action bar. */
    fun toggleRecording() {
        scope.launch {
            // Read state inside the mutex so double-tap can't interleave with
            // the dispatch decision.
            val currentState = stateMutex.withLock { _state.value }
            logger.info("SessionManager", "toggleRecording() current state=$currentState")
            when (currentState) {
                SessionState.IDLE -> startRecording()
                SessionState.RECORDING -> stopRecording()
                // PAUSED: a tap of toggle resumes recording.
                SessionState.PAUSED -> resumeRecording()
                else -> logger.info("SessionManager", "ignoring toggle in state $currentState")
            }
        }
    }

    /** Start recording. */
    fun startRecording() {
        // Played immediately on tap (before coroutine) so the user feels
        // response even if the coroutine is slow to schedule.
        Haptics.play(appContext, Haptics.Kind.TICK)
        scope.launch {
            val recording = stateMutex.withLock {
                // Returning from inside withLock releases the mutex, so a second concurrent start
                // sees a non-IDLE state and stops here.
                if (_state.value != SessionState.IDLE) return@launch

                // Check microphone permission before starting
                if (!permissionManager.checkMicrophone()) {
                    logger.error("SessionManager", "microphone permission not granted")
                    _errorMessage.value = "Microphone permission required"
                    return@launch
                }

                val newRecording = Recording(
                    userId = settings.currentUserId,
                    status = RecordingStatus.RECORDING,
                    deviceId = settings.deviceId
                )
                // Per-session text state is cleared before the state turns RECORDING, so observers
                // never see the previous session's text with the new state.
                _currentRecording.value = newRecording
                _cleanedText.value = null
                _errorMessage.value = null
                _confirmedText.value = ""
                continuationSnapshot = null
                _confirmedMaxSliceIndex.value = -1
                _state.value = SessionState.RECORDING
                newRecording
            }

            // Configure audio recorder. In realtime mode PCM is fed to the
            // realtime engine while the slice path still runs alongside it.
            audioRecorder.sliceDuration = settings.sliceDuration
            if (settings.isRealtimeTranscribe) {
                // === Realtime mode ===
                realtimeEngine.begin()
                // The supplier reads screenOcrContext on each call, so OCR that arrives later is
                // still picked up.
                realtimeEngine.ocrSupplier = { orchestrator.screenOcrContext }
                audioRecorder.onPcmFrame = { frame, len -> realtimeEngine.feed(frame, len) }
                // Each slice is flushed in its own coroutine, so the recorder callback does not
                // wait on the engine.
                audioRecorder.onSliceReady = { slice ->
                    scope.launch { realtimeEngine.flushSlice(slice) }
                }
            } else {
                // === Batch mode ===
                audioRecorder.onPcmFrame = null
                audioRecorder.onSliceReady = { slice ->
                    orchestrator.onSliceReady(slice)
                }
            }
            // Persist the recording row before its first slice is written.
            audioRecorder.onBeforeFirstSlice = {
                // The database row is written just before the first slice rather than at start. A
                // start that produces no slice leaves no row.
                insertRecording(recording)
            }
            val started = audioRecorder.start(recording.id, recording.userId, scope)
            if (started) {
                logger.info("SessionManager", "recording started id=${recording.id}")
                // Sync stays paused while recording. The stop, quick-finish and cancel paths
                // resume it.
                syncManager.pauseSync()
                // Chain B is a child of this coroutine. Cancelling contextJob stops only context
                // work, while an uncaught failure in it also fails this coroutine.
                contextJob = launch { runChainB() }
            } else {
                logger.error("SessionManager", "audioRecorder.start failed — rolling back to IDLE")
                onUserNotice?.invoke("无法开始记录，麦克风可能被占用")
                // resetToIdleLocked also clears the recording created above. pauseSync was never
                // called on this path.
                stateMutex.withLock { resetToIdleLocked() }
            }
        }
    }

    /**
     * Chain B: prepare context in the background and decide when to show the panel.
     *
     *  - Neither recent-text injection nor OCR enabled: skip accessibility work,
     *    optionally dismiss the keyboard, then show the panel without context.
     *  - Otherwise: run context extraction (with the keyboard dismiss passed
     *    along), then show the panel with the extracted context.
     *
     * In both cases the panel is not shown if the session has already gone back to IDLE.
     */
    private suspend fun runChainB() {
        // Capture the current injection target before the panel shows.
        textInjector.captureTarget()

        // Build the keyboard-dismiss action once, using the accessibility service.
        val dismissKeyboard: (suspend () -> Unit)? = if (settings.dismissKeyboardOnRecord) {
            val svc = EasyTypeAccessibilityService.instance
            logger.debug("SessionManager", "dismissKeyboard: svc=${if (svc != null) "ok" else "null"}")
            if (svc != null) {
                { dismissSoftKeyboard(svc) }
            } else null
        } else {
            logger.debug("SessionManager", "dismissKeyboard: disabled (setting=${settings.dismissKeyboardOnRecord})")
            null
        }

        if (!settings.recentTextInjectionEnabled && !settings.ocrEnabled) {
            // Both features off = no accessibility work at all. Show the panel now.
            dismissKeyboard?.invoke()
            // Don't show the panel if the user stopped during the dismiss above.
            if (RecordingOrIdleFlow(state).first() == SessionState.IDLE) return
            // Yield the main dispatcher once so work already queued on it runs before the panel
            // callback.
            kotlinx.coroutines.yield()
            onShowPanel?.invoke(SessionState.RECORDING, null)
            return
        }

        // At least one accessibility feature is ON. dismissKeyboard is passed to
        // the extractor so it runs together with the extraction.
        try {
            // OCR context is cleared before extraction so neither the realtime engine's OCR
            // supplier nor the polish step sees a value from an earlier session.
            orchestrator.screenOcrContext = null
            currentContextResult = contextExtractor.extract(dismissKeyboard)
            logger.info("SessionManager", "context extraction done: source=${currentContextResult?.finalContext?.textSource}")
        } catch (e: Exception) {
            logger.warn("SessionManager", "context extraction failed: ${e.message}")
        }

        // The user may have tapped stop during extraction's long await.
        if (RecordingOrIdleFlow(state).first() == SessionState.IDLE) return
        kotlinx.coroutines.yield()
        onShowPanel?.invoke(SessionState.RECORDING, currentContextResult)
    }

    /** Short click vibration. */
    @Suppress("DEPRECATION")
    private fun vibrate() {
        try {
            // VibratorManager exists from API 31 (S). Earlier versions use the deprecated
            // VIBRATOR_SERVICE, hence the suppression.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = appContext.getSystemService(VibratorManager::class.java)
                vm?.defaultVibrator?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            } else {
                val v = appContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                v?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            }
        } catch (e: Exception) {
            logger.warn("SessionManager", "vibrate failed: ${e.message}")
        }
    }

    /** Pause recording without finalizing. */
    fun pauseRecording() {
        Haptics.play(appContext, Haptics.Kind.TICK)
        scope.launch {
            stateMutex.withLock {
                if (_state.value != SessionState.RECORDING) return@launch
                _state.value = SessionState.PAUSED
            }
            audioRecorder.pause()
            if (settings.isRealtimeTranscribe) realtimeEngine.pause()
            logger.info("SessionManager", "paused")
        }
    }

    fun resumeRecording(editedText: String? = null) {
        Haptics.play(appContext, Haptics.Kind.TICK)
        scope.launch {
            // Text edited while paused becomes the confirmed text the resumed stream continues from.
            if (editedText != null) {
                // This runs before the PAUSED check. The edited text is stored even when the
                // resume is then ignored.
                saveConfirmedText(editedText)
                logger.info("SessionManager", "resume with edited text: ${editedText.length} chars")
            }
            stateMutex.withLock {
                if (_state.value != SessionState.PAUSED) return@launch
                // Recorder and engine are resumed while the lock is held, so a concurrent stop
                // cannot run between resume and the RECORDING transition.
                audioRecorder.resume(scope)
                if (settings.isRealtimeTranscribe) realtimeEngine.resume()
                // If in continuation mode, inject confirmed text to resume accumulation
                val continuation = continuationSnapshot
                // Prior text is handed to the realtime engine again only for a continuation
                // session with non-blank confirmed text.
                if (continuation != null) {
                    val prior = _confirmedText.value
                    if (prior.isNotBlank()) {
                        realtimeEngine.priorText = prior
                        logger.info("SessionManager", "resume: re-injected prior text (${prior.length} chars)")
                    }
                }
                _state.value = SessionState.RECORDING
                logger.info("SessionManager", "resumed")
            }
        }
    }

    /** Stop recording and begin processing pipeline. */
    fun stopRecording(editedText: String? = null) {
        Haptics.play(appContext, Haptics.Kind.CONFIRM)
        scope.launch { stopRecordingInternal(editedText) }
    }

    /**
     * Stop recording: stop audio, persist state, launch processing pipeline.
     * @param editedText If non-null, saved as the confirmed text before the confirmed text is read.
     */
    private suspend fun stopRecordingInternal(editedText: String?) {
        // Flush any pending user text edits before reading confirmedText
        if (editedText != null) {
            saveConfirmedText(editedText)
        }
        // Capture confirmed text before state changes
        val prevConfirmedText = _confirmedText.value
        // Both values are read before the state changes and passed to finalizeRecording as the
        // confirmed prefix and its slice index.
        val maxConfirmedIdx = _confirmedMaxSliceIndex.value

        val recording: Recording
        stateMutex.withLock {
            // Only RECORDING or PAUSED can stop. The check and the switch to PROCESSING share one
            // lock, so a second concurrent call sees PROCESSING and returns.
            if (_state.value != SessionState.RECORDING &&
                _state.value != SessionState.PAUSED) {
                return
            }
            recording = _currentRecording.value ?: return
            _state.value = SessionState.PROCESSING
        }

        // The duration returned by the recorder replaces the stored one in the finalized copy.
        val duration = audioRecorder.stop()
        restoreKeyboard()
        syncManager.resumeSync()
        logger.info("SessionManager", "stopping recording...")

        // Update recording with real duration
        val finalizedRecording = recording.copy(
            duration = duration,
            status = RecordingStatus.RECORDED,
            updatedAt = System.currentTimeMillis()
        )
        db.recordingDao().update(finalizedRecording)
        _currentRecording.value = finalizedRecording

        logger.info("SessionManager", "state → PROCESSING, duration=${"%.1f".format(duration)}s, confirmedText=${prevConfirmedText.length} chars")

        if (settings.isRealtimeTranscribe) {
            // Realtime path
            processingJob = scope.launch { finalizeRealtimeAndDeliver(finalizedRecording, quick = false) }
        } else {
            // Normal path: full post-processing
            processingJob = scope.launch {
                try {
                    // Wait for any in-flight context extraction
                    contextJob?.let { job ->
                        logger.info("SessionManager", "waiting for context extraction...")
                        // Joining first means currentContextResult is read only after extraction has
                        // finished.
                        job.join()
                        logger.info("SessionManager", "context extraction joined")
                    }

                    logger.info("SessionManager", "calling orchestrator.finalizeRecording()")
                    val result = orchestrator.finalizeRecording(
                        recording = finalizedRecording,
                        contextResult = currentContextResult,
                        confirmedText = prevConfirmedText,
                        confirmedMaxSliceIndex = maxConfirmedIdx
                    )

                    _currentRecording.value = result
                    logger.info("SessionManager", "finalize result: status=${result.status}, cleanedText=${result.cleanedText?.take(50) ?: "(null)"}")
                    syncManager.schedulePush()

                    val text = result.cleanedText
                    // A non-COMPLETED status or blank text goes to the error path, with a fallback
                    // message when result.error is null.
                    if (result.status == RecordingStatus.COMPLETED && !text.isNullOrBlank()) {
                        _cleanedText.value = text
                        logger.info("SessionManager", "trying to inject text (${text.length} chars)")

                        val injected = textInjector.inject(text)
                        if (injected) {
                            // Injection succeeded — dismiss panel immediately
                            logger.info("SessionManager", "text injected successfully, dismissing immediately")
                            stateMutex.withLock { resetToIdleLocked() }
                        } else if (!settings.alwaysCopyToClipboard) {
                            textInjector.copyToClipboard(text)
                        }

                        // A successful injection has already reset to IDLE, so neither branch runs
                        // then.
                        if (!injected && shouldKeepConfirming()) {
                            logger.info("SessionManager", "injection failed, copied to clipboard, state → CONFIRMING")
                            enterConfirming()
                        } else if (!injected) {
                            // No confirmation panel: notify the user and go back to idle
                            logger.info("SessionManager", "injection failed, copied to clipboard, auto-confirm (no panel) → IDLE")
                            onUserNotice?.invoke("已转写，已复制到剪贴板")
                            stateMutex.withLock {
                                resetToIdleLocked()
                            }
                        }
                    } else {
                        val error = result.error ?: "Transcription failed"
                        logger.error("SessionManager", "transcription/post-processing failed: $error")
                        handleProcessingError(error)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any exception from join, finalize or injection goes through the same error
                    // handling as a failed result.
                    logger.error("SessionManager", "processing exception: ${e.message}")
                    handleProcessingError(e.message ?: "Transcription failed")
                }
            }
        }
    }

    /**
     * Finish the realtime stream, resolve the final texts, persist them and
     * deliver the result (inject, or copy + confirm / notice).
     */
    private suspend fun finalizeRealtimeAndDeliver(recording: Recording, quick: Boolean) {
        try {
            realtimeEngine.stopStream()
            audioRecorder.onPcmFrame = null
            // Wait for context extraction before polishing
            contextJob?.join()
            val contextResult = orchestrator.prepareContextForPolish(currentContextResult)
            val confirmed = _confirmedText.value
            val result = realtimeEngine.finishUp(quick, contextResult, confirmed)
            // A fresh recording also counts as a continuation once text was confirmed, for example
            // edited text saved while paused.
            val isContinuation = continuationSnapshot != null || confirmed.isNotBlank()
            val texts = ContinuationLogic.resolveFinalTexts(
                ContinuationLogic.RecordingTexts(
                    recording.rawText,
                    recording.cleanedText,
                    recording.humanCorrectedText
                ),
                result.fullText,
                result.newAddedText,
                result.rawCombined,
                confirmed,
                isContinuation
            )
            val hasContent = texts.hasContent
            // Fields the resolver leaves null keep the recording's existing values.
            val rawText = texts.rawText ?: recording.rawText
            val cleanedText = texts.cleanedText ?: recording.cleanedText
            val status = if (hasContent) RecordingStatus.COMPLETED else RecordingStatus.FAILED
            // A quick finish records rule-only polish, and a normal stop records LLM polish.
            val polishMode = if (quick) PolishMode.SIMPLE_RULE else PolishMode.LLM

            // Context used for polishing, kept on the recording for inspection
            val sb = StringBuilder()
            // The stored text has the lines "textSource: X", "contextText:", the text, a blank
            // line, "windowOCRText:", the OCR text. The LLM OCR block follows after a blank line.
            currentContextResult?.finalContext?.let { fc ->
                sb.append("textSource: ${fc.textSource}").append('\n')
                sb.append("contextText:").append('\n')
                sb.append(fc.contextText).append('\n')
                sb.append('\n')
                sb.append("windowOCRText:").append('\n')
                sb.append(fc.windowOCRText).append('\n')
            }
            orchestrator.screenOcrContext?.takeIf { it.isNotBlank() }?.let { ocr ->
                if (sb.isNotBlank()) sb.append('\n')
                sb.append("--- LLM OCR Result ---").append('\n')
                sb.append(ocr).append('\n')
            }
            // This stays null rather than empty when neither context source added anything.
            val contextDebug = sb.toString().takeIf { it.isNotBlank() }
            val debugInfo = RecordingDebugLog.replaceSection(recording.debugInfo, "Realtime", result.debugInfo)

            // dirty marks the row for the push scheduled below.
            val updated = recording.copy(
                status = status,
                rawText = rawText,
                cleanedText = cleanedText,
                provider = "dashscope_realtime",
                error = if (hasContent) null else "（未检测到有效语音内容）",
                updatedAt = System.currentTimeMillis(),
                dirty = true,
                contextText = contextDebug,
                humanCorrectedText = texts.humanCorrectedText,
                polishMode = polishMode,
                debugInfo = debugInfo
            )
            // The row is persisted before delivery, so a recording with no content is stored as
            // FAILED.
            db.recordingDao().update(updated)
            _currentRecording.value = updated
            syncManager.schedulePush()

            if (!hasContent) {
                handleProcessingError(updated.error ?: "Transcription failed")
                return
            }

            _cleanedText.value = texts.cleanedText
            val deliverText = texts.deliverText
            // On successful injection the session ends at once. Otherwise the text goes to the
            // clipboard and either the confirm panel or a notice follows.
            val injected = textInjector.inject(deliverText)
            if (injected) {
                stateMutex.withLock { resetToIdleLocked() }
                return
            }
            if (!settings.alwaysCopyToClipboard) {
                textInjector.copyToClipboard(deliverText)
            }
            if (shouldKeepConfirming()) {
                enterConfirming()
                return
            }
            onUserNotice?.invoke("已转写，已复制到剪贴板")
            stateMutex.withLock { resetToIdleLocked() }
        } catch (e: Exception) {
            logger.error("SessionManager", "realtime finalize exception: ${e.message}")
            handleProcessingError(e.message ?: "Transcription failed")
        }
    }

    /**
     * Finishes the active recording from RECORDING or PAUSED without waiting for full processing. It
     * assembles raw text from the confirmed text and completed slices, applies simple rule polishing,
     * then injects the result. The work runs on scope, so the call returns at once.
     */
    fun quickFinish(editedText: String? = null) {
        Haptics.play(appContext, Haptics.Kind.CONFIRM)
        scope.launch {
            if (editedText != null) {
                saveConfirmedText(editedText)
            }

            // Read after saveConfirmedText so that an edited text passed in is included in the
            // assembled result.
            val confirmedText = _confirmedText.value
            val confirmedMaxSliceIndex = _confirmedMaxSliceIndex.value
            var finalRecording: Recording? = null

            stateMutex.withLock {
                // Any other state returns, and PROCESSING is set under the same lock, so a second call
                // while finishing does nothing.
                if (_state.value != SessionState.RECORDING && _state.value != SessionState.PAUSED) return@launch
                _state.value = SessionState.PROCESSING

                finalRecording = _currentRecording.value ?: return@launch
            }
            // finalRecording is a var written inside the lambda, so it is rebound to a val for
            // smart-casting.
            val finalRec = finalRecording ?: return@launch

            val duration = audioRecorder.stop()
            restoreKeyboard()
            syncManager.resumeSync()

            logger.info("SessionManager", "quick finishing...")

            val stoppedRecording = finalRec.copy(
                status = RecordingStatus.RECORDED,
                duration = duration,
                updatedAt = System.currentTimeMillis(),
            )
            db.recordingDao().update(stoppedRecording)
            _currentRecording.value = stoppedRecording

            if (settings.isRealtimeTranscribe) {
                processingJob = scope.launch { finalizeRealtimeAndDeliver(stoppedRecording, quick = true) }
            } else {
                processingJob = scope.launch {
                    try {
                        try {
                            // Waiting for slices is capped at 60 s. On timeout only the slices
                            // completed so far are used.
                            withTimeout(60_000) {
                                awaitSlicesDone(finalRec)
                            }
                        } catch (e: TimeoutCancellationException) {
                            logger.error("SessionManager", "quickFinish: timeout waiting for slices")
                            // Continue with whatever slices have completed so far
                        }

                        val finalSlices = db.sliceDao().getByRecordingId(finalRec.id)
                        val completed = finalSlices
                            .filter { it.status == SliceStatus.COMPLETED }
                            .sortedBy { it.sliceIndex }
                        val priors = completed.map {
                            ContinuationLogic.PriorSlice(
                                it.sliceIndex,
                                it.status == SliceStatus.FAILED,
                                it.rawText,
                                it.error,
                            )
                        }

                        val rawText = ContinuationLogic.assembleQuickRawText(confirmedText, confirmedMaxSliceIndex, priors)
                        val polishedText = SimpleRulePolisher.fromRawText(rawText)
                        val updatedRecording = stoppedRecording.copy(
                            status = RecordingStatus.COMPLETED,
                            rawText = rawText,
                            cleanedText = polishedText,
                            polishMode = PolishMode.SIMPLE_RULE,
                            sliceCount = completed.size,
                            updatedAt = System.currentTimeMillis(),
                        )
                        db.recordingDao().update(updatedRecording)
                        _currentRecording.value = updatedRecording
                        syncManager.schedulePush()
                        logger.info("SessionManager", "quick finish: ${rawText.length} chars, ${completed.size} slices")

                        // Quick path: inject the cleaned raw text directly
                        val cleanedText = ContinuationLogic.stripForInjection(rawText)
                        _cleanedText.value = cleanedText
                        if (cleanedText.isBlank()) {
                            enterConfirming()
                        } else {
                            val injected = textInjector.inject(cleanedText)
                            // This copy is a fallback for failed injection and is skipped when
                            // alwaysCopyToClipboard is set.
                            if (!injected && !settings.alwaysCopyToClipboard) {
                                textInjector.copyToClipboard(cleanedText)
                            }
                            if (shouldKeepConfirming()) {
                                logger.info("SessionManager", "quickFinish: injected=$injected \u2192 CONFIRMING")
                                enterConfirming()
                            } else if (injected) {
                                logger.info("SessionManager", "quickFinish: injected, auto-confirm (no panel) \u2192 IDLE")
                                // The reset to idle takes stateMutex, the same lock that guards the
                                // state check above.
                                stateMutex.withLock {
                                    resetToIdleLocked()
                                }
                            } else {
                                logger.info("SessionManager", "quickFinish: copied to clipboard, auto-confirm (no panel) \u2192 IDLE")
                                onUserNotice?.invoke("\u5df2\u8f6c\u5199\uff0c\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f")
                                stateMutex.withLock {
                                    resetToIdleLocked()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        logger.error("SessionManager", "quickFinish exception: ${e.message}")
                        handleProcessingError(e.message ?: "Transcription failed")
                    }
                }
            }
        }
    }

    /** Cancel an in-progress recording, discarding all data.
     *  If continuation mode is active, restores the original recording and keeps prior slices. */
    fun cancelRecording() {
        Haptics.play(appContext, Haptics.Kind.TICK)
        scope.launch {
            // State is changed inside the mutex; the mutex is released before
            // the cleanup awaits below.
            val savedContinuation = continuationSnapshot
            val recordingToDelete = stateMutex.withLock {
                logger.info("SessionManager", "cancelling recording (continuation=${savedContinuation != null})")
                val rec = _currentRecording.value
                // Jobs are cancelled under the lock so none of them can act on the state between
                // this point and the reset below.
                processingJob?.cancel()
                contextJob?.cancel()
                // Drop state so the next toggleRecording() doesn't see RECORDING
                // while audioRecorder is mid-stop.
                _state.value = SessionState.IDLE
                _currentRecording.value = null
                _cleanedText.value = null
                _errorMessage.value = null
                currentContextResult = null
                orchestrator.screenOcrContext = null
                contextJob = null
                continuationSnapshot = null
                rec
            }
            if (recordingToDelete != null) {
                // Pending orchestrator work for this recording is cancelled before the recorder
                // itself is cancelled.
                orchestrator.cancelRecordingTasks(recordingToDelete.id)
            }
            // Hardware / realtime cleanup — independent of DB state; safe outside mutex.
            audioRecorder.cancel()
            audioRecorder.onPcmFrame = null
            if (settings.isRealtimeTranscribe) realtimeEngine.cancel()
            restoreKeyboard()
            // Resume cloud sync since recording is cancelled
            syncManager.resumeSync()
            syncManager.schedulePush()

            // Hardware and sync cleanup above run even when there was no recording. Only the
            // database branch needs one.
            if (recordingToDelete == null) return@launch

            if (savedContinuation == null) {
                // Normal cancel: soft-delete recording and its slices
                logger.info("SessionManager", "soft-deleting cancelled recording id=${recordingToDelete.id}")
                val now = System.currentTimeMillis()
                db.recordingDao().softDeleteRecording(recordingToDelete.id, now)
                db.recordingDao().softDeleteSlicesByRecording(recordingToDelete.id, now)
            } else {
                // Continuation cancel: restore recording metadata + delete new slices
                val now = System.currentTimeMillis()
                // Only slices from startSliceIndex on are dropped, so the slices recorded before
                // continuing survive. The recording row is then restored from the snapshot.
                db.sliceDao().softDeleteSlicesFrom(recordingToDelete.id, savedContinuation.startSliceIndex, now)
                db.recordingDao().update(savedContinuation.recording)
                logger.info("SessionManager", "continuation cancelled: restored recording, deleted slices >= ${savedContinuation.startSliceIndex}")
            }
        }
    }

    /** Cancel an in-progress processing, returning to the confirmation panel.
     *  State changes happen inside the mutex, task cleanup outside it. */
    fun cancelProcessing() {
        scope.launch {
            val id = stateMutex.withLock {
                logger.info("SessionManager", "cancelling processing")
                processingJob?.cancel()
                _errorMessage.value = "已取消转写"
                // This enters CONFIRMING without starting the auto-dismiss timer that
                // enterConfirming schedules.
                _state.value = SessionState.CONFIRMING
                _currentRecording.value?.id
            }
            // Cancel pending tasks for this recording
            if (id != null) orchestrator.cancelRecordingTasks(id)
            if (settings.isRealtimeTranscribe) realtimeEngine.cancel()
        }
    }

    /** Dismiss the confirmation panel without copying anything. */
    fun dismissConfirmation() {
        scope.launch {
            stateMutex.withLock {
                logger.info("SessionManager", "dismiss confirmation, state → IDLE")
                resetToIdleLocked()
            }
        }
    }

    /** Copy cleaned text to clipboard and dismiss the panel. */
    fun copyAndDismiss() {
        scope.launch {
            stateMutex.withLock {
                // _cleanedText also holds user-edited text after saveEditedText, so the edited
                // version is what gets copied.
                val t = _cleanedText.value
                if (t != null) {
                    textInjector.copyToClipboard(t)
                    logger.info("SessionManager", "copied ${t.length} chars and dismissing")
                }
                resetToIdleLocked()
            }
        }
    }

    /** Rewrite a named section of the current recording's debugInfo and persist it.
     *  No-op when there is no current recording. */
    fun replaceCurrentRecordingDebugSection(title: String, body: String) {
        // The row is re-read from the database so fields written since _currentRecording was set
        // are not overwritten with stale values. It falls back to the in-memory copy when the row
        // is absent.
        scope.launch(Dispatchers.IO) {
            val cur = _currentRecording.value ?: return@launch
            val fresh = db.recordingDao().getById(cur.id) ?: cur
            val next = RecordingDebugLog.replaceSection(fresh.debugInfo, title, body)
            val updated = fresh.copy(
                debugInfo = next,
                updatedAt = System.currentTimeMillis()
            )
            db.recordingDao().update(updated)
            withContext(Dispatchers.Main) {
                val latest = _currentRecording.value
                if (latest != null && latest.id == cur.id) {
                    _currentRecording.value = latest.copy(debugInfo = next, updatedAt = updated.updatedAt)
                }
            }
        }
    }

    /** Save user-edited text to humanCorrectedText (highest priority). */
    fun saveEditedText(text: String) {
        scope.launch {
            val current = _currentRecording.value ?: return@launch
            // This runs without the state lock and updates whatever recording is current when it
            // executes.
            val updated = current.copy(
                humanCorrectedText = text,
                updatedAt = System.currentTimeMillis(),
                dirty = true,
            )
            db.recordingDao().update(updated)
            _currentRecording.value = updated
            _cleanedText.value = text
            // Push the change to the cloud
            syncManager.schedulePush()
            logger.info("SessionManager", "saved edited text to humanCorrectedText (${text.length} chars)")
        }
    }

    /** Delete the current recording entirely: soft-delete the recording and its slices. */
    fun deleteCurrentRecording() {
        scope.launch {
            val id = stateMutex.withLock {
                val rec = _currentRecording.value
                // The id is captured before the reset, because the reset clears _currentRecording.
                resetToIdleLocked()
                rec?.id
            } ?: return@launch

            val now = System.currentTimeMillis()
            db.recordingDao().softDeleteRecording(id, now)
            db.recordingDao().softDeleteSlicesByRecording(id, now)
            syncManager.schedulePush()

            logger.info("SessionManager", "deleted recording id=$id")
        }
    }

    /** Store [text] as the confirmed text, covering every slice recorded so far. */
    private suspend fun saveConfirmedText(text: String) {
        val current = _currentRecording.value ?: return
        val slices = db.sliceDao().getByRecordingId(current.id)
        // With no slices this is -1, so liveTranscription shows every slice after the confirmed
        // text. With slices 0..3 it is 3, and only slices 4 and up are appended live.
        val maxSliceIndex = slices.maxOfOrNull { it.sliceIndex } ?: -1
        _confirmedMaxSliceIndex.value = maxSliceIndex
        _confirmedText.value = text
        logger.info("SessionManager", "confirmed text saved: ${text.length} chars, maxSliceIndex=$maxSliceIndex")
    }

    // === Continuation support ===

    private data class ContinuationSnapshot(val recording: Recording, val startSliceIndex: Int)
    private var continuationSnapshot: ContinuationSnapshot? = null

    // === Confirmed text tracking (for incremental realtime) ===

    /** All text confirmed so far in this recording session (accumulated across pauses). */
    private val _confirmedText = MutableStateFlow("")

    /** Highest sliceIndex covered by _confirmedText. */
    private val _confirmedMaxSliceIndex = MutableStateFlow(-1)

    /** Live text: confirmed text followed by one "[Segment N]" line per slice after the confirmed ones. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val liveTranscription: Flow<String> = combine(
        _currentRecording, _confirmedText, _confirmedMaxSliceIndex
    ) { record, confirmed, confirmedMaxIdx ->
        Triple(record, confirmed, confirmedMaxIdx)
    }.flatMapLatest { (record, confirmed, confirmedMaxIdx) ->
        // A null recording emits one empty string, so the live text clears instead of keeping
        // the previous recording's text.
        if (record == null) {
            flowOf("")
        } else {
            // flatMapLatest drops the previous slice observation whenever the recording, the
            // confirmed text or the confirmed index changes.
            LiveTranscriptionFlow(db.sliceDao().observeByRecordingId(record.id), confirmed, confirmedMaxIdx)
        }
    }

    /** True while any slice of the current recording is still PENDING or PROCESSING. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val slicePending: Flow<Boolean> = _currentRecording.flatMapLatest { record ->
        // With no recording nothing can be pending, so a single false is emitted.
        if (record == null) {
            flowOf(false)
        } else {
            SlicePendingFlow(db.sliceDao().observeByRecordingId(record.id))
        }
    }

    /** Returns true when any slice for the current recording has FAILED status. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val hasFailedSlice: Flow<Boolean> = _currentRecording.flatMapLatest { record ->
        if (record == null) {
            flowOf(false)
        } else {
            HasFailedSliceFlow(db.sliceDao().observeByRecordingId(record.id))
        }
    }

    /** Retry all failed slices for the current recording. */
    fun retryFailedSlices() {
        scope.launch {
            val record = _currentRecording.value ?: return@launch
            val failed = db.sliceDao().getFailedSlices(record.id)
            logger.info("SessionManager", "retrying ${failed.size} failed slices")
            for (slice in failed) {
                // Failed slices go back through the batch slice path, whichever transcription mode
                // is set.
                orchestrator.onSliceReady(slice)
            }
        }
    }

    /**
     * Continue recording on an existing recording.
     *
     * - Preserves all existing data (raw_text, cleaned_text, confirmed slices)
     * - New slices continue numbering after the max existing index
     * - Elapsed time continues from recording.duration
     */
    fun continueRecording(recording: Recording) {
        scope.launch {
            stateMutex.withLock {
                if (_state.value != SessionState.IDLE) {
                    logger.warn("SessionManager", "continueRecording ignored: state=${_state.value}")
                    return@launch
                }
                if (!permissionManager.checkMicrophone()) {
                    logger.error("SessionManager", "microphone permission not granted")
                    _errorMessage.value = "Microphone permission required"
                    return@launch
                }
                // RECORDING is claimed under the lock before the slower database work, so a
                // concurrent start is rejected.
                _state.value = SessionState.RECORDING
            }

            syncManager.pauseSync()

            // Only slices that produced a result (COMPLETED or FAILED) contribute to the prior text.
            val slices = db.sliceDao().getByRecordingId(recording.id)
            // Slices still pending are left out of the prior text. FAILED slices are passed so the
            // prior text can account for them.
            val completedSlices = slices
                .filter { it.status == SliceStatus.COMPLETED || it.status == SliceStatus.FAILED }
                .sortedBy { it.sliceIndex }
            val priorResult = ContinuationLogic.buildContinuationPrior(
                texts = ContinuationLogic.RecordingTexts(
                    rawText = recording.rawText,
                    cleanedText = recording.cleanedText,
                    humanCorrectedText = recording.humanCorrectedText,
                ),
                settledSlices = completedSlices.map {
                    ContinuationLogic.PriorSlice(
                        sliceIndex = it.sliceIndex,
                        isFailed = it.status == SliceStatus.FAILED,
                        rawText = it.rawText,
                        error = it.error,
                    )
                },
                isRealtime = settings.isRealtimeTranscribe,
            )
            val rawText = priorResult.priorText
            // With no slices this falls back to 0, so new slices start at 1. With slices 0..4,
            // startSliceIndex is 5. This differs from the -1 used for the confirmed index.
            val maxExisting = slices.maxOfOrNull { it.sliceIndex } ?: 0
            val startSliceIndex = maxExisting + 1

            _confirmedText.value = rawText
            _confirmedMaxSliceIndex.value = priorResult.confirmedMaxSliceIndex
            _cleanedText.value = null
            _errorMessage.value = null

            // Save snapshot for cancel-to-restore
            continuationSnapshot = ContinuationSnapshot(recording.copy(), startSliceIndex)

            // Set recording status back to 'recording'
            val updatedRecording = recording.copy(
                status = RecordingStatus.RECORDING,
                updatedAt = System.currentTimeMillis()
            )
            db.recordingDao().update(updatedRecording)
            _currentRecording.value = updatedRecording

            // Get existing duration for elapsed time restoration
            val existingDurationSec = recording.duration ?: 0.0

            // Configure audio recorder (same logic as startRecording)
            audioRecorder.sliceDuration = settings.sliceDuration
            // The row already exists, so the insert hook a previous startRecording may have
            // installed is cleared. Otherwise it would insert this recording again.
            audioRecorder.onBeforeFirstSlice = null

            if (settings.isRealtimeTranscribe) {
                realtimeEngine.begin()
                realtimeEngine.ocrSupplier = { orchestrator.screenOcrContext }
                // The engine is seeded with the prior text so new text continues from it.
                realtimeEngine.priorText = rawText
                audioRecorder.onPcmFrame = { frame, len -> realtimeEngine.feed(frame, len) }
                audioRecorder.onSliceReady = { slice ->
                    scope.launch { realtimeEngine.flushSlice(slice) }
                }
            } else {
                audioRecorder.onPcmFrame = null
                audioRecorder.onSliceReady = { slice -> orchestrator.onSliceReady(slice) }
            }

            // Start with existing elapsed time and start slice index
            val started = audioRecorder.start(
                recordingId = recording.id,
                userId = recording.userId,
                scope = scope,
                initialElapsedSeconds = existingDurationSec,
                startSliceIndex = startSliceIndex
            )
            if (started) {
                logger.info("SessionManager", "continueRecording id=${recording.id}, rawText=${rawText.length} chars, elapsed=${existingDurationSec}s, nextSlice=$startSliceIndex")
                // The panel is shown right away with no context. Chain B is not started, so
                // contextJob is null and later joins return immediately.
                onShowPanel?.invoke(SessionState.RECORDING, null)
            } else {
                logger.error("SessionManager", "continueRecording: audioRecorder.start failed — rolling back")
                syncManager.resumeSync()
                // The recording row was already set to RECORDING above, so it is written back from
                // the snapshot.
                continuationSnapshot?.let { snap ->
                    db.recordingDao().update(snap.recording)
                }
                onUserNotice?.invoke("无法继续录音，麦克风可能被占用")
                stateMutex.withLock { resetToIdleLocked() }
            }
        }
    }

    private suspend fun handleProcessingError(errMsg: String) {
        // The error is shown on the confirm panel when it stays open. Otherwise a notice appears
        // and the session resets.
        if (shouldKeepConfirming()) {
            enterConfirming(errMsg)
        } else {
            // No confirm panel to show the error in → toast + reset to IDLE.
            onUserNotice?.invoke("转写失败，请重试")
            stateMutex.withLock { resetToIdleLocked() }
        }
    }

    /**
     * Restore the keyboard that was dismissed by AccessibilityKeyboardDismisser.
     * Does nothing when the accessibility service isn't running.
     */
    private fun restoreKeyboard() {
        val svc = EasyTypeAccessibilityService.instance
        if (svc != null) {
            AccessibilityKeyboardDismisser.restoreAuto(svc)
        }
    }

    /** Reset all state to idle. Caller must hold [stateMutex]. */
    private fun resetToIdleLocked() {
        // Restore keyboard that was dismissed during recording
        restoreKeyboard()
        // Cancel any pending confirm auto-dismiss timer
        confirmDismissJob?.cancel()
        _state.value = SessionState.IDLE
        _currentRecording.value = null
        _cleanedText.value = null
        _errorMessage.value = null
        continuationSnapshot = null
        _confirmedText.value = ""
        _confirmedMaxSliceIndex.value = -1
        currentContextResult = null
        orchestrator.screenOcrContext = null
        // This drops the reference without cancelling the job.
        contextJob = null
        logger.info("SessionManager", "reset to IDLE")
    }
}
