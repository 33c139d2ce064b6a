/*
 * Exposes the recording session's flows and commands to the UI by forwarding each one to the app's
 * session manager, its recorder and orchestrator, and the three connectivity monitors. The flow
 * properties are read once, when the holder is built, and keep those references. isRealtime and
 * realtimeEngine are getters, so they are read again on every access. Beyond plain forwarding,
 * startRecording resets OCR state first, and requestConnectivityCheck sends one request to all
 * three monitors.
 */
package com.elvetec.easytype.ui.state

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.core.SessionState
import com.elvetec.easytype.core.realtime.RealtimeEngine
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.data.service.LlmConnectivityState
import com.elvetec.easytype.data.service.OcrConnectivityState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 录音/转写/结果 流暴露 + 会话命令。
 *
 * 业务状态全部委托给 [com.elvetec.easytype.core.SessionManager]，这里**仅做透传**；
 * 唯一的额外行为是 [startRecording]——每次开始新录音都先复位 OCR 状态。
 */
class RecordingStateHolder(private val app: EasyTypeApp) {

    // ── 状态流（直接透传） ──────────────────────
    val state: StateFlow<SessionState> = app.sessionManager.state
    /**
     * Comes from the recorder inside the session manager rather than from the session manager
     * itself.
     */
    val elapsedTime: StateFlow<Double> = app.sessionManager.audioRecorder.elapsedTime
    val cleanedText: StateFlow<String?> = app.sessionManager.cleanedText
    val errorMessage: StateFlow<String?> = app.sessionManager.errorMessage
    /**
     * Forwarded from the orchestrator as a pair of ints, with no conversion done here.
     */
    val progress: StateFlow<Pair<Int, Int>> = app.sessionManager.orchestrator.progress
    /**
     * This and the next two are plain Flows, so a caller has no current value to read and must
     * collect them.
     */
    val liveTranscription: Flow<String> = app.sessionManager.liveTranscription
    val slicePending: Flow<Boolean> = app.sessionManager.slicePending
    val hasFailedSlice: Flow<Boolean> = app.sessionManager.hasFailedSlice

    // ── 三段连通性（直接透传） ──────────────────
    val connectivity: StateFlow<AsrConnectivityState> = app.asrConnectivity.state
    val llmConnectivity: StateFlow<LlmConnectivityState> = app.llmConnectivity.state
    val ocrConnectivity: StateFlow<OcrConnectivityState> = app.ocrConnectivity.state

    // ── 会话命令 ──（透传）
    val isRealtime: Boolean get() = app.settings.isRealtimeTranscribe
    val realtimeEngine: RealtimeEngine get() = app.sessionManager.realtimeEngine

    /**
     * The order matters: the OCR reset finishes before the session manager starts, so the new
     * recording never sees the old OCR state.
     */
    fun startRecording() {
        // 每次新录音前先清空 OCR 状态
        app.resetOcrState()
        app.sessionManager.startRecording()
    }
    fun pauseRecording() = app.sessionManager.pauseRecording()

    /** 无文本停止 */
    fun stopRecording() = app.sessionManager.stopRecording()
    /** 带文本停止 */
    fun stopRecording(text: String) = app.sessionManager.stopRecording(text)

    /** 带文本续录 */
    fun resumeRecording(text: String) = app.sessionManager.resumeRecording(text)
    /** 无文本续录 */
    fun resumeRecording() = app.sessionManager.resumeRecording()

    fun cancelRecording() = app.sessionManager.cancelRecording()

    /** 一键输出。 */
    fun quickFinish() = app.sessionManager.quickFinish()
    /**
     * Same as the no-argument quickFinish, but hands the given text on to the session manager.
     */
    fun quickFinish(text: String) = app.sessionManager.quickFinish(text)

    fun retryFailedSlices() = app.sessionManager.retryFailedSlices()
    fun cancelProcessing() = app.sessionManager.cancelProcessing()

    fun saveEditedText(text: String) = app.sessionManager.saveEditedText(text)

    fun dismissConfirmation() = app.sessionManager.dismissConfirmation()

    fun deleteCurrentRecording() = app.sessionManager.deleteCurrentRecording()

    /** 复制到剪贴板，非 suspend。 */
    fun copyToClipboard(text: String): Boolean =
        app.sessionManager.textInjector.copyToClipboard(text)

    /**
     * Each monitor is asked for its own immediate check, in the order ASR, LLM, OCR. Results
     * arrive later on the matching connectivity flows, not from this call.
     */
    fun requestConnectivityCheck() {
        app.asrConnectivity.requestImmediateCheck()
        app.llmConnectivity.requestImmediateCheck()
        app.ocrConnectivity.requestImmediateCheck()
    }
}
