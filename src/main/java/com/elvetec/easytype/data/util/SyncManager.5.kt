package com.elvetec.easytype.data.util

import android.content.SharedPreferences
import com.elvetec.easytype.data.model.AppSettings
import kotlinx.coroutines.flow.MutableStateFlow

// This file holds one part of the SyncManager class: token refresh, the pull cycle,
// and the glossary pull. The members below are declared in other parts of the class.
//
// fun checkEpoch(e: Int)
// fun stopPeriodicSync()
// suspend fun pullRecordings(client: SupabaseClient, userId: String, since: Long?, epoch: Int)
// fun loadLastPullTime(userId: String): Long?
// fun saveLastPullTime(userId: String)
// fun buildPullQuery(since: Long?): String
// fun parseIsoToMillis(iso: String): Long
// fun parseGlossaryItem(json: JSONObject): GlossaryItem
class SyncManager(
    private val db: AppDatabase,
    private val settings: AppSettings,
    private val auth: SupabaseAuth,
    private val logger: Logger,
    private val audioUrlCache: AudioUrlCache? = null
) {
    private var lastTokenRefreshAt: Long = 0L
    private var prefs: SharedPreferences? = null
    private var supabaseClient: SupabaseClient? = null
    private val lastSyncTime = MutableStateFlow<Long?>(null)
    private val errorMessage = MutableStateFlow<String?>(null)

    private suspend fun doRefresh(client: SupabaseClient): Boolean {
        // With no stored refresh token, no network call is made.
        val refreshToken = settings.getRefreshToken() ?: return false
        val result = try {
            client.refreshSession(refreshToken)
        } catch (e: Exception) {
            logger.warn("SyncManager", "token refresh error: ${e.message}, using cached token")
            return false
        }
        return try {
            when {
                result.success && result.accessToken != null && result.refreshToken != null -> {
                    settings.setAccessToken(result.accessToken)
                    settings.setRefreshToken(result.refreshToken)
                    client.setAccessToken(result.accessToken)
                    lastTokenRefreshAt = System.currentTimeMillis()
                    logger.debug("SyncManager", "token refreshed")
                    true
                }
                // A rejected refresh token ends the session: sync stops, auth is cleared and the
                // current user falls back to "local".
                result.isAuthInvalid -> {
                    logger.warn("SyncManager", "refresh token invalid (${result.error}), stopping sync")
                    stopPeriodicSync()
                    settings.clearAuth()
                    if (settings.getCurrentUserId() != "local") settings.setCurrentUserId("local")
                    false
                }
                else -> {
                    logger.warn("SyncManager", "token refresh failed: ${result.error}, using cached token")
                    false
                }
            }
        } catch (e: Exception) {
            logger.warn("SyncManager", "token refresh error: ${e.message}, using cached token")
            false
        }
    }

    fun clearSyncState(userId: String) {
        // When prefs is null, only the in-memory lastSyncTime is reset.
        prefs?.edit()?.apply {
            remove("lastPullTime_$userId")
            remove("lastFullSyncTime_$userId")
            remove("lastSyncTime_$userId")
            apply()
        }
        lastSyncTime.value = null
        logger.info("SyncManager", "cleared sync state for $userId")
    }

    private suspend fun pull(userId: String, fullSync: Boolean, epoch: Int) {
        val client = supabaseClient ?: return
        logger.info("SyncManager", "pulling (${if (fullSync) "full" else "incremental"}) for $userId")
        // A full sync passes null, so buildPullQuery gets no lower time bound.
        val since = if (fullSync) null else loadLastPullTime(userId)
        try {
            pullGlossary(client, userId, since, epoch)
            pullRecordings(client, userId, since, epoch)
            // The pull time is saved only after both pulls finish. On any failure the old value
            // stays, so the next incremental pull asks for the same window again.
            saveLastPullTime(userId)
            logger.info("SyncManager", "pull completed")
        } catch (e: Exception) {
            errorMessage.value = "Pull: ${e.message}"
            logger.error("SyncManager", "pull failed: ${e.message}")
        }
    }

    private suspend fun pullGlossary(client: SupabaseClient, userId: String, since: Long?, epoch: Int) {
        val data = client.select("glossary", buildPullQuery(since))
        logger.debug("SyncManager", "pulled ${data.length()} glossary items")
        val syncIds = mutableListOf<String>()
        for (i in 0 until data.length()) {
            // Checked for every item so a pull from an outdated epoch stops partway through a
            // large result.
            checkEpoch(epoch)
            val json = data.getJSONObject(i)
            val id = json.optString("id") ?: continue
            val cloudUpdated = parseIsoToMillis(json.optString("updated_at", null))
            val dao = db.glossaryDao()
            val local = dao.getById(id)
            // Rows are written with isSynced false and flagged synced in one batch after the loop,
            // so if checkEpoch stops the loop partway, rows already written stay unsynced.
            val item = parseGlossaryItem(json).copy(isSynced = false)
            if (local == null) {
                dao.insert(item)
                syncIds.add(id)
            } else if (cloudUpdated > local.updatedAt) {
                dao.update(item)
                syncIds.add(id)
            }
        }
        if (syncIds.isNotEmpty()) db.glossaryDao().markSynced(syncIds)
    }

}
