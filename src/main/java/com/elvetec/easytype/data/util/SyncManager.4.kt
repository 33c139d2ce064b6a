package com.elvetec.easytype.data.util

import android.content.SharedPreferences
import com.elvetec.easytype.data.model.AppSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class SyncManager(
    private val settings: AppSettings,
    private val periodicIntervalMs: Long
) {
    companion object {
        private const val TAG = "SyncManager"
    }

    private val logger = Logger()
    private val status = MutableStateFlow(SyncStatus.IDLE)
    private val lastSyncTime = MutableStateFlow<Long?>(null)
    private val errorMessage = MutableStateFlow<String?>(null)
    private val scope = CoroutineScope(Dispatchers.IO)

    private var prefs: SharedPreferences? = null
    private var supabaseClient: SupabaseClient? = null
    private var periodicSyncJob: Job? = null

    private val refreshMutex = Mutex()
    private var lastTokenRefreshAt = 0L
    @Volatile private var syncEpoch = 0

    enum class SyncStatus { IDLE, SYNCING, SUCCESS, FAILED }

    private suspend fun syncInternal(forceFull: Boolean) {
        // Each call takes a new epoch before any early return, so a newer run, even a skipped one,
        // keeps an older run from publishing its result.
        val epoch = ++syncEpoch
        val userId = settings.currentUserId
        if (userId == "local") return

        if (!isNetworkAvailable()) {
            logger.info(TAG, "无网络连接，跳过同步")
            return
        }

        val client = supabaseClient ?: run {
            logger.warn(TAG, "Supabase 未配置")
            return
        }

        refreshAccessToken(client)

        // This is set only after the early returns, so skipped runs leave the status unchanged.
        status.value = SyncStatus.SYNCING
        errorMessage.value = null

        val needFullSync = forceFull || isFullSyncNeeded(userId)
        logger.info(TAG, "${if (needFullSync) "full" else "incremental"} sync for $userId")

        try {
            withContext(Dispatchers.IO) {
                pull(userId, needFullSync, epoch)
                // This is saved only after pull returns, so a failed pull leaves the next run
                // needing a full sync again.
                if (needFullSync) saveLastFullSyncTime(userId)
                push(userId, epoch)
            }

            // Only the most recent sync run may publish its outcome
            if (epoch == syncEpoch) {
                val now = System.currentTimeMillis()
                lastSyncTime.value = now
                prefs?.edit()?.putLong("lastSyncTime_$userId", now)?.apply()
                status.value = SyncStatus.SUCCESS
            }
            logger.info(TAG, "sync completed")

        } catch (e: CancellationException) {
            // Cancellation is rethrown so that cancelling the job stops the run instead of being
            // reported as FAILED.
            throw e
        } catch (e: Exception) {
            if (epoch == syncEpoch) {
                status.value = SyncStatus.FAILED
                errorMessage.value = e.message
            }
            logger.error(TAG, "sync failed: ${e.message}")
        }
    }

    fun startPeriodicSync() {
        // Stopping first means repeated calls never leave two loops running.
        stopPeriodicSync()
        if (!settings.autoSyncEnabled) {
            logger.info(TAG, "自动同步已关闭，不启动周期同步")
            return
        }

        val userId = settings.currentUserId
        if (lastSyncTime.value == null) {
            // A stored 0 means no sync yet and becomes null.
            lastSyncTime.value = prefs?.getLong("lastSyncTime_$userId", 0)?.takeIf { it > 0 }
        }

        periodicSyncJob = scope.launch {
            while (isActive) {
                // The first periodic sync happens one interval after start.
                delay(periodicIntervalMs)
                if (settings.currentUserId != "local") {
                    logger.info(TAG, "periodic sync triggered")
                    // A failed run must not stop the loop
                    try { sync() } catch (e: Exception) {}
                }
            }
        }
    }

    fun stopPeriodicSync() {
        if (periodicSyncJob != null) {
            logger.info(TAG, "stopped periodic sync")
        }
        periodicSyncJob?.cancel()
        periodicSyncJob = null
    }

    private suspend fun refreshAccessToken(client: SupabaseClient) = refreshMutex.withLock {
        val now = System.currentTimeMillis()
        // Within 5 s of the last refresh, the stored token is reused instead of refreshing again.
        // The mutex makes concurrent callers wait for one refresh.
        if (now - lastTokenRefreshAt < 5000L) {
            settings.accessToken?.let { client.setAccessToken(it) }
            return@withLock true
        }

        doRefresh(client)
    }
}
