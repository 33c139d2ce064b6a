/*
 * Persists chat sessions as one JSON file each under a chats folder, converting between
 * ChatSession and JSON with toJson and fromJson. Reads run on the IO dispatcher directly, while
 * save and delete share the single-lane writer, so a delete queued after a save for the same id
 * runs after it. Files that can't be parsed are skipped by listMetas and give null from load.
 */
package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.ChatMessage
import com.elvetec.easytype.data.model.ChatRole
import com.elvetec.easytype.data.model.ChatSession
import com.elvetec.easytype.data.model.ChatSessionMeta
import com.elvetec.easytype.data.model.ChatToolCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** 聊天会话落盘：每个会话一个 JSON 文件（baseDir/chats/<id>.json）。 */
class ChatSessionStore(baseDir: File, private val logger: Logger) {
    private val dir = File(baseDir, "chats")
    /** Writes run one at a time, in the order they were asked for, so the newest snapshot is the one kept. */
    private val writer = Dispatchers.IO.limitedParallelism(1)

    private fun fileOf(id: String) = File(dir, "$id.json")

    /** 全部会话元信息，最近更新的在前。 */
    suspend fun listMetas(): List<ChatSessionMeta> = withContext(Dispatchers.IO) {
        // Each whole file is parsed but only id, title and updatedAt are kept; a file missing id
        // is dropped, and a missing updatedAt reads as 0, which sorts it last.
        dir.listFiles { f -> f.extension == "json" }.orEmpty().mapNotNull { f ->
            runCatching {
                val o = JSONObject(f.readText())
                ChatSessionMeta(o.getString("id"), o.optString("title"), o.optLong("updatedAt"))
            }.getOrNull()
        }.sortedByDescending { it.updatedAt }
    }

    suspend fun load(id: String): ChatSession? = withContext(Dispatchers.IO) {
        val f = fileOf(id)
        // A missing file gives null without logging; a file that exists but fails to parse is
        // logged before null is returned.
        if (!f.exists()) return@withContext null
        runCatching { fromJson(JSONObject(f.readText())) }
            .onFailure { logger.error(TAG, "load $id failed: ${it.message}") }
            .getOrNull()
    }

    suspend fun save(session: ChatSession) = withContext(writer) {
        dir.mkdirs()
        // Writing to a temp file and renaming it over the target means a reader sees either the
        // old file or the new one, never a half-written one; if the rename fails, the old file is
        // kept and the temp file is left behind.
        val tmp = File(dir, "${session.id}.json.tmp")
        tmp.writeText(toJson(session).toString())
        if (!tmp.renameTo(fileOf(session.id))) logger.error(TAG, "save ${session.id} failed")
    }

    suspend fun delete(id: String) = withContext(writer) { fileOf(id).delete() }

    /**
     * A null toolCallId or toolResultCount is put as null, which drops the key from the object;
     * fromJson reads a missing key back as null through isNull.
     */
    private fun toJson(s: ChatSession) = JSONObject()
        .put("id", s.id).put("title", s.title).put("createdAt", s.createdAt).put("updatedAt", s.updatedAt)
        .put("messages", JSONArray(s.messages.map { m ->
            JSONObject()
                .put("id", m.id).put("role", m.role.wire).put("content", m.content)
                .put("toolCalls", JSONArray(m.toolCalls.map {
                    JSONObject().put("id", it.id).put("name", it.name).put("arguments", it.arguments)
                }))
                .put("toolCallId", m.toolCallId).put("toolResultCount", m.toolResultCount)
                .put("timestamp", m.timestamp)
        }))

    private fun fromJson(o: JSONObject): ChatSession {
        val arr = o.optJSONArray("messages") ?: JSONArray()
        val messages = (0 until arr.length()).map { i ->
            val m = arr.getJSONObject(i)
            val calls = m.optJSONArray("toolCalls") ?: JSONArray()
            ChatMessage(
                id = m.getString("id"),
                role = ChatRole.fromWire(m.optString("role")),
                content = m.optString("content"),
                toolCalls = (0 until calls.length()).map { j ->
                    val c = calls.getJSONObject(j)
                    // Arguments default to "{}" when absent; a call without id or name throws and
                    // fails the whole load.
                    ChatToolCall(c.getString("id"), c.getString("name"), c.optString("arguments", "{}"))
                },
                toolCallId = if (m.isNull("toolCallId")) null else m.getString("toolCallId"),
                toolResultCount = if (m.isNull("toolResultCount")) null else m.getInt("toolResultCount"),
                timestamp = m.optLong("timestamp"),
            )
        }
        // A missing title falls back to ChatSession.DEFAULT_TITLE, and missing timestamps read as
        // 0.
        return ChatSession(
            id = o.getString("id"),
            title = o.optString("title", ChatSession.DEFAULT_TITLE),
            createdAt = o.optLong("createdAt"),
            updatedAt = o.optLong("updatedAt"),
            messages = messages,
        )
    }

    companion object {
        private const val TAG = "ChatSessionStore"
    }
}
