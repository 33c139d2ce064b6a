package com.elvetec.easytype.data.util

import org.json.JSONArray
import org.json.JSONObject

class SyncManager(
    internal val db: AppDatabase,
    private val logger: Logger,
    private val PUSH_BATCH: Int
) {
    /**
     * Volatile so a stop requested from another thread is seen by the running push loops.
     */
    @Volatile
    private var stopRequested = false

    private suspend fun pushGlossary(client: SupabaseClient, userId: String, epoch: Int) {
        val dirty = db.glossaryDao().fetchDirty(userId)
        if (dirty.isEmpty()) { logger.debug("SyncManager", "glossary clean, skipping push"); return }
        logger.info("SyncManager", "pushing ${dirty.size} dirty glossary items (batched)")
        var synced = 0
        // PUSH_BATCH must be positive or chunked throws; with 250 dirty rows and 100, batches are
        // 100, 100, 50.
        for (batch in dirty.chunked(PUSH_BATCH)) {
            checkEpoch(epoch)
            // Rows in unsent batches are never marked synced, so they stay dirty for the next run.
            if (stopRequested) break
            val prepared = batch.map { item ->
                item.id to JSONObject().apply {
                    put("id", item.id); put("user_id", item.userId); put("content", item.content)
                    put("created_at", millisToIso(item.createdAt)); put("updated_at", millisToIso(item.updatedAt))
                    // JSONObject.NULL keeps the key present; put with a Kotlin null would drop it.
                    put("deleted_at", item.deletedAt?.let { millisToIso(it) } ?: JSONObject.NULL)
                }
            }
            val ok = client.upsertBatch("glossary", JSONArray().apply { prepared.forEach { put(it.second) } })
            if (ok) {
                db.glossaryDao().markSynced(prepared.map { it.first })
                synced += prepared.size
            } else {
                // Batch failed as a whole — try individually so one bad row doesn't sink the chunk.
                for ((id, obj) in prepared) {
                    if (stopRequested) break
                    if (client.upsert("glossary", obj)) {
                        db.glossaryDao().markSynced(listOf(id))
                        synced++
                    }
                }
            }
        }
        // Rows skipped by a stop are counted here as failed.
        if (synced < dirty.size) logger.warn("SyncManager", "glossary push: ${dirty.size - synced}/${dirty.size} failed")
    }

    /**
     * Push dirty recordings through pushRecordingList; returns an empty set when nothing is dirty.
     */
    private suspend fun pushRecordings(client: SupabaseClient, userId: String, epoch: Int): Set<String> {
        val dirty = db.recordingDao().fetchDirty(userId)
        if (dirty.isEmpty()) { logger.debug("SyncManager", "recordings clean, skipping push"); return emptySet() }
        return pushRecordingList(client, dirty, epoch)
    }

}
