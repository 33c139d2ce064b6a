/*
 * Answers a chat turn by repeatedly streaming completions from the client, running the model's
 * requested recalls and feeding their results back until a reply arrives with no tool calls. The
 * caller's history is copied into a working list that grows by one assistant message per round
 * plus one tool message per call. Each request rebuilds the API payload from that list with a
 * fresh system prompt prepended. The sink sees startAssistant, any number of updateAssistant
 * calls, then finishAssistant for every streamed reply, and toolResult after each executed call.
 * If every round asks for tools, one last request is made with tools switched off.
 */
package com.elvetec.easytype.data.service.chat

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.ChatMessage
import com.elvetec.easytype.data.model.ChatRole
import com.elvetec.easytype.data.util.Logger
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 记忆助手 Agent 循环：向 DeepSeek 传 system 提示 + 历史 + tools；
 * 若返回 tool_calls，执行只读 recall_recordings，把结果以 role=tool 续入，再请求继续，
 * 直到无 tool_calls 或达 [MAX_ROUNDS]。
 */
class MemoryChatAgent(
    private val client: DeepSeekChatClient,
    private val recallTool: MemoryRecallTool,
    private val settings: AppSettings,
    private val logger: Logger,
) {
    /**
     * @param history 不含 system 的完整对话（已包含本轮用户问题）。
     * @param sink    streaming 落地回调。
     */
    suspend fun run(history: List<ChatMessage>, sink: ChatSink) {
        var rounds = 0
        // Working copy: appended assistant and tool messages go here, so the caller's list stays
        // unchanged.
        val messages = history.toMutableList()
        while (rounds < MAX_ROUNDS) {
            rounds++
            val id = sink.startAssistant()
            // Holds the reply streamed so far, so the sink always gets the full text rather than
            // single pieces: deltas "Hel" then "lo" produce "Hel" and then "Hello".
            val contentAcc = StringBuilder()
            val turn = client.streamComplete(
                messages = buildApiMessages(messages),
                tools = toolsJson(),
                onDelta = { piece ->
                    contentAcc.append(piece)
                    sink.updateAssistant(id, contentAcc.toString())
                },
            )
            if (turn.toolCalls.isEmpty()) {
                // 终态文本：兜底清理泄漏的工具调用标记/DSML
                val cleaned = sanitizeFinal(turn.content)
                // Only this path and the forced reply run sanitizeFinal; a blank result is
                // replaced by placeholder text so the bubble is never empty.
                sink.finishAssistant(id, cleaned.ifBlank { "（没有更多内容）" }, emptyList())
                return
            }
            // 有 tool_calls：把工具调用落为一条 assistant 消息，再逐个执行 recall 并落 tool 消息
            sink.finishAssistant(id, turn.content, turn.toolCalls)
            // Must be appended before the tool messages, because each tool message answers an id
            // carried in this assistant message's tool_calls.
            messages += ChatMessage(role = ChatRole.ASSISTANT, content = turn.content, toolCalls = turn.toolCalls)
            for (call in turn.toolCalls) {
                val result = if (call.name == "recall_recordings") {
                    // A thrown error becomes a tool payload with zero matches, so the loop
                    // continues and the model sees the error text.
                    runCatching { recallTool.execute(call.arguments) }.getOrElse { e ->
                        logger.warn("MemoryChatAgent", "recall failed: ${e.message}")
                        MemoryRecallTool.RecallResult(0, "检索出错：${e.message}", "出错")
                    }
                } else {
                    // Unknown names still get a tool message, so every call id in the round
                    // receives an answer.
                    MemoryRecallTool.RecallResult(0, "未知工具：${call.name}", "未知")
                }
                val toolMsg = ChatMessage(
                    role = ChatRole.TOOL,
                    content = result.payload,
                    toolCallId = call.id,
                    toolResultCount = result.matchCount,
                )
                messages += toolMsg
                sink.toolResult(toolMsg)
            }
        }
        // 达到 MAX_ROUNDS 仍未出终态（仍有 tool_calls）：强制让模型基于已有结果总结，关闭工具。
        messages += ChatMessage(
            role = ChatRole.USER,
            content = "（已检索多轮。现在请**立即停止调用工具**，基于以上检索到的内容，用简体中文直接给出最终回答。）",
        )
        // Reached only after all MAX_ROUNDS replies contained tool calls; the user message
        // appended above asks the model to answer now.
        val forceId = sink.startAssistant()
        val forceAcc = StringBuilder()
        val forced = client.streamComplete(
            messages = buildApiMessages(messages),
            tools = null, // 不提供工具
            onDelta = { piece ->
                forceAcc.append(piece)
                sink.updateAssistant(forceId, forceAcc.toString())
            },
        )
        sink.finishAssistant(forceId, sanitizeFinal(forced.content).ifBlank { "（检索较多，已根据现有结果作答）" }, emptyList())
    }

    /**
     * A non-blank custom prompt from settings replaces the built-in one, but the time line and
     * LANGUAGE_RULE are appended either way. Date() is read on every call, so each round's request
     * carries the current time, with the weekday spelled out under Locale.CHINA.
     */
    private fun systemPrompt(): String {
        val base = settings.chatSystemPrompt.ifBlank {
            """
            你是 EasyType 的「记忆助手」。用户用语音录了大量笔记（已转写成文字），让你帮他回顾、检索、总结这些「记忆」。
            你唯一的工具是只读的 recall_recordings，在历史录音的【最终转写结果】上检索；只读，不可修改/删除/新增。

            【检索策略——核心能力，务必做好，别轻易说找不到】
            1. 先 detail=count 摸清规模与按天分布（计数类问题如「今天/本周几条」直接看数量，省上下文）；再 detail=brief 扫摘要、定位；最后 detail=full 精读少量关键记录。
            2. keywords 是【正则表达式】(忽略大小写)：同义/多写法用「或」(报销|发票)；宽进严出；一次搜不到绝不放弃——换词、去掉关键词只按时间、扩大范围、放宽正则，多调几次。
            3. 简繁兼容：Whisper 有时把语音转成繁体，搜索时 keywords 同时覆盖简繁，如 报销|報銷、记录|記錄、复习|複習，以免漏掉繁体转写的记录。
            4. 时间：以下方「当前时间」为基准，把「今天/昨天/最近N天/本周」换算成具体日期(start_date+end_date 或 recent_days)，勿臆测年月。只给关键词不给时间=搜全部历史。
            5. 想理解某条命中的上下文，带 context_window_minutes(30~60)拉出邻近记录——同一时段思路常连贯。
            6. 不要为凑全按天逐日硬拉；count 看规模、brief 扫、full 读关键几条。

            【回答】
            - 只依据检索到的内容作答，不编造；确实多次检索仍无果才说没找到。
            - 用 Markdown 组织（标题、列表、**重点**、必要时表格），简洁清晰，总结带上日期。
            """.trimIndent()
        }
        // 追加当前时间与强制简体输出的语言规则
        return base + "\n\n当前时间：" + SimpleDateFormat("yyyy-MM-dd HH:mm EEEE", Locale.CHINA).format(
            Date()
        ) + LANGUAGE_RULE
    }

    /**
     * 终态文本的兜底清理：检测到泄漏的工具调用标记（invoke name= / tool_calls / DSML）时，
     * 剥掉 `<…>` 标签、DSML 文字与竖线分隔符串，并去掉空行。
     * 仅在检测到泄漏关键字时介入，正常文本原样返回。
     */
    private fun sanitizeFinal(text: String): String {
        // Plain substring checks: an answer that merely mentions "tool_calls" also triggers the
        // stripping below.
        if (!(text.contains("invoke name=") || text.contains("tool_calls") || text.contains("DSML"))) {
            return text
        }
        var t = text
        // 1) 删掉形如 <...> 的标签（含 DSML 变体），标签内容一并移除
        t = t.replace(Regex("<[^>\\n]*>"), "")
        // 2) 去掉孤立的 DSML 文字
        t = t.replace("DSML", "")
        // 3) 去掉残留的竖线分隔符串（两个及以上的 |）
        t = t.replace(Regex("\\|{2,}"), "")
        // 4) 收尾：去空行/首尾空白
        return t.lines().filter { it.isNotBlank() }.joinToString("\n").trim()
    }

    /** 构造发给 DeepSeek 的 messages：system + 历史（按角色映射）。 */
    private fun buildApiMessages(history: List<ChatMessage>): JSONArray {
        val arr = JSONArray()
        // The system prompt always comes first and is regenerated per request, never stored in the
        // history.
        arr.put(JSONObject().put("role", "system").put("content", systemPrompt()))
        for (m in history) {
            when (m.role) {
                ChatRole.USER -> arr.put(JSONObject().put("role", "user").put("content", m.content))
                ChatRole.SYSTEM -> arr.put(JSONObject().put("role", "system").put("content", m.content))
                ChatRole.ASSISTANT -> {
                    val o = JSONObject().put("role", "assistant")
                        .put("content", if (m.content.isBlank() && m.toolCalls.isNotEmpty()) JSONObject.NULL else m.content)
                    if (m.toolCalls.isNotEmpty()) {
                        val tcArr = JSONArray()
                        for (tc in m.toolCalls) {
                            // Arguments are forwarded as the same string the model produced,
                            // without being parsed.
                            tcArr.put(
                                JSONObject()
                                    .put("id", tc.id)
                                    .put("type", "function")
                                    .put(
                                        "function",
                                        JSONObject().put("name", tc.name).put("arguments", tc.arguments),
                                    ),
                            )
                        }
                        o.put("tool_calls", tcArr)
                    }
                    arr.put(o)
                }
                ChatRole.TOOL -> arr.put(
                    JSONObject()
                        .put("role", "tool")
                        .put("tool_call_id", m.toolCallId ?: "")
                        .put("content", m.content),
                )
            }
        }
        return arr
    }

    companion object {
        /**
         * Caps tool-enabled requests per run; with the forced summary, one run makes at most 9
         * requests.
         */
        private const val MAX_ROUNDS = 8
        private const val LANGUAGE_RULE = "\n语言：用户是简体中文用户，最终回答【一律用简体中文】（检索 keywords 可用繁体以兼容 Whisper 繁体转写，但输出永远简体）。"
        /**
         * Builds a new array on each call, holding only the recall tool's definition.
         */
        private fun toolsJson(): JSONArray = JSONArray().put(MemoryRecallTool.toolJson())
    }
}
