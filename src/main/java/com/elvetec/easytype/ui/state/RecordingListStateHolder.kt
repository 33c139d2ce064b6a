/*
 * Holds the recordings screen's state and forwards its actions to app-wide services. The open
 * detail recording, search query and page limit live in StateFlows, and the recordings list is
 * re-queried from Room whenever the query or limit changes. Detail actions go to the session
 * orchestrator, the DAOs and the sync manager. Edits and soft deletes write to Room first and only
 * then schedule a sync push.
 */
package com.elvetec.easytype.ui.state

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.service.EdgeAsrManager
import com.elvetec.easytype.data.util.SyncManager
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest

/**
 * 录音列表 screen 的 state holder. 对 app singleton 状态的访问都经由本 class.
 */
class RecordingListStateHolder(
    private val app: EasyTypeApp,
) {
    // ---- 详情弹层 ----
    private val _detailRecording = MutableStateFlow<Recording?>(null)
    /**
     * Null means the detail overlay is closed.
     */
    val detailRecording: StateFlow<Recording?> = _detailRecording

    /**
     * Sets both the local flow and app.currentDetailId, so the rest of the app sees the same open
     * recording; closeDetail clears both together.
     */
    fun openDetail(rec: Recording) {
        _detailRecording.value = rec
        app.currentDetailId.value = rec.id
    }

    /** 按 id 从 Room 取录音并打开详情; 找不到时不做任何事. */
    suspend fun openDetailById(id: String) {
        // openDetail 内部会同步 currentDetailId, 不需要这里再设.
        val cached = app.db.recordingDao().getById(id)
        cached?.let { openDetail(it) }
    }

    fun closeDetail() {
        _detailRecording.value = null
        app.currentDetailId.value = null
    }

    // ---- 列表分页 / 搜索 ----
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query
    /**
     * Starts at PAGE_SIZE (100) and grows by 100 per loadMore call, so two calls give 300.
     */
    private val _pageLimit = MutableStateFlow(PAGE_SIZE)
    val pageLimit: StateFlow<Int> = _pageLimit

    /**
     * Changing the query does not reset the page limit.
     */
    fun setSearchQuery(q: String) { _query.value = q }
    fun loadMore() { _pageLimit.value += PAGE_SIZE }

    /**
     * Each new (query, limit) pair builds a fresh DAO flow, and flatMapLatest cancels the previous
     * one. currentUserId is read only when the pair changes, so a user switch by itself does not
     * re-run the query.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val recordings: Flow<List<Recording>> = combine(_query, _pageLimit) { q, limit -> q to limit }
        .flatMapLatest { (q, limit) ->
            val userId = app.settings.currentUserId
            // A blank or whitespace-only query lists recent recordings capped by the limit. Any
            // other query searches with the trimmed text and ignores the limit.
            if (q.isBlank()) app.db.recordingDao().getRecent(userId, limit)
            else app.db.recordingDao().search(userId, q.trim())
        }

    // ---- 列表批量操作 ----
    suspend fun fetchAllForRange(): List<Recording> =
        app.db.recordingDao().getAllSync(app.settings.currentUserId)

    // ---- 同步 ----
    val syncStatus: StateFlow<SyncManager.SyncStatus> = app.syncManager.status

    // ---- 详情页 actions ----
    suspend fun slicesFor(recordingId: String): List<Slice> =
        app.db.sliceDao().getByRecordingId(recordingId)

    /**
     * Unlike slicesFor, which reads once, this flow re-emits when the slices change.
     */
    fun observeSlicesFor(recordingId: String): Flow<List<Slice>> =
        app.db.sliceDao().observeByRecordingId(recordingId)

    fun retryFailed(id: String) { app.sessionManager.orchestrator.retryFailed(id) }
    fun regenerate(id: String) { app.sessionManager.orchestrator.regenerate(id) }

    /** 列出有润色能力的 provider+model 组合及显示名. */
    fun polishModelOptions(): List<Pair<String, ModelRef>> {
        // Adds one entry per POLISH-capable model, in provider order, labelled with the provider
        // and model names.
        val opts = mutableListOf<Pair<String, ModelRef>>()
        app.settings.providers.forEach { p ->
            p.models.filter { it.capabilities.contains(ModelCapability.POLISH) }.forEach { m ->
                opts += "${p.name} · ${m.name}" to ModelRef(p.id, m.id)
            }
        }
        return opts
    }

    /**
     * 对该录音重新润色. [ref] 可为 null, 非空时指定所用的具体模型.
     */
    fun repolish(id: String, ref: ModelRef?) {
        app.sessionManager.orchestrator.repolish(id, ref)
    }

    /**
     * 对该录音重新跑 ASR. [overrideAsrRef] 非空时用那个特定
     * 模型代替全局默认 ASR.
     */
    fun retranscribe(id: String, overrideAsrRef: ModelRef?) {
        app.sessionManager.orchestrator.retranscribe(id, overrideAsrRef)
    }

    /** 单 slice 级别的"用指定模型重转". */
    fun retranscribeSlice(
        id: String,
        sliceIndex: Int,
        overrideAsrRef: ModelRef?,
    ) {
        app.sessionManager.orchestrator.retranscribeSlice(id, sliceIndex, overrideAsrRef)
    }

    /**
     * 列出可用的 ASR provider+model 组合 + 显示名.
     *
     * 包含 2 类条目:
     *  1. 来自 cloud provider 的 ASR 模型 (有 ASR 能力的)
     *  2. 已就绪的端侧 ASR 本地模型 — 仅当 EdgeAsrManager.statuses 状态 = Ready,
     *     避免推荐用户没下载过的本地模型.
     */
    fun asrModelOptions(): List<Pair<String, ModelRef>> {
        // Cloud entries are labelled with the model id, not its name as in polishModelOptions.
        val opts = mutableListOf<Pair<String, ModelRef>>()
        // cloud 模型.
        app.settings.providers.forEach { p ->
            p.models.filter { it.capabilities.contains(ModelCapability.ASR) }.forEach { m ->
                // 显示: "provider 名 · 模型 id".
                opts += "${p.name} · ${m.id}" to ModelRef(p.id, m.id)
            }
        }
        // 已就绪端侧本地模型.
        val readyEdge = EdgeAsrModels.all.filter { spec ->
            app.edgeAsrManager.statuses.value[spec.id] is EdgeAsrManager.Status.Ready
        }
        // Edge entries follow the cloud ones. The statuses map is read once per call, so the list
        // does not update when a download later completes.
        readyEdge.forEach { spec ->
            // provider id "edge" 配合 modelId = spec.id 定位本地模型.
            opts += "端侧 · ${spec.displayName}·${spec.vendorLabel}" to
                ModelRef("edge", spec.id)
        }
        return opts
    }

    fun copyToClipboard(text: String) {
        app.sessionManager.textInjector.copyToClipboard(text)
    }

    /**
     * 软删一条录音: 连带 slices 一起 tombstone, 然后安排一次同步推送.
     */
    suspend fun softDelete(rec: Recording) {
        // The recording and its slices get the same timestamp, so both tombstones carry one
        // deletion time.
        val now = System.currentTimeMillis()
        app.db.recordingDao().softDeleteRecording(rec.id, now)
        app.db.recordingDao().softDeleteSlicesByRecording(rec.id, now)
        app.syncManager.schedulePush()
    }

    /**
     * 详情页"编辑". 更新 Recording.humanCorrectedText + 标 dirty, 然后安排一次同步推送.
     */
    suspend fun saveEdited(rec: Recording, text: String) {
        // copy keeps every other field. dirty = true marks the row for the push scheduled below.
        val updated = rec.copy(humanCorrectedText = text, updatedAt = System.currentTimeMillis(), dirty = true)
        app.db.recordingDao().update(updated)
        app.syncManager.schedulePush()
    }

    /** 详情页"继续说", 交给 sessionManager 处理. */
    fun continueRecording(rec: Recording) {
        app.sessionManager.continueRecording(rec)
    }

    /** 请求切换到录音 tab. */
    fun requestRecordTab() {
        // The tab is requested by its string key, and whoever observes requestedTab performs the
        // switch.
        app.requestedTab.value = "RECORD"
    }

    fun launchQuickSync() { app.syncManager.launchQuickSync() }

    /** 录音文件目录的绝对路径. */
    val recordingsDirectoryPath: String
        get() = app.fileManager.recordingsDirectory.absolutePath

    val deviceId: String? get() = app.settings.deviceId

    /** 当前用户不是 "local" 即视为已登录. */
    val isLoggedIn: Boolean get() = app.settings.currentUserId != "local"

    companion object {
        /**
         * Both the initial page size and the step used by loadMore.
         */
        const val PAGE_SIZE = 100
    }
}
