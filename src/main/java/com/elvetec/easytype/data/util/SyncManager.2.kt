package com.elvetec.easytype.data.util

import android.content.SharedPreferences
import com.elvetec.easytype.data.model.AppSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncManager(private val settings: AppSettings, private val scope: CoroutineScope, private val logger: Logger) {

    enum class SyncStatus {
        IDLE,
        SYNCING,
        SUCCESS,
        FAILED
    }

    /** quick sync 每次拉取 + 推送的最近记录条数 */
    private val QUICK_SYNC_COUNT = 10
    /** 启动后延迟多久执行全量同步 */
    private val FULL_SYNC_STARTUP_DELAY_MS = 30_000L

    private var prefs: SharedPreferences? = null
    private val status = MutableStateFlow(SyncStatus.IDLE)
    private val lastSyncTime = MutableStateFlow(0L)
    private val errorMessage = MutableStateFlow<String?>(null)

    private var startupFullSyncJob: Job? = null
    private var supabaseClient: SupabaseClient? = null
    private val syncMutex = Mutex()

    /**
     * 同步版本号，quickSync 每轮递增。
     * 写操作前校验 `epoch == syncEpoch`，若被新一轮同步取代则中止。
     */
    @Volatile
    private var syncEpoch = 0

    /** 当前正在运行的 quick sync 协程。 */
    private var currentSyncJob: Job? = null

    /**
     * 启动时调用的统一入口（内部维护一个 Job）：
     * 1. 立即 quick sync（拉最近 N 条 + 推送最近 N 条本地记录）
     * 2. 延迟 [FULL_SYNC_STARTUP_DELAY_MS] 后 full sync + 定时 loop
     */
    fun launchStartupSync() {
        // quick sync: 立即（用内部维护的 Job）
        launchQuickSync()

        // full sync: 延迟启动
        startupFullSyncJob?.cancel()
        // userId and autoSyncEnabled are read after the delay, so a sign-out or a disabled setting
        // during those 30 seconds stops the full sync and periodic loop.
        startupFullSyncJob = scope.launch {
            delay(FULL_SYNC_STARTUP_DELAY_MS)
            val userId = settings.currentUserId
            if (userId != "local" && settings.autoSyncEnabled) {
                logger.info("SyncManager", "startup full sync + periodic (delayed ${FULL_SYNC_STARTUP_DELAY_MS}ms)")
                sync()
                startPeriodicSync()
            }
        }
    }

    /** 取消启动 full sync job。 */
    fun stopStartupSync() {
        startupFullSyncJob?.cancel()
        startupFullSyncJob = null
    }

    /**
     * 先中断当前同步，再以 [currentSyncJob] 启动新一轮 quick sync。
     */
    fun launchQuickSync() {
        interruptCurrentSync()
        // The previous round is interrupted before the new job is stored, so currentSyncJob refers
        // only to the newest round.
        currentSyncJob = scope.launch { quickSync() }
    }

    /**
     * 快速同步：拉取最近 [QUICK_SYNC_COUNT] 条云端记录并合并到本地，
     * 然后把最近 [QUICK_SYNC_COUNT] 条本地记录推送到云端。
     * 在 [syncMutex] 内执行。
     */
    suspend fun quickSync() {
        // 自增 epoch 作为这一轮同步的身份证，写操作前据此识别是否已被新一轮取代。
        val epoch = ++syncEpoch

        // The epoch was already bumped above, so even a call that returns early here makes any
        // in-flight older round fail its next epoch check.
        val userId = settings.currentUserId
        if (userId == "local") return
        if (!isNetworkAvailable()) {
            logger.info("SyncManager", "无网络连接，跳过快速同步")
            return
        }
        // A missing client returns before taking the lock, leaving status and errorMessage as they
        // were.
        val client = supabaseClient ?: run {
            logger.warn("SyncManager", "Supabase 未配置")
            return
        }

        // 等待前一轮同步释放锁后再开始，确保读写不会交错。
        syncMutex.withLock {
            try {
                // 锁内再校验一次：等锁期间若已被取代则放弃。
                checkEpoch(epoch)

                refreshAccessToken(client)
                // SYNCING is set only after the epoch check and token refresh. A failed refresh
                // goes straight to FAILED (if still the latest round) and never shows SYNCING.
                status.value = SyncStatus.SYNCING
                errorMessage.value = null
                logger.info("SyncManager", "quick sync (最近 $QUICK_SYNC_COUNT 条) for $userId")

                withContext(Dispatchers.IO) {
                    // 1. 拉取最近 N 条云端记录
                    pullRecentRecordings(client, userId, QUICK_SYNC_COUNT, epoch)

                    // 2. 推送前再校验一次，避免 pull 后被接管时仍推送基于旧快照的状态。
                    checkEpoch(epoch)
                    pushRecentRecordings(client, userId, QUICK_SYNC_COUNT, epoch)
                }

                // 仅当仍是最新一轮同步时才更新 lastSyncTime / SUCCESS，
                // 否则由新一轮同步写最终状态。
                if (epoch == syncEpoch) {
                    val now = System.currentTimeMillis()
                    lastSyncTime.value = now
                    // The key is per user, e.g. "lastSyncTime_abc" for user "abc". If prefs is
                    // null, only the in-memory value is updated.
                    prefs?.edit()?.putLong("lastSyncTime_$userId", now)?.apply()
                    status.value = SyncStatus.SUCCESS
                }
                logger.info("SyncManager", "quick sync completed")
            } catch (e: CancellationException) {
                // 协程被取消：不覆盖 status（新 runner 掌控状态），仅传播取消
                throw e
            } catch (e: Exception) {
                // 仅当仍是最新一轮时才覆盖状态——被取代的旧协程若晚于新一轮收尾才 catch，
                // 抛出的异常会覆盖新一轮已成功的状态
                if (epoch == syncEpoch) {
                    status.value = SyncStatus.FAILED
                    errorMessage.value = e.message
                }
                logger.error("SyncManager", "quick sync failed: ${e.message}")
            }
        }
    }

    /**
     * 拉取云端最近 N 条记录（按 updated_at 降序）并合并到本地。
     */
    private suspend fun pullRecentRecordings(client: SupabaseClient, userId: String, n: Int, epoch: Int) {
        // epoch 校验由 quickSync 在 pull 完成后统一做。
        val query = "order=updated_at.desc&limit=$n"
        // For n = 10 the query is "order=updated_at.desc&limit=10", the ten most recently updated
        // rows.
        val remoteArray = client.select("recordings", query)
        logger.debug("SyncManager", "quick pull ${remoteArray.length()} recordings")

        mergePulledRecordings(remoteArray, epoch)
    }

}
