/*
 * Keeps the local recordings, glossary and slices tables in step with the matching Supabase tables
 * for the current user, by pulling rows changed on the server and pushing rows the local DAOs
 * report as dirty. Scheduled push, quick sync, incremental or full sync, cloud mirror and the
 * periodic loop all go through the same merge and batched-upsert code. Each run takes a fresh
 * value of syncEpoch, so a newer run or an interrupt makes the older one throw at its next
 * checkEpoch, and only the newest run may publish its status. syncMutex stops quick, full and
 * mirror runs from overlapping, but scheduled pushes run outside it, and stopRequested lets
 * cancelSync stop push loops between batches. configure must be called first: with no client every
 * network path returns early, and with no context the network check passes and no timestamps are
 * saved.
 */
package com.elvetec.easytype.data.util

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.GlossaryItem
import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * db is internal rather than private so that the top-level mirrorToCloud extension at the end can
 * reach it. The same holds for push. When no externalScope is given, the manager builds its own IO
 * scope.
 */
class SyncManager(
    internal val db: AppDatabase,
    private val settings: AppSettings,
    private val logger: Logger,
    externalScope: CoroutineScope? = null
) {
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling its siblings. cancel()
     * cancels this job when it is a CompletableJob, which is the case for the scope built here.
     * Once it is cancelled, later launches in the scope are cancelled at once.
     */
    private val scope = externalScope ?: CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Null until configure runs. Every pull, push and sync path checks it and returns quietly
     * while it is null.
     */
    private var supabaseClient: SupabaseClient? = null
    /**
     * Owned by startPeriodicSync and stopPeriodicSync. At most one loop exists, because start
     * stops the previous one first.
     */
    private var periodicSyncJob: Job? = null
    /**
     * Holds the delayed push from schedulePush. Each new schedulePush, and each call to pauseSync,
     * interruptCurrentSync or cancelSync, cancels it.
     */
    private var pushJob: Job? = null
    /**
     * Set by launchQuickSync, launchForceFullSync and launchMirrorToCloud so that
     * interruptCurrentSync and cancelSync can cancel the run. Runs started by launchSync or by the
     * periodic loop are not stored here, so only the epoch check stops them.
     */
    private var currentSyncJob: Job? = null
    /**
     * The delayed full-sync part of launchStartupSync. Only launchStartupSync and stopStartupSync
     * touch it.
     */
    private var startupFullSyncJob: Job? = null
    /**
     * Read only by sync() and schedulePush. quickSync, forceFullSync and mirrorToCloud go ahead
     * even while it is set.
     */
    private var paused = false
    // 每次中断、取消或调度 push 时自增，用于识别已过期的同步
    @Volatile private var syncEpoch = 0
    /**
     * Set by cancelSync. push and pushRecentRecordings reset it to false when they start. The push
     * methods and the glossary and recording batch loops check it so they can stop between batches
     * or between single-row retries.
     */
    @Volatile private var stopRequested = false // 标记是否收到停止请求

    /**
     * Stored only when configure gets a context. It is the application context, so an Activity
     * passed in is not kept alive by the manager.
     */
    private var appContext: Context? = null
    /**
     * Holds the lastSyncTime_, lastPullTime_ and lastFullSyncTime_ keys, each with the user id as
     * suffix. While it is null, every save is skipped and every load yields "never".
     */
    private var prefs: SharedPreferences? = null

    companion object {
        // 每 5 分钟同步一次
        private const val periodicIntervalMs = 5 * 60_000L

        /** 超过 24 小时视为需要全量同步 */
        private const val fullSyncThresholdMs = 86_400_000L

        /**
         * quickSync uses it both as the limit for the pull ordered by updated_at and as the limit
         * on dirty recordings pushed.
         */
        private const val QUICK_SYNC_COUNT = 20

        /** 每批 push 200 条 */
        private const val PUSH_BATCH = 200

        /**
         * The number is in milliseconds: 120000 ms is 2 minutes.
         */
        private const val FULL_SYNC_STARTUP_DELAY_MS = 120000L // 启动后延迟 2 分钟执行全量同步

        /**
         * Used by syncInternal and the periodic-loop methods. The other methods pass the same text
         * as a literal.
         */
        private const val TAG = "SyncManager"

        /**
         * Read only by pullRecordings. The push paths name the "recordings" table directly.
         */
        private const val TABLE = "recordings"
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

    /**
     * SYNCING is set when a run starts. SUCCESS and FAILED are written only by a run whose epoch
     * is still current. interruptCurrentSync and cancelSync put the state back to IDLE.
     */
    enum class SyncStatus { IDLE, SYNCING, SUCCESS, FAILED }

    /**
     * Stops the periodic loop and then cancels the whole scope. Coroutines started afterwards
     * through this manager's scope are cancelled immediately, so treat this as final teardown.
     */
    fun cancel() {
        stopPeriodicSync()
        (scope.coroutineContext[Job] as? CompletableJob)?.cancel()
    }

    /**
     * Each call builds a new client, replacing the old one. The 401 hook hands the refresh result
     * back to the client. When a refresh fails, authentication is blocked for 60 seconds so a
     * burst of 401s does not keep calling the refresh endpoint.
     */
    fun configure(supabaseUrl: String, supabaseKey: String, context: Context? = null) {
        supabaseClient = SupabaseClient(supabaseUrl, supabaseKey, logger).also { client ->
            // 设置 401 回调：刷新 token
            client.onUnauthorized = {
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
            // The application context is kept so the manager does not hold on to a short-lived
            // context.
            appContext = context.applicationContext
            // Per-user timestamps live in the private "sync_manager" preferences file.
            prefs = context.getSharedPreferences("sync_manager", Context.MODE_PRIVATE)
        }
    }

    /** 检测当前是否有网络连接 */
    private fun isNetworkAvailable(): Boolean {
        // If no context was configured, every network check passes, and the request itself is left
        // to fail.
        val ctx = appContext ?: return true // 无 context 时默认有网
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return true
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        // The check only asks whether the network claims internet capability. A network that
        // claims it but cannot reach the server still passes, and the request fails later.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * 设置 access_token。
     */
    fun setAccessToken(token: String?) {
        // Does nothing before configure. The token is not stored in settings here; doRefresh is
        // what writes settings.
        supabaseClient?.accessToken = token
    }

    /**
     * 录音时暂停自动同步。
     */
    fun pauseSync() {
        // Only the pending push and the periodic loop are stopped. A sync already running, or one
        // held in currentSyncJob, keeps going.
        paused = true
        // A push cancelled here is not rescheduled by resumeSync. The next schedulePush or sync
        // picks up the dirty rows.
        pushJob?.cancel()
        pushJob = null
        stopPeriodicSync()
        logger.info("SyncManager", "sync paused (recording)")
    }

    /**
     * 录音结束后恢复自动同步。
     */
    fun resumeSync() {
        // Only the periodic loop comes back, and startPeriodicSync still refuses to start it when
        // auto-sync is disabled.
        paused = false
        // 仅恢复周期同步
        startPeriodicSync()
        logger.info("SyncManager", "sync resumed")
    }

    /** epoch 已过期（同步被中断或取消）时抛出 CancellationException */
    private fun checkEpoch(e: Int) {
        // On the JVM, the coroutine CancellationException is this same type. So every catch block
        // here that rethrows CancellationException lets a superseded run exit without touching
        // status. The periodic loop's catch of Exception swallows it instead.
        if (e != syncEpoch) throw CancellationException("sync superseded (epoch $e != $syncEpoch)")
    }

    /**
     * 中断当前同步：cancel 正在运行的 sync/push job，但不置 paused。
     */
    fun interruptCurrentSync() {
        // Bumping the epoch stops runs that are not held in currentSyncJob, such as a launchSync
        // run, at their next checkEpoch, even though they are not cancelled.
        syncEpoch++ // 使进行中的 checkEpoch(e) 检查失败
        currentSyncJob?.cancel()
        currentSyncJob = null
        pushJob?.cancel()
        pushJob = null
        // The state moves back to IDLE only from SYNCING, so a SUCCESS or FAILED shown to the user
        // survives an interrupt.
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
        // Push loops that are already running see this flag and stop between batches. The next
        // push resets it, so it does not block future pushes.
        stopRequested = true // 标记用户主动停止
        syncEpoch++ // 使进行中的 epoch 检查失败
        currentSyncJob?.cancel()
        currentSyncJob = null
        pushJob?.cancel()
        pushJob = null
        // The periodic loop is stopped, but startupFullSyncJob is not. stopStartupSync cancels
        // that part.
        stopPeriodicSync()
        status.value = SyncStatus.IDLE
        logger.info("SyncManager", "sync cancelled by user")
    }

    /**
     * 在后台启动一次同步。
     */
    fun launchSync() {
        // The user id is read at call time and used only as the suffix of the persisted key.
        val userId = settings.currentUserId
        // 尝试从持久化恢复时间戳，便于 UI 即时显示（不等待网络）
        if (lastSyncTime.value == null) {
            // A stored 0 means "never synced", so it maps to null instead of the epoch.
            val persisted = prefs?.getLong("lastSyncTime_$userId", 0L)
            lastSyncTime.value = if (persisted != null && persisted > 0L) persisted else null
        }
        // The job is not stored, so interruptCurrentSync cannot cancel this run and can only
        // outdate it through the epoch.
        scope.launch { sync() }
    }

    /**
     * Works as a debounce. Each call cancels the previous pending job, so three calls made 1 s
     * apart lead to a single push 3 s after the last call.
     */
    fun schedulePush() {
        val userId = settings.currentUserId
        // The "local" user and a disabled auto-sync setting never push. userId is captured here,
        // so the push later targets the user who was current at scheduling time.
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
        // Replacing the job here is what merges bursts of calls into one push.
        pushJob?.cancel()
        pushJob =
                scope.launch {
                    // If the job is cancelled during the delay, nothing below runs, including the
                    // epoch bump.
                    delay(3000)
                    // The bump happens only after the delay. It makes any running sync fail its
                    // next checkEpoch, so that run neither publishes status nor keeps pushing from
                    // an old snapshot.
                    syncEpoch++
                    val localEpoch = syncEpoch
                    // push 之前先预刷新一次 token
                    supabaseClient?.let { client -> refreshAccessToken(client) }
                    // This push does not take syncMutex, so it can overlap a quick or full run
                    // that was just outdated by the bump above.
                    push(userId, localEpoch)
                }
    }

    suspend fun sync() {
        // A call made while paused returns before it touches the mutex or the epoch.
        if (paused) {
            logger.info("SyncManager", "sync skipped: sync paused")
            return
        }
        // tryLock makes a second caller return at once instead of waiting. quickSync, by contrast,
        // waits for the lock.
        if (!syncMutex.tryLock()) {
            logger.info("SyncManager", "sync already in progress, skipping")
            return
        }
        try {
            syncInternal(forceFull = false)
        } finally {
            // The lock is released even when syncInternal throws, including the
            // CancellationException from checkEpoch.
            syncMutex.unlock()
        }
    }

    fun launchForceFullSync() {
        // The previous run is not interrupted first. If one still holds syncMutex, forceFullSync
        // just returns.
        currentSyncJob = scope.launch { forceFullSync() }
    }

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
        // during the delay stops the full sync and periodic loop.
        startupFullSyncJob = scope.launch {
            // Cancelling this job during the 2-minute wait ends it before any sync or loop starts.
            delay(FULL_SYNC_STARTUP_DELAY_MS)
            val userId = settings.currentUserId
            if (userId != "local" && settings.autoSyncEnabled) {
                logger.info("SyncManager", "startup full sync + periodic (delayed ${FULL_SYNC_STARTUP_DELAY_MS}ms)")
                // A round superseded during its pull still goes on to start the periodic loop.
                try { sync() } catch (e: CancellationException) { if (!isActive) throw e }
                // startPeriodicSync checks autoSyncEnabled again and stops any existing loop
                // before it starts a new one.
                startPeriodicSync()
            }
        }
    }

    /** 取消启动 full sync job。 */
    fun stopStartupSync() {
        // Only the delayed part is stopped. The quick sync started by launchStartupSync stays in
        // currentSyncJob.
        startupFullSyncJob?.cancel()
        startupFullSyncJob = null
    }

    /**
     * 先中断当前同步，再以 [currentSyncJob] 启动新一轮 quick sync。
     */
    fun launchQuickSync() {
        // The previous run is outdated and cancelled first. quickSync then bumps the epoch once
        // more for itself.
        interruptCurrentSync()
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

        // The epoch was already bumped above, so even a call that returns here for the "local"
        // user outdates any run still in progress.
        val userId = settings.currentUserId
        if (userId == "local") return
        if (!isNetworkAvailable()) {
            logger.info("SyncManager", "无网络连接，跳过快速同步")
            return
        }
        val client = supabaseClient ?: run {
            logger.warn("SyncManager", "Supabase 未配置")
            return
        }

        // 等待前一轮同步释放锁后再开始，确保读写不会交错。
        syncMutex.withLock {
            // A checkEpoch failure inside this try reaches the CancellationException branch and is
            // rethrown, so a run outdated while waiting for the lock leaves without setting
            // SYNCING.
            try {
                // 锁内再校验一次：等锁期间若已被取代则放弃。
                checkEpoch(epoch)

                // The result is ignored. When the refresh fails, the run goes on with whatever
                // token the client already has.
                refreshAccessToken(client)
                status.value = SyncStatus.SYNCING
                errorMessage.value = null
                logger.info("SyncManager", "quick sync (最近 $QUICK_SYNC_COUNT 条) for $userId")

                // The pull and the push both run on the IO dispatcher, whichever dispatcher called
                // quickSync.
                withContext(Dispatchers.IO) {
                    // 1. 拉取最近 N 条云端记录
                    pullRecentRecordings(client, userId, QUICK_SYNC_COUNT, epoch)

                    // 2. 推送前再校验一次，避免 pull 后被接管时仍推送基于旧快照的状态。
                    checkEpoch(epoch)
                    // Only recordings are pushed here. Dirty glossary items and slices wait for
                    // the next full or incremental push.
                    pushRecentRecordings(client, userId, QUICK_SYNC_COUNT, epoch)
                }

                // 仅当仍是最新一轮同步时才更新 lastSyncTime / SUCCESS，
                // 否则由新一轮同步写最终状态。
                if (epoch == syncEpoch) {
                    // The same timestamp goes to the in-memory flow and to the persisted key, so
                    // launchSync can show it after a restart.
                    val now = System.currentTimeMillis()
                    lastSyncTime.value = now
                    prefs?.edit()?.putLong("lastSyncTime_$userId", now)?.apply()
                    status.value = SyncStatus.SUCCESS
                }
                // This is logged even when a newer run outdated this one and status was left
                // alone.
                logger.info("SyncManager", "quick sync completed")
            } catch (e: CancellationException) {
                // 协程被取消：不覆盖 status（新 runner 掌控状态），仅传播取消
                throw e
            } catch (e: Exception) {
                // 仅当仍是最新一轮时才覆盖状态——被取代的旧协程若晚于新一轮收尾才 catch，
                // 抛出的异常会覆盖新一轮已成功的状态
                if (epoch == syncEpoch) {
                    // A failure in an outdated run is logged but does not overwrite the newer
                    // run's status or message.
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
        // The query sorts by updated_at in descending order and takes the first n rows, so the
        // cloud rows changed most recently are the ones merged.
        val remoteArray = client.select("recordings", query)
        logger.debug("SyncManager", "quick pull ${remoteArray.length()} recordings")

        // The merge checks the epoch for each row, so a newer run can stop it partway.
        mergePulledRecordings(remoteArray, epoch)
    }

    /** 推送最近 N 条脏记录到云端（不做任何拉取）。 */
    private suspend fun pushRecentRecordings(client: SupabaseClient, userId: String, limit: Int, epoch: Int) {
        // The reset keeps an earlier cancelSync from stopping this push, and it stops any
        // still-running push that relied on the flag.
        stopRequested = false

        // Fetches at most limit dirty recordings for this user. Older dirty rows beyond the limit
        // wait for a full push.
        val latestDirty = db.recordingDao().fetchRecentDirty(userId, limit)
        if (latestDirty.isEmpty()) {
            logger.debug("SyncManager", "quick push: recordings clean, skipping")
            return
        }
        // The set of failed ids that comes back is ignored, because quick sync pushes no slices.
        pushRecordingList(client, latestDirty, epoch)
    }

    /** 强制全量同步；已有同步在进行时跳过 */
    suspend fun forceFullSync() {
        // Unlike sync(), this does not check paused, so a forced full sync runs even while
        // recording.
        if (!syncMutex.tryLock()) {
            logger.info("SyncManager", "sync already in progress, skipping")
            return
        }
        try {
            // forceFull = true skips isFullSyncNeeded and pulls with no since filter.
            syncInternal(forceFull = true)
        } finally {
            syncMutex.unlock()
        }
    }

    /** 非阻塞版：后台启动云端镜像，不挂起调用方 */
    fun launchMirrorToCloud() {
        // Stored in currentSyncJob so interruptCurrentSync and cancelSync can cancel the mirror.
        currentSyncJob = scope.launch { mirrorToCloud() }
    }

    /**
     * 将本地列表镜像推送到云端。
     * 已有同步在进行时直接跳过，不与自动同步并发。
     */
    suspend fun mirrorToCloud() {
        syncEpoch++
        val myEpoch = syncEpoch

        val userId = settings.currentUserId
        // The epoch is bumped before the user, network and client checks, so an early return still
        // outdates earlier runs.
        if (userId == "local") return
        if (!isNetworkAvailable()) {
            logger.info("SyncManager", "无网络连接，跳过镜像")
            return
        }
        // A missing client returns without any log line, unlike the other entry points.
        val client = supabaseClient ?: return

        // The lock is taken only after the cheap checks. Every return above it leaves the mutex
        // untouched, which is why the finally below unlocks without a guard.
        if (!syncMutex.tryLock()) {
            logger.info("SyncManager", "sync already in progress, skipping")
            return // 当前有其他操作在运行，跳过镜像
        }

        try {
            // The refresh result is ignored, as in quickSync. The mirror goes on with the cached
            // token.
            refreshAccessToken(client)
            status.value = SyncStatus.SYNCING
            errorMessage.value = null
            withContext(Dispatchers.IO) {
                // The member mirrorToCloud takes no parameters, so this three-argument call
                // resolves to the top-level extension at the end.
                mirrorToCloud(client, userId, myEpoch)
            }

            // Only the newest run publishes its time and SUCCESS. An outdated mirror finishes
            // quietly.
            if (myEpoch == syncEpoch) {
                val syncTime = System.currentTimeMillis()
                lastSyncTime.value = syncTime
                prefs?.edit()?.putLong("lastSyncTime_" + userId, syncTime)?.apply()
                status.value = SyncStatus.SUCCESS
            }
            logger.info("SyncManager", "mirror-to-cloud completed")
        } catch (e: CancellationException) {
            // Cancellation goes up without touching status, and the finally still releases the
            // lock.
            throw e // 协程取消必须向上传播，不可吞掉
        } catch (e: Exception) {
            // The status is gated on the epoch, and the log is not: a failure in an outdated
            // mirror is only logged.
            if (myEpoch == syncEpoch) status.value = SyncStatus.FAILED
            if (myEpoch == syncEpoch) errorMessage.value = e.message
            logger.error("SyncManager", "mirror-to-cloud failed: ${e.message}")
        } finally {
            // Reached only after tryLock succeeded, because every earlier return sits before the
            // try.
            syncMutex.unlock()
        }
    }

    /**
     * Called only from sync() and forceFullSync(), both while holding syncMutex.
     */
    private suspend fun syncInternal(forceFull: Boolean) {
        // The run's identity is taken before the user and network checks, so even a skipped run
        // outdates older ones.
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

        // A failed refresh does not stop the run. Requests go out with the cached token and rely
        // on the client's 401 hook.
        refreshAccessToken(client)

        // SYNCING is set outside the epoch check, so an outdated run can still show SYNCING until
        // the newest run publishes its result.
        status.value = SyncStatus.SYNCING
        errorMessage.value = null

        // Example: a full sync saved 25 h ago gives 90,000,000 ms, which is more than 86,400,000,
        // so the run pulls everything even when forceFull is false.
        val needFullSync = forceFull || isFullSyncNeeded(userId)
        logger.info(TAG, "${if (needFullSync) "full" else "incremental"} sync for $userId")

        try {
            withContext(Dispatchers.IO) {
                // A failed pull throws, so neither the full-sync time nor the push below runs, and
                // the catch marks the run FAILED.
                pull(userId, needFullSync, epoch)
                // The full-sync time is saved as soon as the pull succeeds, before the push. A
                // push that fails afterwards does not bring back a full pull on the next run.
                if (needFullSync) saveLastFullSyncTime(userId)
                // push logs its own errors and writes them to errorMessage without throwing, so
                // the run can still end in SUCCESS with a "Push:" message set.
                push(userId, epoch)
            }

            // Only the most recent sync run may publish its outcome
            if (epoch == syncEpoch) {
                // The persisted timestamp shares its key with quickSync and mirrorToCloud, so
                // whichever run finished last is shown.
                val now = System.currentTimeMillis()
                lastSyncTime.value = now
                prefs?.edit()?.putLong("lastSyncTime_$userId", now)?.apply()
                status.value = SyncStatus.SUCCESS
            }
            logger.info(TAG, "sync completed")

        } catch (e: CancellationException) {
            // Cancellation from checkEpoch or from the job leaves status to the run that took
            // over.
            throw e
        } catch (e: Exception) {
            // Overwrites the "Pull:" message set by pull with the bare exception message, but only
            // for the current epoch.
            if (epoch == syncEpoch) {
                status.value = SyncStatus.FAILED
                errorMessage.value = e.message
            }
            logger.error(TAG, "sync failed: ${e.message}")
        }
    }

    fun startPeriodicSync() {
        // Stopping first guarantees at most one loop, even when this is called several times.
        stopPeriodicSync()
        // Auto-sync is checked only when the loop starts. The loop itself checks only the user id
        // on each tick.
        if (!settings.autoSyncEnabled) {
            logger.info(TAG, "自动同步已关闭，不启动周期同步")
            return
        }

        val userId = settings.currentUserId
        if (lastSyncTime.value == null) {
            // Fills the UI value from the stored key once, and only when nothing is in memory yet.
            // A stored 0 becomes null.
            lastSyncTime.value = prefs?.getLong("lastSyncTime_$userId", 0)?.takeIf { it > 0 }
        }

        // The loop waits before its first run, so the first periodic sync happens 5 minutes after
        // the start, not right away.
        periodicSyncJob = scope.launch {
            while (isActive) {
                delay(periodicIntervalMs)
                // A switch to "local", for example after doRefresh finds the refresh token
                // invalid, makes each tick skip until the loop is stopped.
                if (settings.currentUserId != "local") {
                    logger.info(TAG, "periodic sync triggered")
                    // A failed run must not stop the loop
                    try { sync() } catch (e: Exception) {}
                }
            }
        }
    }

    /**
     * The log line is written only when a loop actually existed, so repeated calls stay quiet.
     */
    fun stopPeriodicSync() {
        if (periodicSyncJob != null) {
            logger.info(TAG, "stopped periodic sync")
        }
        periodicSyncJob?.cancel()
        periodicSyncJob = null
    }

    /**
     * The mutex lines up concurrent callers. Example: two 401s arrive together, the first
     * refreshes, and the second gets the lock 200 ms later. It sees a refresh less than 5000 ms
     * old, copies the stored token and returns true without another network call.
     */
    private suspend fun refreshAccessToken(client: SupabaseClient) = refreshMutex.withLock {
        val now = System.currentTimeMillis()
        // Only a successful refresh sets lastTokenRefreshAt, so failed attempts are never
        // throttled by this window.
        if (now - lastTokenRefreshAt < 5000L) {
            settings.accessToken?.let { client.accessToken = it }
            return@withLock true
        }

        // Runs while refreshMutex is held, so the settings and client token are written by one
        // refresher at a time.
        doRefresh(client)
    }

    private suspend fun doRefresh(client: SupabaseClient): Boolean {
        // Without a stored refresh token there is nothing to try, and the caller falls back to the
        // cached access token.
        val refreshToken = settings.refreshToken ?: return false
        val result = try {
            // Network or parse failures here are logged and count as a failed refresh. They never
            // propagate.
            client.refreshSession(refreshToken)
        } catch (e: Exception) {
            logger.warn("SyncManager", "token refresh error: ${e.message}, using cached token")
            return false
        }
        return try {
            when {
                // Success needs both new tokens. They are written to settings, so later refreshes
                // use the new refresh token, and to the client, so the next request uses the new
                // access token.
                result.success && result.accessToken != null && result.refreshToken != null -> {
                    settings.accessToken = result.accessToken
                    settings.refreshToken = result.refreshToken
                    client.accessToken = result.accessToken
                    lastTokenRefreshAt = System.currentTimeMillis()
                    logger.debug("SyncManager", "token refreshed")
                    true
                }
                // When the server rejects the refresh token, the loop stops, the stored auth is
                // cleared and the user becomes "local". Every entry point that checks for "local"
                // then returns early.
                result.isAuthInvalid -> {
                    logger.warn("SyncManager", "refresh token invalid (${result.error}), stopping sync")
                    stopPeriodicSync()
                    settings.clearAuth()
                    if (settings.currentUserId != "local") settings.currentUserId = "local"
                    false
                }
                else -> {
                    // Any other failure keeps the stored tokens and the current user, so a later
                    // attempt can still succeed.
                    logger.warn("SyncManager", "token refresh failed: ${result.error}, using cached token")
                    false
                }
            }
        } catch (e: Exception) {
            logger.warn("SyncManager", "token refresh error: ${e.message}, using cached token")
            false
        }
    }

    /**
     * Only the three timestamp keys and the in-memory time are reset. Local rows and running jobs
     * are untouched, so the next sync for this user pulls in full.
     */
    fun clearSyncState(userId: String) {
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
        // Redundant with the caller's check, but it keeps pull from throwing if the client is
        // cleared.
        val client = supabaseClient ?: return
        logger.info("SyncManager", "pulling (${if (fullSync) "full" else "incremental"}) for $userId")
        // since is also null when no pull time is stored or prefs is missing, so such a run
        // fetches every row up to the query limit.
        val since = if (fullSync) null else loadLastPullTime(userId)
        try {
            // The order matters: slices are pulled after recordings, so a slice's recording is
            // normally in place locally before the slice is inserted.
            pullGlossary(client, userId, since, epoch)
            pullRecordings(client, userId, since, epoch)
            pullSlices(client, userId, since)
            // The pull time is the moment all three tables finished. It is not saved when any of
            // them throws.
            saveLastPullTime(userId)
            logger.info("SyncManager", "pull completed")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Written without checking the epoch. syncInternal may then replace it with the bare
            // message.
            errorMessage.value = "Pull: ${e.message}"
            logger.error("SyncManager", "pull failed: ${e.message}")
            throw e
        }
    }

    private suspend fun pullGlossary(client: SupabaseClient, userId: String, since: Long?, epoch: Int) {
        // Uses the same since filter as the other tables, so all three tables move forward from
        // one shared pull time.
        val data = client.select("glossary", buildPullQuery(since))
        logger.debug("SyncManager", "pulled ${data.length()} glossary items")
        val syncIds = mutableListOf<String>()
        for (i in 0 until data.length()) {
            // Checked for every row, so an outdated run stops before writing the next glossary
            // item.
            checkEpoch(epoch)
            val json = data.getJSONObject(i)
            val id = json.optString("id") ?: continue
            // A missing or unparseable updated_at becomes 0, so an existing local item is never
            // overwritten by such a row. New items are still inserted.
            val cloudUpdated = parseIsoToMillis(json.optString("updated_at", null))
            val dao = db.glossaryDao()
            val local = dao.getById(id)
            // Rows are written dirty and flagged synced in one batch after the loop,
            // so if checkEpoch stops the loop partway, rows already written stay unsynced.
            val item = parseGlossaryItem(json).copy(dirty = true)
            // A new item is inserted. An existing one is replaced only when the cloud copy is
            // strictly newer, so on equal timestamps the local item wins.
            if (local == null) {
                dao.insert(item)
                syncIds.add(id)
            } else if (cloudUpdated > local.updatedAt) {
                dao.update(item)
                syncIds.add(id)
            }
        }
        // markSynced runs only after the loop, which is why the existing comment warns about a
        // loop stopped partway.
        if (syncIds.isNotEmpty()) db.glossaryDao().markSynced(syncIds)
    }

    private suspend fun pullRecordings(
        client: SupabaseClient,
        appUserId: String,
        since: Long?,
        epoch: Int
    ) {
        // since is null for a full pull, giving only the row limit. Otherwise only rows with
        // updated_at strictly after since are fetched.
        val query = buildPullQuery(since)
        val results = client.select(TABLE, query)
        logger.debug("SyncManager", "pulled ${results.length()} recordings")
        // The list of merged ids that comes back is not used here.
        mergePulledRecordings(results, epoch)
    }

    /**
     * Returns the ids of the recordings that were inserted or updated. Rows where the local copy
     * was kept are left out.
     */
    private suspend fun mergePulledRecordings(
        remoteRecordings: JSONArray,
        epoch: Int
    ): List<String> {
        val mergedIds = mutableListOf<String>()

        for (i in 0 until remoteRecordings.length()) {
            // Checked before each row, so a newer run or an interrupt stops the merge between
            // rows.
            checkEpoch(epoch)
            val json = remoteRecordings.getJSONObject(i)
            val id = json.optString("id") ?: continue

            // Parsed separately from the fallback inside parseRecording. A row with no usable
            // updated_at compares as 0 and cannot replace an existing local row.
            val remoteUpdatedAt = parseIsoToMillis(json.optString("updated_at", null))

            // Each row is written with dirty = true, and only the markSynced after the loop clears
            // that. If checkEpoch stops the loop partway, the rows already written stay dirty and
            // the next push sends them back.
            val local = db.recordingDao().getById(id)

            // Pulled rows are stored with the sync flag cleared; markSynced sets it afterwards
            val recording = parseRecording(json).copy(dirty = true)

            // A new row gets its polish mode from its text. Raw "hello" with cleaned "hello" gives
            // SIMPLE_RULE, and cleaned blank or null also gives SIMPLE_RULE. Cleaned "Hello."
            // gives LLM.
            if (local == null) {
                // Insert new recording

                // Determine polishMode from remote data
                val polishMode = if (recording.cleanedText.isNullOrBlank() || recording.cleanedText == recording.rawText) {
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
                // Only a strictly newer cloud row replaces the local one, and it keeps the local
                // polishMode and polishModelRef. Those two fields are never sent by
                // pushRecordingList, so the cloud copy has no value for them.
                mergedIds.add(id)
            }
            // If local.updatedAt >= remoteUpdatedAt, keep local (NEVER overwrite polish state)
        }

        // Mark all merged records as synced
        if (mergedIds.isNotEmpty()) {
            // markSynced runs once for all merged ids and only when the loop completed, because
            // checkEpoch throws past it.
            db.recordingDao().markSynced(mergedIds)
        }

        return mergedIds
    }

    /**
     * Takes no epoch, so a slice pull runs to the end even after a newer run has taken over.
     */
    private suspend fun pullSlices(client: SupabaseClient, userId: String, since: Long?) {
        val query = buildPullQuery(since)
        val result = client.select("slices", query)
        logger.debug("SyncManager", "pulled ${result.length()} slices")
        val synced = mutableListOf<String>()
        for (i in 0 until result.length()) {
            val obj = result.getJSONObject(i)
            val id = obj.optString("id") ?: continue
            // As for recordings, a missing updated_at gives 0, which only allows an insert and
            // never an update.
            val remoteUpdatedAt = parseIsoToMillis(obj.optString("updated_at", null))
            val local = db.sliceDao().getById(id)
            // Pulled rows come straight from the server, so they are stored as not dirty.
            val remote = parseSlice(obj).copy(dirty = false)
            if (local == null) {
                // Each insert is guarded on its own, so one slice that fails to insert is logged
                // and skipped without aborting the whole pull.
                try {
                    db.sliceDao().insert(remote)
                    synced.add(id)
                } catch (e: Exception) {
                    logger.warn("SyncManager", "skip orphan slice $id: ${e.message}")
                }
            } else if (remoteUpdatedAt > local.updatedAt) {
                // Failed updates are caught the same way and left out of the markSynced list.
                try {
                    db.sliceDao().update(remote)
                    synced.add(id)
                } catch (e: Exception) {
                    logger.warn("SyncManager", "skip orphan slice $id: ${e.message}")
                }
            }
        }
        // Only rows that were actually written are marked synced.
        if (synced.isNotEmpty()) {
            db.sliceDao().markSynced(synced)
        }
    }

    /**
     * Used by syncInternal, the schedulePush job and the mirror extension. It takes no lock, and
     * it swallows errors other than cancellation after recording them.
     */
    internal suspend fun push(userId: String, epoch: Int) {
        val client = supabaseClient ?: return
        // Resetting here means cancelSync only stops pushes already running when it is called.
        stopRequested = false
        logger.info("SyncManager", "pushing dirty data for $userId")
        try {
            pushGlossary(client, userId, epoch)
            // A cancelSync during the glossary push skips recordings and slices entirely.
            if (!stopRequested) {
                // Slices of recordings that failed to push wait for their recording.
                val failedRecIds = pushRecordings(client, userId, epoch)
                // The slices of recordings that were not pushed are held back, so their parent
                // recordings reach the cloud first.
                if (!stopRequested) pushSlices(client, userId, failedRecIds)
            }
            // Logged even when stopRequested cut the push short.
            logger.info("SyncManager", "push completed")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Written without an epoch check and not rethrown, so the caller carries on as if the
            // push had succeeded.
            errorMessage.value = "Push: ${e.message}"
            logger.error("SyncManager", "push failed: ${e.message}")
        }
    }

    private suspend fun pushGlossary(client: SupabaseClient, userId: String, epoch: Int) {
        val dirty = db.glossaryDao().fetchDirty(userId)
        if (dirty.isEmpty()) { logger.debug("SyncManager", "glossary clean, skipping push"); return }
        logger.info("SyncManager", "pushing ${dirty.size} dirty glossary items (batched)")
        var synced = 0
        // Example: 450 dirty items are sent as batches of 200, 200 and 50, each as one bulk
        // upsert.
        for (batch in dirty.chunked(PUSH_BATCH)) {
            // An outdated epoch throws between batches. Items already marked synced stay synced.
            checkEpoch(epoch)
            if (stopRequested) break
            val prepared = batch.map { item ->
                item.id to JSONObject().apply {
                    put("id", item.id); put("user_id", item.userId); put("content", item.content)
                    put("created_at", millisToIso(item.createdAt)); put("updated_at", millisToIso(item.updatedAt))
                    // Writing JSONObject.NULL sends an explicit null, so clearing deletedAt
                    // locally also clears it in the cloud.
                    put("deleted_at", item.deletedAt?.let { millisToIso(it) } ?: JSONObject.NULL)
                }
            }
            val ok = client.upsertBatch("glossary", JSONArray().apply { prepared.forEach { put(it.second) } })
            // A successful batch marks all of its ids synced at once.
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
        // synced counts rows from both paths. Rows skipped because of stopRequested are counted as
        // failed too.
        if (synced < dirty.size) logger.warn("SyncManager", "glossary push: ${dirty.size - synced}/${dirty.size} failed")
    }

    /**
     * Push dirty recordings through pushRecordingList; returns an empty set when nothing is dirty.
     */
    private suspend fun pushRecordings(client: SupabaseClient, userId: String, epoch: Int): Set<String> {
        // An empty set here means "nothing failed", so pushSlices then pushes every dirty slice.
        val dirty = db.recordingDao().fetchDirty(userId)
        if (dirty.isEmpty()) { logger.debug("SyncManager", "recordings clean, skipping push"); return emptySet() }
        return pushRecordingList(client, dirty, epoch)
    }

    /**
     * 批量把脏录音推到云端（按批走 bulk upsert，失败逐条降级）。
     * 返回推送失败的 id 集合（成功的已在内部 markSynced）。
     */
    private suspend fun pushRecordingList(
        client: SupabaseClient,
        recordings: List<Recording>,
        epoch: Int
    ): Set<String> {
        // Used both by the full push and by quick sync with its limited list.
        if (recordings.isEmpty()) return emptySet()
        logger.info("SyncManager", "pushing ${recordings.size} dirty recordings (batched)")
        val pushed = HashSet<String>()
        for (batch in recordings.chunked(PUSH_BATCH)) {
            // Checked once per batch. A thrown epoch failure skips the failed-set calculation
            // below, and the exception goes up.
            checkEpoch(epoch)
            if (stopRequested) break
            // 先把批次转成 JSON，备份路径复用
            val jsonBatch = batch.map { r ->
                r.id to JSONObject().apply {
                    put("id", r.id)
                    put("user_id", r.userId)
                    // Enum names are sent in lower case, for example COMPLETED as "completed".
                    // parseRecording turns them back to upper case.
                    put("status", r.status.name.lowercase())
                    // Null local fields are sent as explicit JSON nulls, so they clear the cloud
                    // value instead of leaving it as it was.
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
                // Ids are marked synced in the local DB and also remembered in pushed, which
                // drives the failed set returned below.
                db.recordingDao().markSynced(jsonBatch.map { it.first })
                pushed.addAll(jsonBatch.map { it.first })
            } else {
                // 批量失败降级逐条
                for ((id, json) in jsonBatch) {
                    // A stop request ends the single-row retries. The rows not yet retried count
                    // as failed.
                    if (stopRequested) break
                    if (client.upsert("recordings", json)) {
                        db.recordingDao().markSynced(listOf(id))
                        pushed.add(id)
                    }
                }
            }
        }
        // failed is every input id minus the pushed ones. Example: of 450 recordings, batch 2
        // fails and 3 of its rows also fail alone, and then a stop prevents batch 3. failed then
        // holds those 3 plus the 50 unsent rows.
        val failed = recordings.map { it.id }.toHashSet()
        failed.removeAll(pushed)
        if (failed.isNotEmpty()) {
            logger.warn("SyncManager", "recordings push: ${failed.size}/${recordings.size} failed")
        }
        // The caller uses these ids to hold back the matching slices.
        return failed
    }

    /** 上次全量同步时间 key */
    private fun lastFullSyncKey(userId: String) = "lastFullSyncTime_$userId"

    // ═══════════════════════════════════════
    // Push：本地变更推到云端
    // ═══════════════════════════════════════

    /** 分批推送脏切片到云端，批量失败时逐条重试 */
    private suspend fun pushSlices(
        client: SupabaseClient,
        userId: String,
        failedRecIds: Set<String>
    ) {
        // All dirty slices for the user are loaded. The filtering below drops the slices whose
        // recording failed to push.
        val dirtySlices = db.sliceDao().fetchDirty(userId)
        val toPush = if (failedRecIds.isNotEmpty())
            dirtySlices.filter { !failedRecIds.contains(it.recordingId) } else dirtySlices
        // Counts the held-back slices. They stay dirty and go out once their recording pushes.
        val skipped = dirtySlices.size - toPush.size

        // Nothing to send. The log says whether that is because every dirty slice was held back.
        if (toPush.isEmpty()) {
            if (skipped > 0) logger.info("SyncManager", "slices: 跳过 $skipped 个孤儿切片")
            else logger.debug("SyncManager", "slices clean, skipping push")
            return
        }

        logger.info("SyncManager", "pushing ${toPush.size} dirty slices (batched)" +
            (if (skipped > 0) "，跳过孤儿 $skipped" else ""))

        var pushed = 0

        // This loop checks neither the epoch nor stopRequested, so once started it sends every
        // batch.
        for (batch in toPush.chunked(PUSH_BATCH)) {
            val sliceData = batch.map { slice ->
                slice.id to JSONObject().apply {
                    put("id", slice.id)
                    put("user_id", slice.userId)
                    // recording_id ties the slice to its recording in the cloud, which is why the
                    // parent must be pushed first.
                    put("recording_id", slice.recordingId)
                    put("slice_index", slice.sliceIndex)
                    put("filename", slice.filename)
                    put("status", slice.status.name.lowercase())
                    put("raw_text", slice.rawText ?: JSONObject.NULL)
                    put("duration", slice.duration ?: JSONObject.NULL)
                    put("provider", slice.provider ?: JSONObject.NULL)
                    put("error", slice.error ?: JSONObject.NULL)
                    put("deleted_at", slice.deletedAt?.let { millisToIso(it) } ?: JSONObject.NULL)
                    // Only updated_at is sent as a time field. The slice has no created_at in this
                    // payload.
                    put("updated_at", millisToIso(slice.updatedAt))
                }
            }

            val batchArray = JSONArray().apply {
                sliceData.forEach { (_, json) -> put(json) }
            }

            // Same pattern as the other tables: one bulk upsert per batch, with single-row retries
            // when it fails.
            if (client.upsertBatch("slices", batchArray)) {
                db.sliceDao().markSynced(sliceData.map { it.first })
                pushed += sliceData.size
            } else {
                for ((sliceId, sliceJson) in sliceData) {
                    if (client.upsert("slices", sliceJson)) {
                        db.sliceDao().markSynced(listOf(sliceId))
                        pushed++
                    }
                }
            }
        }

        // Slices that failed stay dirty and are retried on the next push.
        if (pushed < toPush.size) {
            logger.warn("SyncManager", "slices push: ${toPush.size - pushed}/${toPush.size} failed")
        }
    }

    // ═══════════════════════════════════════
    // 同步时间戳
    // ═══════════════════════════════════════

    /** 上次成功拉取时间 key */
    private fun lastPullKey(userId: String) = "lastPullTime_$userId"

    /** 读取上次拉取时间戳 */
    private fun loadLastPullTime(userId: String): Long? {
        // Without preferences there is no stored pull time, and the caller pulls in full.
        val m = prefs ?: return null
        val t = m.getLong(lastPullKey(userId), 0L)
        // A stored 0 or a missing key both mean "never pulled".
        return if (t > 0) t else null
    }

    /** 保存上次拉取时间戳 */
    private fun saveLastPullTime(userId: String) {
        // Stores the current device time. The next incremental pull asks for rows updated strictly
        // after it.
        prefs?.edit()?.putLong(lastPullKey(userId), System.currentTimeMillis())?.apply()
    }

    /**
     * 判断是否需要全量同步：
     * - 从未全量同步过
     * - 本地无录音
     * - 距上次全量同步超过阈值
     */
    private suspend fun isFullSyncNeeded(userId: String): Boolean {
        // A missing key or missing prefs reads as 0, which forces a full sync.
        val lastFull = prefs?.getLong(lastFullSyncKey(userId), 0L) ?: 0L
        if (lastFull == 0L) return true
        // A user with no local recordings gets a full pull even when a recent full sync was
        // recorded.
        val recordingCount = db.recordingDao().count(userId)
        if (recordingCount == 0) return true
        // The limit is 86,400,000 ms, that is 24 h. Example: 90,000,000 ms since the last full
        // sync returns true, and 3,600,000 ms returns false.
        return System.currentTimeMillis() - lastFull > fullSyncThresholdMs
    }

    /** 保存上次全量同步时间戳 */
    private fun saveLastFullSyncTime(userId: String) {
        prefs?.edit()?.putLong(lastFullSyncKey(userId), System.currentTimeMillis())?.apply()
    }

    // ═══════════════════════════════════════
    // Pull：从 Supabase 拉取远程变更
    // ═══════════════════════════════════════

    /**
     * 构造拉取查询参数。
     * [since] 为 null 时拉取全量数据，否则拉取 updated_at > since 的增量数据。
     */
    private fun buildPullQuery(since: Long?): String {
        // The query uses PostgREST filter syntax with the gt. operator, so a row whose updated_at
        // equals since exactly is not fetched. Either way at most 10000 rows come back per table,
        // with no paging.
        return if (since != null) {
            "limit=10000&updated_at=gt.${millisToIso(since)}"
        } else {
            "limit=10000"
        }
    }

    // ═══════════════════════════════════════
    // 时间转换
    // ═══════════════════════════════════════

    /**
     * 毫秒时间戳 → ISO 8601 字符串。
     */
    private fun millisToIso(millis: Long): String {
        // Millisecond precision with a literal Z, always written in UTC, so cloud filters and
        // timestamps compare the same way however the device time zone is set.
        val instant = Instant.ofEpochMilli(millis)
        return isoOutputFormatter.format(instant)
    }

    /** ISO 8601 字符串 → 毫秒时间戳；无时区时按 UTC，解析失败返回 0 */
    private fun parseIsoToMillis(iso: String?): Long {
        // null, an empty string and the literal text "null" all give 0. Callers read 0 as "no
        // time".
        if (iso.isNullOrEmpty() || iso == "null") return 0L
        return try {
            // Handles strings that carry an offset or a Z.
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            try {
                // A string without an offset is read as UTC. Anything else unparseable gives 0
                // rather than throwing.
                LocalDateTime.parse(iso)
                    .toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (e2: Exception) { 0L }
        }
    }

    // Missing keys, JSON nulls, empty strings and the literal text "null" all map to null.
    private fun JSONObject.optStringOrNull(key: String): String? {
        // Checking has and isNull first keeps JSON nulls from turning into text.
        if (!has(key) || isNull(key)) return null
        val str = optString(key)
        return if (str.isNullOrEmpty() || str == "null") null else str
    }

    /**
     * A missing "id" makes getString throw. That exception escapes the merge and fails the whole
     * pull.
     */
    private fun parseRecording(json: JSONObject): Recording {
        // Status names are upper-cased to match the enum. Missing or unknown values become
        // COMPLETED.
        val statusStr = json.optString("status", "completed").uppercase()
        // A missing duration becomes 0.0, not null. deletedAt is null when the field is null,
        // missing or unparseable. updatedAt and createdAt fall back to the current time when
        // absent, though the merge compares its own separately parsed updated_at.
        return Recording(
            id = json.getString("id"),
            userId = json.optString("user_id", "local"),
            rawText = json.optStringOrNull("raw_text"),
            cleanedText = json.optStringOrNull("cleaned_text"),
            provider = json.optStringOrNull("provider"),
            duration = json.optDouble("duration", 0.0),
            sliceCount = json.optInt("slice_count", 0),
            status = try { RecordingStatus.valueOf(statusStr) } catch (e: Exception) { RecordingStatus.COMPLETED },
            deviceId = json.optStringOrNull("device_id"),
            error = json.optStringOrNull("error"),
            deletedAt = if (json.isNull("deleted_at")) null else parseIsoToMillis(json.optString("deleted_at")).takeIf { it > 0L },
            updatedAt = parseIsoToMillis(json.optString("updated_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            createdAt = parseIsoToMillis(json.optString("created_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            dirty = false,
            contextText = json.optStringOrNull("context_text"),
            postProcessRawOutput = json.optStringOrNull("post_process_raw_output"),
            humanCorrectedText = json.optStringOrNull("human_corrected_text")
        )
    }

    /**
     * Uses the same time rules as parseRecording. A missing content becomes an empty string.
     */
    private fun parseGlossaryItem(json: JSONObject): GlossaryItem {
        // A missing "id" throws here as well, and that ends the glossary pull.
        return GlossaryItem(
            id = json.getString("id"),
            userId = json.optString("user_id", "local"),
            content = json.optString("content", ""),
            deletedAt = if (json.isNull("deleted_at")) null else parseIsoToMillis(json.optString("deleted_at")).takeIf { it > 0L },
            updatedAt = parseIsoToMillis(json.optString("updated_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            createdAt = parseIsoToMillis(json.optString("created_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            dirty = false
        )
    }

    /**
     * A missing recording_id becomes an empty string, and a missing or unknown status becomes
     * PENDING.
     */
    private fun parseSlice(json: JSONObject): Slice {
        // dirty is false here, and pullSlices copies it with false again before writing.
        return Slice(
            id = json.getString("id"),
            userId = json.optString("user_id", "local"),
            recordingId = json.optString("recording_id", ""),
            sliceIndex = json.optInt("slice_index", 0),
            filename = json.optString("filename", ""),
            status = try { SliceStatus.valueOf(json.optString("status", "pending").uppercase()) } catch (e: Exception) { SliceStatus.PENDING },
            rawText = json.optStringOrNull("raw_text"),
            duration = json.optDouble("duration", 0.0),
            provider = json.optStringOrNull("provider"),
            error = json.optStringOrNull("error"),
            deletedAt = if (json.isNull("deleted_at")) null else parseIsoToMillis(json.optString("deleted_at")).takeIf { it > 0L },
            updatedAt = parseIsoToMillis(json.optString("updated_at", null)).takeIf { it > 0L } ?: System.currentTimeMillis(),
            dirty = false
        )
    }
}

/**
 * Declared outside the class, so it can only reach the internal members db and push. Errors from
 * the hard deletes go up to the member mirrorToCloud, which marks the run FAILED. Push errors are
 * swallowed inside push.
 */
private suspend fun SyncManager.mirrorToCloud(client: SupabaseClient, userId: String, epoch: Int) {
    // Wipe the user's cloud rows, mark every local row dirty, then push so the
    // cloud becomes a mirror of the local data.
    client.hardDeleteByUser("recordings", userId)
    // The slices table is not wiped. Its rows are replaced by the upserts that follow.
    client.hardDeleteByUser("glossary", userId)
    // Every local recording, slice and glossary item for the user is marked dirty, so the push
    // below re-uploads the complete local set.
    db.recordingDao().markAllDirty(userId)
    db.sliceDao().markAllDirty(userId)
    db.glossaryDao().markAllDirty(userId)
    // The mirror's epoch is passed on, so a newer run stops the re-upload between batches.
    push(userId, epoch)
}
