/*
 * Keeps the chat screen's state across several saved sessions. It loads, switches and deletes
 * sessions through a file-backed store, and publishes the open session's messages as flows.
 * Sending appends the user message and runs the memory agent in a coroutine. The agent streams its
 * reply back through a ChatSink, which adds, rewrites and finalizes an assistant message and saves
 * after each finished turn or tool result. While isLoading is true, sending, regenerating and
 * switching sessions are ignored; stop cancels the current run and close cancels every coroutine,
 * including pending saves.
 */
package com.elvetec.easytype.ui.state

import androidx.compose.runtime.RememberObserver
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.ChatMessage
import com.elvetec.easytype.data.model.ChatRole
import com.elvetec.easytype.data.model.ChatSession
import com.elvetec.easytype.data.model.ChatSessionMeta
import com.elvetec.easytype.data.model.ChatToolCall
import com.elvetec.easytype.data.service.chat.ChatSink
import com.elvetec.easytype.data.service.chat.DeepSeekChatClient
import com.elvetec.easytype.data.service.chat.MemoryChatAgent
import com.elvetec.easytype.data.service.chat.MemoryRecallTool
import com.elvetec.easytype.data.util.ChatSessionStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * AI 聊天状态（多会话）：持有消息列表、跑 Agent 循环、与 UI 交互。
 */
class ChatStateHolder(app: EasyTypeApp) : RememberObserver {

    private val store = ChatSessionStore(app.fileManager.baseDirectory, app.logger)
    private val client = DeepSeekChatClient(app.settings, app.logger)
    private val agent = MemoryChatAgent(client, MemoryRecallTool(app.db, app.settings, app.logger), app.settings, app.logger)
    /**
     * SupervisorJob keeps one failed child, such as a save, from cancelling the scope and its
     * other coroutines; Main keeps flow updates on the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Holds only the latest agent run, which is what stop cancels.
     */
    private var job: Job? = null

    /** 会话列表。 */
    private val _sessions = MutableStateFlow<List<ChatSessionMeta>>(emptyList())
    val sessions: StateFlow<List<ChatSessionMeta>> = _sessions
    /** 当前会话消息（流式更新）。 */
    private val _messages = MutableStateFlow<List<ChatMessage>>(emptyList())
    val messages: StateFlow<List<ChatMessage>> = _messages
    /** 生成中标记（生成时禁止切换会话）。 */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    /** 错误文案。 */
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error
    /** 当前会话 id。 */
    private val _currentId = MutableStateFlow("")
    val currentId: StateFlow<String> = _currentId

    /** 当前会话内存模型（标题/创建时间用于持久化）。 */
    private var current: ChatSession = ChatSession()

    /** 向 UI 推送消息（流式更新列表）的回调。 */
    private val sink = object : ChatSink {
        // Appends an empty assistant message and returns its id; later sink calls find the message
        // by this id.
        override suspend fun startAssistant(): String {
            val m = ChatMessage(role = ChatRole.ASSISTANT, content = "")
            _messages.update { it + m }
            return m.id
        }

        override suspend fun updateAssistant(id: String, content: String) {
            // Replaces the text rather than appending to it, so each call must carry the whole
            // reply so far.
            _messages.update { list -> list.map { if (it.id == id) it.copy(content = content) else it } }
        }

        // A null toolCalls is stored as an empty list, and the session is saved once the turn is
        // finished.
        override suspend fun finishAssistant(id: String, content: String, toolCalls: List<ChatToolCall>?) {
            _messages.update { list ->
                list.map { if (it.id == id) it.copy(content = content, toolCalls = toolCalls.orEmpty()) else it }
            }
            persist()
        }

        override suspend fun toolResult(message: ChatMessage) {
            _messages.update { it + message }
            persist()
        }
    }

    fun hasApiKey(): Boolean = client.hasApiKey()

    /** 初始化：加载会话列表并打开最近一个（无则新建）。 */
    suspend fun load() {
        refreshSessions()
        val first = _sessions.value.firstOrNull()
        // Opens the first meta the store returns, or starts a blank session when there are none.
        if (first == null) newSession() else openSession(first.id)
    }

