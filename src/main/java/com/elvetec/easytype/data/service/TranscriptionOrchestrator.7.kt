package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.SliceStatus
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingFileManager
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class TranscriptionOrchestrator(
    private val settings: AppSettings,
    private val db: AppDatabase,
    internal val fileManager: RecordingFileManager,
    internal val logger: Logger
) {
    companion object {
        private const val TAG = "Orchestrator"
    }

    /**
     * 原子重新转写：对录音中本机音频仍在、未标 lost 的切片（可限定 [onlySliceIndex]）重跑识别。
     * 全部成功才覆盖切片结果并重新收尾录音；任一失败则保留原结果不覆盖。
     */
    private suspend fun retranscribeAtomic(
        recordingId: String,
        onlySliceIndex: Int?,
        overrideAsrRef: ModelRef?
    ) {
        val recording = db.recordingDao().getById(recordingId)
        if (recording == null) {
            logger.warn(TAG, "retranscribe: recording $recordingId not found")
            return
        }
        // Sorting makes slices update in sliceIndex order.
        val slices = db.sliceDao().getByRecordingId(recordingId).sortedBy { it.sliceIndex }
        // A slice is skipped if it is marked LOST or its local file is gone. A null onlySliceIndex
        // means every remaining slice is a target.
        val targets = slices.filter {
            it.status != SliceStatus.LOST &&
                fileManager.fileForSlice(it.filename).exists() &&
                (onlySliceIndex == null || it.sliceIndex == onlySliceIndex)
        }
        if (targets.isEmpty()) {
            logger.warn(TAG, "retranscribe: 无可重识别的本机音频（recording=$recordingId, onlySlice=$onlySliceIndex）")
            return
        }
        val modelLabel = overrideAsrRef?.let { "${it.providerId}/${it.modelId}" } ?: "当前配置"
        logger.info(TAG, "retranscribe 开始：${targets.size} 片，模型=$modelLabel，原子提交（全成功才覆盖）")

        // 词库读取失败不影响转写，按无词库处理
        val glossary = try {
            // An empty glossary becomes null, not an empty string.
            db.glossaryDao().getAllSync(settings.currentUserId)
                .takeIf { it.isNotEmpty() }
                ?.joinToString(", ") { it.content }
        } catch (e: Exception) {
            null
        }

        // coroutineScope makes this all-or-nothing. If any slice fails, the other requests are
        // cancelled and the exception is rethrown, so we return before any slice is written.
        val fresh = try {
            coroutineScope {
                targets.map { slice ->
                    async { slice.sliceIndex to transcribeForRetranscribe(slice, overrideAsrRef, glossary) }
                }.awaitAll().toMap()
            }
        } catch (e: Exception) {
            logger.error(TAG, "retranscribe 失败，**保留原结果不覆盖**：${e.message?.take(200)}")
            return
        }

        for (slice in targets) {
            // Results are keyed by sliceIndex. If a slice has no entry, it keeps its previous text
            // and provider.
            val result = fresh[slice.sliceIndex]
            val debugProvider = result?.providerName ?: slice.provider ?: "unknown"
            val asrDebug = buildSliceAsrDebug(
                slice,
                debugProvider,
                fileManager.fileForSlice(slice.filename).length(),
                glossary,
                null,
                1,
                result?.text,
                null,
                debugInfo = result?.debugInfo
            )
            db.sliceDao().update(
                slice.copy(
                    status = SliceStatus.COMPLETED,
                    rawText = result?.text ?: slice.rawText,
                    provider = result?.providerName ?: slice.provider,
                    errorMessage = null,
                    updatedAt = System.currentTimeMillis(),
                    asrDebug = asrDebug
                )
            )
        }
        logger.info(TAG, "retranscribe 全部成功，已覆盖 ${targets.size} 片，开始重润色")
        // Finalize runs only after every target slice has been overwritten.
        finalizeRecording(recording)
    }
}
