package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.Slice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

// Pulls slices from the remote store into the local database and runs the push cycle
// that sends dirty data.
// Members used here but declared elsewhere in this class:
// private suspend fun pushGlossary(client: SupabaseClient, userId: String, epoch: Int)
// private suspend fun pushRecordings(client: SupabaseClient, userId: String, epoch: Int): Set<String>
// private fun buildPullQuery(since: Long?): String
// private fun parseIsoToMillis(iso: String): Long
// private fun parseSlice(json: JSONObject): Slice
class SyncManager(
    private val db: AppDatabase,
    private val logger: Logger,
    private val errorMessage: MutableStateFlow<String?>
) {
    private var supabaseClient: SupabaseClient? = null

    // Set to ask a running push to skip its remaining steps.
    @Volatile private var stopRequested = false

    private suspend fun pullSlices(client: SupabaseClient, userId: String, since: Long?) {
        val query = buildPullQuery(since)
        val result = client.select("slices", query) as JSONArray
        logger.debug("SyncManager", "pulled ${result.length()} slices")
        val synced = mutableListOf<String>()
        for (i in 0 until result.length()) {
            val obj = result.getJSONObject(i)
            val id = obj.optString("id") ?: continue
            val remoteUpdatedAt = parseIsoToMillis(obj.optString("updated_at", null))
            val local = db.sliceDao().getById(id)
            // Pulled rows come straight from the server, so they are stored as not dirty.
            val remote = parseSlice(obj).copy(isDirty = false)
            // Unknown ids are inserted; a known id is overwritten only when the remote timestamp
            // is strictly newer, so equal or older remote rows leave the local row untouched.
            if (local == null) {
                // A failing write is logged and skipped so one bad row does not abort the pull;
                // its id stays out of the synced list.
                try {
                    db.sliceDao().insert(remote)
                    synced.add(id)
                } catch (e: Exception) {
                    logger.warn("SyncManager", "skip orphan slice $id: ${e.message}")
                }
            } else if (remoteUpdatedAt > local.updatedAt) {
                try {
                    db.sliceDao().update(remote)
                    synced.add(id)
                } catch (e: Exception) {
                    logger.warn("SyncManager", "skip orphan slice $id: ${e.message}")
                }
            }
        }
        if (synced.isNotEmpty()) {
            db.sliceDao().markSynced(synced)
        }
    }

    internal suspend fun push(userId: String, epoch: Int) {
        val client = supabaseClient ?: return
        // Cleared at the start so a stop left from an earlier run does not cut this one short.
        stopRequested = false
        logger.info("SyncManager", "pushing dirty data for $userId")
        try {
            pushGlossary(client, userId, epoch)
            // The stop flag is checked only between steps; a running glossary push always
            // finishes.
            if (!stopRequested) {
                pushRecordings(client, userId, epoch)
            }
            logger.info("SyncManager", "push completed")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors are published here rather than thrown.
            errorMessage.value = "Push: ${e.message}"
            logger.error("SyncManager", "push failed: ${e.message}")
        }
    }

}