    private suspend fun refreshSessions() {
        _sessions.value = store.listMetas()
    }

    /** 打开指定会话。 */
    suspend fun openSession(id: String) {
        // An unknown id makes store.load return null and leaves the current session unchanged.
        if (_isLoading.value) return
        val s = store.load(id) ?: return
        current = s
        _currentId.value = s.id
        _messages.value = s.messages
        _error.value = null
    }

    /** 开启一个新会话（内存空白，首条消息后持久化）。 */
    fun newSession() {
        if (_isLoading.value) return
        val s = ChatSession()
        current = s
        _currentId.value = s.id
        _messages.value = emptyList()
        _error.value = null
    }

    /** 删除会话；删的是当前则切到剩余最近一个（或新建）。 */
    suspend fun deleteSession(id: String) {
        store.delete(id)
        refreshSessions()
        // Runs after the refresh, so the deleted session cannot be picked as the replacement.
        if (current.id == id) {
            val first = _sessions.value.firstOrNull()
            if (first == null) newSession() else openSession(first.id)
        }
    }

    /** 发送一条用户消息并驱动 Agent 回复。 */
    fun send(text: String) {
        val content = text.trim()
        if (content.isBlank() || _isLoading.value) return
        if (!client.hasApiKey()) {
            _error.value = "DeepSeek API Key 未配置（设置 → 模型服务 → DeepSeek）"
            return
        }
        _messages.update { it + ChatMessage(role = ChatRole.USER, content = content) }
        // Saving before the run keeps the user message on disk even if the agent fails.
        persist()
        runAgent()
    }

    /** 停止当前生成。 */
    fun stop() { job?.cancel() }

    /** 重新生成最后一条 AI 回复（截到最后一条用户消息并用当前历史重跑）。 */
    fun regenerate() {
        if (_isLoading.value) return
        val list = _messages.value
        // For roles [USER, ASSISTANT, USER, ASSISTANT], the index is 2, so the first three
        // messages are kept.
        val lastUserIndex = list.indexOfLast { it.role == ChatRole.USER }
        if (lastUserIndex < 0) return
        // toList copies the sublist, so the state does not hold a view of the old list.
        _messages.update { it.subList(0, lastUserIndex + 1).toList() }
        persist()
        runAgent()
    }

    private fun runAgent() {
        _error.value = null
        _isLoading.value = true
        job = scope.launch {
            try {
                // The agent gets the message list as it is at launch.
                agent.run(_messages.value, sink)
            } catch (e: CancellationException) {
                // Rethrown so that a stop is not shown as an error; finally still clears loading
                // and saves the partial reply.
                throw e
            } catch (e: Exception) {
                _error.value = e.message ?: "出错了"
                _messages.update {
                    it + ChatMessage(role = ChatRole.ASSISTANT, content = "⚠️ 出错：${e.message}")
                }
            } finally {
                _isLoading.value = false
                persist()
            }
            // Skipped when the run is cancelled, because the rethrow leaves the coroutine.
            refreshSessions()
        }
    }

    /** 把当前会话（消息 + 标题）落盘。 */
    private fun persist() {
        val msgs = _messages.value
        // The title is derived from the messages only while it is still the placeholder; after
        // that it is kept.
        val title = if (current.title == "新会话") ChatSession.titleFrom(msgs) else current.title
        current = current.copy(title = title, updatedAt = System.currentTimeMillis(), messages = msgs)
        // The snapshot is taken now, so later changes to current do not alter the queued save.
        val snapshot = current
        scope.launch { store.save(snapshot) }
    }

    /** 取消所有协程（流式生成与落盘）。 */
    fun close() { scope.cancel() }
    override fun onRemembered() = Unit
    /**
     * Leaving composition cancels generation and any unfinished saves.
     */
    override fun onForgotten() = close()
    override fun onAbandoned() = close()
}
