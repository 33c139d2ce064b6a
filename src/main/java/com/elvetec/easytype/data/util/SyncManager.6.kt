package com.elvetec.easytype.data.util

import android.content.Context
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pulls rows from the remote recordings table and merges them into the local database, with the
 * newer updated_at winning.
 */
class SyncManager(
    private val context: Context,
    private val logger: Logger
) {
    companion object {
        private const val TABLE = "recordings"
    }

    private val db: AppDatabase = AppDatabase.getInstance(context)
    private suspend fun pullRecordings(
        client: SupabaseClient,
        appUserId: String,
        since: Long?,
        epoch: Int
    ) {
        val query = buildPullQuery(since)
        val results = client.select(TABLE, query)
        logger.debug("SyncManager", "pulled ${results.length()} recordings")
        mergePulledRecordings(results, epoch)
    }

    private suspend fun mergePulledRecordings(
        remoteRecordings: JSONArray,
        epoch: Int
    ): List<String> {
        val mergedIds = mutableListOf<String>()

        for (i in 0 until remoteRecordings.length()) {
            // The epoch is checked before every row, not once, so a superseded pull is noticed
            // between rows.
            checkEpoch(epoch)
            val json = remoteRecordings.getJSONObject(i)
            val id = json.optString("id") ?: continue

            val remoteUpdatedAt = parseIsoToMillis(json.optString("updated_at", null))

            val local = db.recordingDao().getById(id)

            // Pulled rows are stored with the sync flag cleared; markSynced sets it afterwards
            val recording = parseRecording(json).copy(isSynced = false)

            if (local == null) {
                // Insert new recording

                // Determine polishMode from remote data
                val polishMode = if (recording.cleanedText.isNullOrBlank() || recording.cleanedText == recording.rawText) {
                    // For example, cleaned "Hello." against raw "hello" counts as LLM, and an
                    // identical or blank cleaned text counts as SIMPLE_RULE.
                    PolishMode.SIMPLE_RULE
                } else {
                    PolishMode.LLM
                }

                db.recordingDao().insert(recording.copy(polishMode = polishMode))
                mergedIds.add(id)
            } else if (remoteUpdatedAt > local.updatedAt) {
                // Remote is newer, update local but preserve user-controlled polish state
                db.recordingDao().update(recording.copy(
                // Preserve user-controlled polish state
                polishMode = local.polishMode,
                polishModelRef = local.polishModelRef))
                mergedIds.add(id)
            }
            // If local.updatedAt >= remoteUpdatedAt, keep local (NEVER overwrite polish state)
        }

        // Mark all merged records as synced
        if (mergedIds.isNotEmpty()) {
            // Only inserted or overwritten rows are marked synced. Rows where the local copy was
            // as new or newer keep their own sync flag.
            db.recordingDao().markSynced(mergedIds)
        }

        return mergedIds
    }

}
