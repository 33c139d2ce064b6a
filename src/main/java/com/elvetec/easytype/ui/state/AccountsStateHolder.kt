/*
 * Collects the accounts screen's operations in one holder that takes its collaborators from the
 * application object. Sync controls and status flows pass straight through to the sync manager,
 * while stats, sign-in, export, backup import and cleanup work against the local database.
 * Long-running operations are suspend functions that catch any Exception, log it, and return a
 * user-facing message string instead of throwing. Sign-in saves tokens into settings, and the
 * import and mirror paths read settings.accessToken back before starting sync.
 */
package com.elvetec.easytype.ui.state

import android.app.Activity
import android.content.Context
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.util.BackupImporter
import com.elvetec.easytype.data.util.DataExporter
import com.elvetec.easytype.data.util.FullBackupExporter
import com.elvetec.easytype.data.util.ImportCleanup
import com.elvetec.easytype.data.util.LocalDataImporter
import com.elvetec.easytype.data.util.SyncManager
import com.elvetec.easytype.data.util.TextStats
import java.io.InputStream
import kotlinx.coroutines.flow.StateFlow

class AccountsStateHolder(private val app: EasyTypeApp) {

    val settings: AppSettings = app.settings

    /**
     * These are the sync manager's own flows, so the UI observes exactly the state the manager
     * updates.
     */
    val syncStatus: StateFlow<SyncManager.SyncStatus> = app.syncManager.status
    val lastSyncTime: StateFlow<Long?> = app.syncManager.lastSyncTime
    val syncError: StateFlow<String?> = app.syncManager.errorMessage

    fun setAccessToken(token: String?) = app.syncManager.setAccessToken(token)
    fun startPeriodicSync() = app.syncManager.startPeriodicSync()
    fun stopPeriodicSync() = app.syncManager.stopPeriodicSync()
    fun launchSync() = app.syncManager.launchSync()
    fun launchForceFullSync() = app.syncManager.launchForceFullSync()
    fun launchStartupSync() = app.syncManager.launchStartupSync()
    fun stopStartupSync() = app.syncManager.stopStartupSync()
    fun cancelSync() = app.syncManager.cancelSync()
    fun clearSyncState(userId: String) = app.syncManager.clearSyncState(userId)
    suspend fun mirrorToCloud() {
        app.syncManager.mirrorToCloud()
    }

    fun logInfo(msg: String) = app.logger.info(msg)

    data class Stats(
        val recordingCount: Int,
        val glossaryCount: Int,
        val totalDuration: Double,
        val totalWordCount: Int,
    )

    suspend fun loadStats(uid: String, last7Days: Boolean = false): Stats {
        // With last7Days the window starts at now minus 604,800,000 ms (7 × 24 × 3,600,000).
        // Otherwise it starts at Long.MIN_VALUE, so the createdAt filter keeps every recording.
        val since = if (last7Days) System.currentTimeMillis() - 7L * 24 * 3_600_000L else Long.MIN_VALUE
        val all = app.db.recordingDao().getAllSync(uid)
        // 只统计时长不少于 5 秒且字数不少于 5 的录音
        val qualifying = all
            .filter { it.createdAt >= since }
            .map { rec -> rec to TextStats.wordCount(rec.humanCorrectedText, rec.cleanedText, rec.rawText) }
            .filter { (rec, words) ->
                (rec.duration ?: 0.0) >= 5.0 && words >= 5
            }
        // Counts and totals use only qualifying recordings, but glossaryCount is the user's whole
        // glossary, unaffected by the window. For example, a 4-second recording with 20 words is
        // excluded, and a null duration counts as 0.0, so that recording never qualifies.
        return Stats(
            recordingCount = qualifying.size,
            glossaryCount = app.db.glossaryDao().count(uid),
            totalDuration = qualifying.sumOf { it.first.duration ?: 0.0 },
            totalWordCount = qualifying.sumOf { it.second },
        )
    }

    suspend fun signOut(): Boolean = app.supabaseClient.signOut()

    /**
     * Removes this user's recordings first, then their glossary entries.
     */
    suspend fun deleteLocalDataForUser(uid: String) {
        app.db.recordingDao().deleteAllForUser(uid)
        app.db.glossaryDao().deleteAllForUser(uid)
    }

    data class SignInResult(
        val success: Boolean,
        val userId: String? = null,
        val email: String? = null,
        val accessToken: String? = null,
        val error: String? = null,
    )

    suspend fun signInWithGoogle(activity: Activity): SignInResult {
        val googleResult = app.googleAuthManager.getIdToken(activity)
        /**
         * Without an ID token, Supabase is never called, and the Google error or a fixed fallback
         * message is returned.
         */
        if (googleResult.idToken == null) {
            return SignInResult(false, error = googleResult.error ?: "获取 Google 凭证失败")
        }
        val result = app.supabaseClient.signInWithIdToken("google", googleResult.idToken)
        /**
         * Success needs both an access token and a refresh token. Only then is the auth saved to
         * settings with provider "google", where later sync setup reads the access token from.
         */
        return if (result.success && result.accessToken != null && result.refreshToken != null) {
            settings.saveAuth(result.userId!!, result.email, "google", result.accessToken, result.refreshToken)
            SignInResult(true, result.userId, result.email, result.accessToken)
        } else {
            SignInResult(false, error = result.error ?: "Supabase 登录失败")
        }
    }

