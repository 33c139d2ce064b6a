package com.elvetec.easytype.data.service

import android.content.Context
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class TranscriptionOrchestrator(private val context: Context) {
    private val db = AppDatabase.getInstance(context)
    val logger = Logger(context)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later regenerate or
     * repolish calls still run; IO suits the database work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun regenerate(recordingId: String) {
        scope.launch {
            // 先确定重试模式，再按该模式重跑
            val mode = resolveRegenerateMode(recordingId)
            retryInternal(recordingId, mode)
        }
    }

    fun repolish(recordingId: String, overridePolishRef: ModelRef? = null) {
        scope.launch {
            repolishInternal(recordingId, overridePolishRef)
        }
    }

    private suspend fun repolishInternal(recordingId: String, overridePolishRef: ModelRef?) {
        val recording = db.recordingDao().getById(recordingId)
        // A missing recording is only logged; no status is written.
        if (recording == null) {
            logger.warn("Orchestrator", "repolish: recording $recordingId not found")
            return
        }

        // ─── 传了 LLM polish ref：走 LLM 整理 ───
        if (overridePolishRef != null) {
            logger.info("Orchestrator",
                "repolish(LLM)：模型=${overridePolishRef.providerId}/${overridePolishRef.modelId}")
            // An override ref sends the recording to LLM polishing and skips the rule-only path
            // entirely.
            finalizeRecording(recording, ref = overridePolishRef)
            return
        }

        // ─── 默认：纯规则模式，不调 LLM ───
        val slices = db.sliceDao().getByRecordingId(recordingId)
            .filter { it.status == com.elvetec.easytype.data.model.SliceStatus.COMPLETED }
            .sortedBy { it.sliceIndex }

        // Only completed slices, in sliceIndex order, feed the rule polisher; if that gives blank
        // text, rawText is used instead, and with no rawText the result is empty.
        val cleaned = com.elvetec.easytype.data.util.SimpleRulePolisher.fromSlices(slices).ifBlank {
            recording.rawText?.let { com.elvetec.easytype.data.util.SimpleRulePolisher.fromRawText(it) } ?: ""
        }
        logger.info("Orchestrator", "repolish(简单规则)：${slices.size} 片 → ${cleaned.length} 字")

        // The recording is marked COMPLETED even when nothing was recognised, with a placeholder
        // as polishedText, and any earlier error is cleared.
        db.recordingDao().update(
            recording.copy(
                status = RecordingStatus.COMPLETED,
                polishedText = cleaned.ifBlank { "（未检测到有效语音内容）" },
                errorMessage = null,
                updatedAt = System.currentTimeMillis(),
                isPolished = true,
                polishMode = com.elvetec.easytype.data.model.PolishMode.SIMPLE_RULE,
                polishModel = null,
                debugInfo = com.elvetec.easytype.data.util.RecordingDebugLog.replaceSection(
                    recording.debugInfo,
                    "Polish",
                    buildString {
                        appendLine("time: ${com.elvetec.easytype.data.util.RecordingDebugLog.now()}")
                        appendLine("mode: simple_rule")
                        appendLine("sourceSlices: ${slices.size}")
                        appendLine("cleanedTextChars: ${cleaned.length}")
                        appendLine()
                        appendLine("cleanedText:")
                        appendLine(cleaned)
                    }
                )
            )
        )
    }

    fun retranscribe(recordingId: String, overrideAsrRef: ModelRef? = null) {
        scope.launch {
            // Passing null rather than a slice index is what separates a whole-recording rerun
            // from retranscribeSlice.
            retranscribeAtomic(recordingId, onlySliceIndex = null, overrideAsrRef = overrideAsrRef)
        }
    }

    fun retranscribeSlice(recordingId: String, sliceIndex: Int, overrideAsrRef: ModelRef? = null) {
        scope.launch {
            retranscribeAtomic(recordingId, onlySliceIndex = sliceIndex, overrideAsrRef = overrideAsrRef)
        }
    }

}
