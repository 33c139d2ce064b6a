package com.elvetec.easytype.data.util

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.elvetec.easytype.data.model.AppSettings
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class SyncManager(
    private val db: AppDatabase,
    private val settings: AppSettings,
    private val logger: Logger,
    externalScope: CoroutineScope? = null
) {
    /**
     * A SupervisorJob stops one failing sync or push from cancelling the other children.
     */
    private val scope = externalScope ?: CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var supabaseClient: SupabaseClient? = null
    private var periodicSyncJob: Job? = null
    private var pushJob: Job? = null
    private var currentSyncJob: Job? = null
    private var startupFullSyncJob: Job? = null
    private var paused = false
    // 每次中断、取消或调度 push 时自增，用于识别已过期的同步
    @Volatile private var syncEpoch = 0
    @Volatile private var stopRequested = false // 标记是否收到停止请求

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null

    companion object {
        // 每 5 分钟同步一次
        private const val periodicIntervalMs = 5 * 60_000L

        /** 超过 24 小时视为需要全量同步 */
        private const val fullSyncThresholdMs = 86_400_000L

        private const val QUICK_SYNC_COUNT = 20

        /** 每批 push 200 条 */
        private const val PUSH_BATCH = 200

        private const val FULL_SYNC_STARTUP_DELAY_MS = 120000L // 启动后延迟 2 分钟执行全量同步
    }

    /** 当前同步状态 */
    val status = MutableStateFlow(SyncStatus.IDLE)

    /** 上次同步成功时间（null = 未知） */
    val lastSyncTime = MutableStateFlow<Long?>(null)

    /** 错误信息 */
    val errorMessage = MutableStateFlow<String?>(null)

    /** 同步互斥锁，防止并发同步 */
    private val syncMutex = Mutex()

    /** refreshAccessToken 专用 Mutex，防止并发刷新互相覆盖 token */
    private val refreshMutex = Mutex()

    /** 上次成功刷新 token 的时间戳 */
    private var lastTokenRefreshAt: Long = 0L

    /** UTC 的 ISO-8601 时间格式（毫秒精度） */
    private val isoOutputFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

    enum class SyncStatus { IDLE, SYNCING, SUCCESS, FAILED }

    fun cancel() {
        stopPeriodicSync()
        (scope.coroutineContext[Job] as? CompletableJob)?.cancel()
    }

    fun configure(supabaseUrl: String, supabaseKey: String, context: Context? = null) {
        supabaseClient = SupabaseClient(supabaseUrl, supabaseKey, logger).also { client ->
            // 设置 401 回调：刷新 token
            client.setOnUnauthorized {
                // The callback's return value tells the client whether the token was refreshed.
                val refreshed = refreshAccessToken(client)
                if (!refreshed) {
                    // 刷新失败时暂停认证 60 秒，避免反复调用 refresh
                    client.blockAuthFor(60_000L)
                }
                refreshed
            }
        }
        // 保存 context 用于网络检测和 SharedPreferences 持久化
        if (context != null) {
            appContext = context.applicationContext
            prefs = context.getSharedPreferences("sync_manager", Context.MODE_PRIVATE)
        }
    }

    /** 检测当前是否有网络连接 */
    private fun isNetworkAvailable(): Boolean {
        // Without a context, the network is assumed to be up. With a context, having no active
        // network counts as offline.
        val ctx = appContext ?: return true // 无 context 时默认有网
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 设置 access_token。
     */
    fun setAccessToken(token: String?) {
        supabaseClient?.setAccessToken(token)
    }

    /**
     * 录音时暂停自动同步。
     */
    fun pauseSync() {
        paused = true
        pushJob?.cancel()
        pushJob = null
        stopPeriodicSync()
        logger.info("SyncManager", "sync paused (recording)")
    }

    /**
     * 录音结束后恢复自动同步。
     */
    fun resumeSync() {
        paused = false
        // 仅恢复周期同步
        startPeriodicSync()
        logger.info("SyncManager", "sync resumed")
    }

    /** epoch 已过期（同步被中断或取消）时抛出 CancellationException */
    private fun checkEpoch(e: Int) {
        // Throwing CancellationException makes a superseded sync end the way a cancelled coroutine
        // does, so callers treat it as a normal stop.
        if (e != syncEpoch) throw CancellationException("sync superseded (epoch $e != $syncEpoch)")
    }

    /**
     * 中断当前同步：cancel 正在运行的 sync/push job，但不置 paused。
     */
    fun interruptCurrentSync() {
        syncEpoch++ // 使进行中的 checkEpoch(e) 检查失败
        currentSyncJob?.cancel()
        currentSyncJob = null
        pushJob?.cancel()
        pushJob = null
        // Only SYNCING is reset, so a SUCCESS or FAILED result stays visible.
        if (status.value == SyncStatus.SYNCING) {
            status.value = SyncStatus.IDLE
        }
    }

    /**
     * 完全停止同步：
     * 1. 中断当前进行中的 sync / push 协程
     * 2. 关闭自动调度（periodic sync、deferred push）
     */
    fun cancelSync() {
        stopRequested = true // 标记用户主动停止
        syncEpoch++ // 使进行中的 epoch 检查失败
        currentSyncJob?.cancel()
        currentSyncJob = null
        pushJob?.cancel()
        pushJob = null
        stopPeriodicSync()
        status.value = SyncStatus.IDLE
        logger.info("SyncManager", "sync cancelled by user")
    }

    /**
     * 在后台启动一次同步。
     */
    fun launchSync() {
        val userId = settings.currentUserId
        // 尝试从持久化恢复时间戳，便于 UI 即时显示（不等待网络）
        if (lastSyncTime.value == null) {
            val persisted = prefs?.getLong("lastSyncTime_$userId", 0L)
            // A stored 0, or no prefs because configure had no context, leaves the time unknown.
            lastSyncTime.value = if (persisted != null && persisted > 0L) persisted else null
        }
        scope.launch { sync() }
    }

    fun schedulePush() {
        val userId = settings.currentUserId
        // The "local" user never pushes.
        if (userId == "local" || !settings.autoSyncEnabled) {
            return
        }
        if (paused) {
            logger.info("SyncManager", "schedulePush skipped: sync paused")
            return
        }
        // 无网络时跳过调度
        if (!isNetworkAvailable()) {
            logger.info("SyncManager", "无网络连接，跳过 push")
            return
        }
        pushJob?.cancel()
        pushJob =
                scope.launch {
                    // Each call cancels the previous job while it waits here, so calls within 3
                    // seconds of each other collapse into a single push.
                    delay(3000)
                    // Bumping the epoch when the push starts makes any sync that captured an older
                    // epoch fail its next check, so the push is not overlapped by a stale sync.
                    syncEpoch++
                    val localEpoch = syncEpoch
                    // push 之前先预刷新一次 token
                    supabaseClient?.let { client -> refreshAccessToken(client) }
                    push(userId, localEpoch)
                }
    }

    suspend fun sync() {
        if (paused) {
            logger.info("SyncManager", "sync skipped: sync paused")
            return
        }
        // tryLock does not wait, so a second caller returns at once instead of queueing behind a
        // running sync.
        if (!syncMutex.tryLock()) {
            logger.info("SyncManager", "sync already in progress, skipping")
            return
        }
        try {
            syncInternal(fullSync = false)
        } finally {
            syncMutex.unlock()
        }
    }

    fun launchForceFullSync() {
        // The job is kept so that interruptCurrentSync and cancelSync can cancel it.
        currentSyncJob = scope.launch { forceFullSync() }
    }

}
