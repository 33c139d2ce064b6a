package com.elvetec.easytype.data.util

import android.content.Context
import android.content.SharedPreferences
import com.elvetec.easytype.data.model.AppSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex

class SyncManager(private val context: Context) {

    private var supabaseClient: SupabaseClient? = null
    private var prefs: SharedPreferences? = null
    private val db: AppDatabase
    private val settings: AppSettings
    private val logger: Logger
    private val lastSyncTime: MutableStateFlow<Long>
    private val status: MutableStateFlow<SyncStatus>
    private val errorMessage: MutableStateFlow<String?>
    private val scope: CoroutineScope
    private var currentSyncJob: Job? = null
    @Volatile private var stopRequested = false

    // 互斥锁：防止并发同步
    private val syncMutex: Mutex

    // epoch 计数器：旧同步写回前检查 epoch，不匹配则丢弃
    @Volatile private var syncEpoch: Int = 0

    enum class SyncStatus { IDLE, SYNCING, SUCCESS, FAILED }

    /** 推送最近 N 条脏记录到云端（不做任何拉取）。 */
    private suspend fun pushRecentRecordings(client: SupabaseClient, userId: String, limit: Int, epoch: Int) {
        stopRequested = false

        val latestDirty = db.recordingDao().fetchRecentDirty(userId, limit)
        if (latestDirty.isEmpty()) {
            logger.debug("SyncManager", "quick push: recordings clean, skipping")
            return
        }
        pushRecordingList(client, latestDirty, epoch)
    }

    /** 强制全量同步；已有同步在进行时跳过 */
    suspend fun forceFullSync() {
        if (!syncMutex.tryLock()) {
            logger.info("SyncManager", "sync already in progress, skipping")
            return
        }
        try {
            syncInternal(force = true)
        } finally {
            syncMutex.unlock()
        }
    }

    /** 非阻塞版：后台启动云端镜像，不挂起调用方 */
    fun launchMirrorToCloud() {
        // The previous job reference is replaced without being cancelled.
        currentSyncJob = scope.launch { mirrorToCloud() }
    }

    /**
     * 将本地列表镜像推送到云端。
     * 已有同步在进行时直接跳过，不与自动同步并发。
     */
    suspend fun mirrorToCloud() {
        // The epoch is bumped before any early return, so even a skipped call stops an older,
        // still-running mirror from writing its result.
        syncEpoch++
        val myEpoch = syncEpoch

        val userId = settings.currentUserId
        if (userId == "local") return
        if (!isNetworkAvailable()) {
            logger.info("SyncManager", "无网络连接，跳过镜像")
            return
        }
        val client = supabaseClient ?: return

        // tryLock never waits: a second caller returns at once instead of queueing. The lock is
        // taken after the early returns, so those paths need no unlock.
        if (!syncMutex.tryLock()) {
            logger.info("SyncManager", "sync already in progress, skipping")
            return // 当前有其他操作在运行，跳过镜像
        }

        try {
            refreshAccessToken(client)
            status.value = SyncStatus.SYNCING
            errorMessage.value = null
            withContext(Dispatchers.IO) {
                mirrorToCloudWork(client, userId, this@SyncManager, myEpoch)
            }

            // Only the newest call records success; an older mirror that finishes after a newer
            // one has started leaves the time and status alone.
            if (myEpoch == syncEpoch) {
                val syncTime = System.currentTimeMillis()
                lastSyncTime.value = syncTime
                // Stored per user, e.g. "lastSyncTime_" + userId.
                prefs?.edit()?.putLong("lastSyncTime_" + userId, syncTime)?.apply()
                status.value = SyncStatus.SUCCESS
            }
            logger.info("SyncManager", "mirror-to-cloud completed")
        } catch (e: CancellationException) {
            throw e // 协程取消必须向上传播，不可吞掉
        } catch (e: Exception) {
            // A stale run's failure is logged but does not overwrite the newer run's status.
            if (myEpoch == syncEpoch) status.value = SyncStatus.FAILED
            if (myEpoch == syncEpoch) errorMessage.value = e.message
            logger.error("SyncManager", "mirror-to-cloud failed: ${e.message}")
        } finally {
            syncMutex.unlock()
        }
    }
}
