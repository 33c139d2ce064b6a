package com.elvetec.easytype.data.util

import android.content.SharedPreferences
import com.elvetec.easytype.data.model.Slice
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONObject

class SyncManager {
    private var prefs: SharedPreferences? = null
    internal val db: AppDatabase
    private val logger: Logger
    private val fullSyncThresholdMs: Long
    private val PUSH_BATCH: Int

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
        val dirtySlices = db.sliceDao().fetchDirty(userId)
        // Slices whose recordingId is in failedRecIds are left out and never marked synced, so
        // they stay dirty and are offered again on the next push.
        val toPush = if (failedRecIds.isNotEmpty())
            dirtySlices.filter { !failedRecIds.contains(it.recordingId) } else dirtySlices
        val skipped = dirtySlices.size - toPush.size

        if (toPush.isEmpty()) {
            if (skipped > 0) logger.info("SyncManager", "slices: 跳过 $skipped 个孤儿切片")
            else logger.debug("SyncManager", "slices clean, skipping push")
            return
        }

        logger.info("SyncManager", "pushing ${toPush.size} dirty slices (batched)" +
            (if (skipped > 0) "，跳过孤儿 $skipped" else ""))

        var pushed = 0

        for (batch in toPush.chunked(PUSH_BATCH)) {
            // The slice id is kept next to its JSON so the per-row retry can mark exactly the rows
            // the server accepted.
            val sliceData = batch.map { slice ->
                slice.id to JSONObject().apply {
                    put("id", slice.id)
                    put("user_id", slice.userId)
                    put("recording_id", slice.recordingId)
                    put("slice_index", slice.sliceIndex)
                    put("filename", slice.filename)
                    put("status", slice.status.name.lowercase())
                    // JSONObject.NULL sends an explicit JSON null; putting a Kotlin null would
                    // drop the key instead of clearing the remote column.
                    put("raw_text", slice.rawText ?: JSONObject.NULL)
                    put("duration", slice.duration ?: JSONObject.NULL)
                    put("provider", slice.provider ?: JSONObject.NULL)
                    put("error", slice.error ?: JSONObject.NULL)
                    put("deleted_at", if (slice.deletedAt != null) millisToIso(slice.deletedAt) else JSONObject.NULL)
                    put("updated_at", millisToIso(slice.updatedAt))
                }
            }

            val batchArray = JSONArray().apply {
                sliceData.forEach { (_, json) -> put(json) }
            }

            if (client.upsertBatch("slices", batchArray)) {
                // Rows are marked synced only after the server accepts them, so an interruption
                // before this point means they are pushed again.
                db.sliceDao().markSynced(sliceData.map { it.first })
                pushed += sliceData.size
            } else {
                // When the batch upsert fails, each row is retried on its own so one bad row does
                // not block the rest; rows that still fail stay dirty.
                for ((sliceId, sliceJson) in sliceData) {
                    if (client.upsert("slices", sliceJson)) {
                        db.sliceDao().markSynced(listOf(sliceId))
                        pushed++
                    }
                }
            }
        }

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
        val m = prefs ?: return null
        val t = m.getLong(lastPullKey(userId), 0L)
        // A stored 0 means never pulled; null makes buildPullQuery fetch everything.
        return if (t > 0) t else null
    }

    /** 保存上次拉取时间戳 */
    private fun saveLastPullTime(userId: String) {
        prefs?.edit()?.putLong(lastPullKey(userId), System.currentTimeMillis())?.apply()
    }

    /**
     * 判断是否需要全量同步：
     * - 从未全量同步过
     * - 本地无录音
     * - 距上次全量同步超过阈值
     */
    private suspend fun isFullSyncNeeded(userId: String): Boolean {
        // Without prefs, lastFull is 0, so a full sync is always needed.
        val lastFull = prefs?.getLong(lastFullSyncKey(userId), 0L) ?: 0L
        if (lastFull == 0L) return true
        val recordingCount = db.recordingDao().count(userId)
        if (recordingCount == 0) return true
        // For example, with a threshold of 86,400,000 ms, a last full sync 90,000,000 ms ago
        // returns true.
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
        // The filter is strictly greater than, so a row whose updated_at equals since is not
        // fetched again. Each pull returns at most 10000 rows.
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
        val instant = Instant.ofEpochMilli(millis)
        return isoOutputFormatter.format(instant)
    }

    /** ISO 8601 字符串 → 毫秒时间戳；无时区时按 UTC，解析失败返回 0 */
    private fun parseIsoToMillis(iso: String?): Long {
        // The literal text "null" is treated the same as a missing value.
        if (iso.isNullOrEmpty() || iso == "null") return 0L
        return try {
            OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            // A value with no offset is read as UTC. If neither format parses, the result is 0.
            try {
                LocalDateTime.parse(iso)
                    .toInstant(ZoneOffset.UTC).toEpochMilli()
            } catch (e2: Exception) { 0L }
        }
    }

    private val isoOutputFormatter: DateTimeFormatter
}