    suspend fun exportXlsx(context: Context): String {
        return try {
            // Returns a message rather than throwing. The file name and counts go into both the
            // log line and the returned text.
            val r = DataExporter(context, app.db).exportToDocuments()
            app.logger.info("Export: ${r.displayName} (recordings=${r.recordings}, slices=${r.slices}, glossary=${r.glossary})")
            "已导出到 文档/${r.displayName}\n录音 ${r.recordings} · 切片 ${r.slices} · 术语 ${r.glossary}"
        } catch (e: Exception) {
            app.logger.error("Export: failed: ${e.message}")
            "导出失败：${e.message}"
        }
    }

    suspend fun exportFullBackup(context: Context): String {
        return try {
            val r = FullBackupExporter(context).exportToDocuments()
            app.logger.info("Backup: ${r.displayName} files=${r.fileCount} bytes=${r.bytes}")
            "已备份到 文档/${r.displayName}\n${r.fileCount} 个文件 · ${r.bytes / 1024 / 1024} MB"
        } catch (e: Exception) {
            app.logger.error("Backup: failed: ${e.message}")
            "备份失败：${e.message}"
        }
    }

    suspend fun importToLocal(remoteUserId: String): String {
        return try {
            val importer = LocalDataImporter(app.db, app.fileManager, app.logger)
            val r = importer.importToLocal(remoteUserId)
            "已导出到本地账号\n" +
                "录音 ${r.recordings} · 切片 ${r.slices} · 术语 ${r.glossary} · 音频 ${r.filesCopied}" +
                (if (r.skippedRecordings > 0) " · 未变跳过 ${r.skippedRecordings}" else "")
        } catch (e: Exception) {
            app.logger.error("LocalImport: failed: ${e.message}")
            "导出到本地失败：${e.message}"
        }
    }

    suspend fun importBackupZip(context: Context, inputStream: InputStream?, targetUserId: String): String {
        return try {
            // use closes the stream after the import. A null stream raises the
            // IllegalStateException, which the catch below turns into the failure message.
            val r = inputStream?.use { input ->
                val importer = BackupImporter(context, app.db, app.fileManager, app.logger)
                importer.importZip(input, targetUserId)
            } ?: throw IllegalStateException("无法打开所选文件")
            // For any target other than "local", the stored access token is handed to the sync
            // manager before sync starts, so the merged data uploads. The local account is never
            // synced.
            if (targetUserId != "local") {
                app.syncManager.setAccessToken(settings.accessToken)
                app.syncManager.launchSync()
            }
            "已合并到当前账户\n" +
                "录音 ${r.recordings} · 切片 ${r.slices} · 术语 ${r.glossary} · 音频 ${r.audioFiles}" +
                (if (targetUserId != "local") "\n正在同步到云端…" else "\n（本地账户，不上云）")
        } catch (e: Exception) {
            app.logger.error("BackupImport: failed: ${e.message}")
            "导入失败：${e.message}"
        }
    }

    suspend fun dedup(uid: String): String {
        // 暂停后台同步
        app.syncManager.stopPeriodicSync()
        return try {
            val cleaner = ImportCleanup(app.db, app.fileManager, app.logger)
            val r = cleaner.cleanup(uid)
            "去重完成（本地）：保留 ${r.keptRecordings} 条，删重复 ${r.deletedRecordings} 条、术语 ${r.deletedGlossary}、音频 ${r.audioDeleted}"
        } catch (e: Exception) {
            app.logger.error("Dedup: failed: ${e.message}")
            "去重失败：${e.message}"
        }
    }

    /**
     * Steps run in order: cancel sync, move recordings, slices and glossary to uid, re-id dirty
     * rows, clean up, then set the token and mirror local to cloud. An exception at any step skips
     * the rest and returns the failure text.
     */
    suspend fun reassignAndMirror(uid: String): String {
        return try {
            // 先停同步
            app.syncManager.cancelSync()

            // 把记录都迁到当前用户
            app.db.recordingDao().reassignUserId(uid)
            app.db.sliceDao().reassignUserId(uid)
            app.db.glossaryDao().reassignUserId(uid)

            // 迁完后处理脏数据并清理
            val cleaner = ImportCleanup(app.db, app.fileManager, app.logger)
            cleaner.reidDirtyToCurrentUser(uid)
            cleaner.cleanup(uid)

            // 单向：本地 → 云，不从云端拉取
            app.syncManager.setAccessToken(settings.accessToken)
            app.syncManager.mirrorToCloud()
            "单向同步完成：云端已与本地一致"
        } catch (e: Exception) {
            app.logger.error("Mirror: failed: ${e.message}")
            "同步失败：${e.message}"
        }
    }
}
