package com.elvetec.easytype.data.util

import android.content.Context
import com.elvetec.easytype.data.model.Recording
import org.json.JSONArray
import org.json.JSONObject

class SyncManager(
    context: Context
) {
    private val db = AppDatabase.getInstance(context.applicationContext)
    private val logger: Logger = Logger.getInstance(context.applicationContext)

    /**
     * Written from another thread and read here between batches without a lock.
     */
    @Volatile
    private var stopRequested = false

    /**
     * 批量把脏录音推到云端（按批走 bulk upsert，失败逐条降级）。
     * 返回推送失败的 id 集合（成功的已在内部 markSynced）。
     */
    private suspend fun pushRecordingList(
        client: SupabaseClient,
        recordings: List<Recording>,
        epoch: Int
    ): Set<String> {
        if (recordings.isEmpty()) return emptySet()
        logger.info("SyncManager", "pushing ${recordings.size} dirty recordings (batched)")
        val pushed = HashSet<String>()
        // With PUSH_BATCH at 100, 250 recordings go out as 100, 100 and 50.
        for (batch in recordings.chunked(PUSH_BATCH)) {
            checkEpoch(epoch)
            if (stopRequested) break
            // 先把批次转成 JSON，备份路径复用
            val jsonBatch = batch.map { r ->
                r.id to JSONObject().apply {
                    put("id", r.id)
                    put("user_id", r.userId)
                    put("status", r.status.name.lowercase())
                    // JSONObject.NULL keeps the key with an explicit null, since org.json drops a
                    // key when put with a Kotlin null.
                    put("duration", r.duration ?: JSONObject.NULL)
                    put("slice_count", r.sliceCount)
                    put("raw_text", r.rawText ?: JSONObject.NULL)
                    put("cleaned_text", r.cleanedText ?: JSONObject.NULL)
                    put("provider", r.provider ?: JSONObject.NULL)
                    put("device_id", r.deviceId ?: JSONObject.NULL)
                    put("error", r.error ?: JSONObject.NULL)
                    put("context_text", r.contextText ?: JSONObject.NULL)
                    put("post_process_raw_output", r.postProcessRawOutput ?: JSONObject.NULL)
                    put("human_corrected_text", r.humanCorrectedText ?: JSONObject.NULL)
                    put("deleted_at", r.deletedAt?.let { millisToIso(it) } ?: JSONObject.NULL)
                    put("created_at", millisToIso(r.createdAt))
                    put("updated_at", millisToIso(r.updatedAt))
                }
            }
            val ok = client.upsertBatch("recordings", JSONArray().apply { jsonBatch.forEach { put(it.second) } })
            if (ok) {
                // Rows are marked synced only after the server accepts them.
                db.recordingDao().markSynced(jsonBatch.map { it.first })
                pushed.addAll(jsonBatch.map { it.first })
            } else {
                // 批量失败降级逐条
                for ((id, json) in jsonBatch) {
                    // A stop during the one-by-one fallback leaves the rest of this batch
                    // unmarked.
                    if (stopRequested) break
                    if (client.upsert("recordings", json)) {
                        db.recordingDao().markSynced(listOf(id))
                        pushed.add(id)
                    }
                }
            }
        }
        // Ids left unsent by a stop request also count as failed, so the result covers every input
        // not confirmed pushed, not only rejected uploads.
        val failed = recordings.map { it.id }.toHashSet()
        failed.removeAll(pushed)
        if (failed.isNotEmpty()) {
            logger.warn("SyncManager", "recordings push: ${failed.size}/${recordings.size} failed")
        }
        return failed
    }

}
