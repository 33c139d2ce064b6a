/*
 * Streams one chat turn from DeepSeek's OpenAI-style chat/completions endpoint and returns the
 * finished turn. streamComplete builds the request from the settings provider whose id is
 * "deepseek", falling back to a built-in base URL and model, then reads the server-sent event
 * stream line by line. Each data line goes through parseDelta: text pieces are appended and handed
 * to onDelta as they arrive, and tool-call fragments are fed to a ToolCallAccumulator. When the
 * stream ends, the collected text and the accumulated calls make up the AssistantTurn.
 */
package com.elvetec.easytype.data.service.chat

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.SharedHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import kotlin.coroutines.coroutineContext

/**
 * 记忆助手用的 DeepSeek 客户端：OpenAI 兼容的 chat/completions，stream=true（SSE），可带 tools。
 * 文本增量逐段回调 onDelta；tool_calls 片段用 [ToolCallAccumulator] 拼成完整调用。
 * Key 与地址取自「模型服务」里的 DeepSeek 供应商（其 Key 即 deepseekApiKey）。
 */
class DeepSeekChatClient(
    private val settings: AppSettings,
    private val logger: Logger,
) {
    private fun provider() = settings.providers.firstOrNull { it.id == PROVIDER_ID }

    /**
     * A blank key on the provider entry falls back to settings.deepseekApiKey, so the key can be
     * held in either place.
     */
    private fun apiKey(): String = provider()?.apiKey.orEmpty().ifBlank { settings.deepseekApiKey }

    fun hasApiKey(): Boolean = apiKey().isNotBlank()

    /** 流式请求一轮；返回本轮完整文本与工具调用。 */
    suspend fun streamComplete(
        messages: JSONArray,
        tools: JSONArray?,
        onDelta: suspend (String) -> Unit,
    ): AssistantTurn = withContext(Dispatchers.IO) {
        val p = provider()
        // The model is the provider's first listed model, else DEFAULT_MODEL.
        val body = JSONObject()
            .put("model", p?.models?.firstOrNull()?.id ?: DEFAULT_MODEL)
            .put("messages", messages)
            .put("stream", true)
        // An empty tools array is left out of the body rather than sent as an empty list.
        if (tools != null && tools.length() > 0) body.put("tools", tools)
        val request = Request.Builder()
            .url((p?.baseUrl ?: DEFAULT_BASE_URL).trimEnd('/') + "/chat/completions")
            .header("Authorization", "Bearer ${apiKey()}")
            .header("Accept", "text/event-stream")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        val content = StringBuilder()
        val toolCalls = ToolCallAccumulator()
        SharedHttpClient.executeCancellable(SharedHttpClient.instance, request).use { resp ->
            if (!resp.isSuccessful) {
                // The error body is cut to 300 characters before it is logged and put in the
                // IOException message.
                val err = resp.body?.string().orEmpty().take(300)
                logger.error(TAG, "HTTP ${resp.code}: $err")
                throw IOException("DeepSeek HTTP ${resp.code}: $err")
            }
            val source = resp.body!!.source()
            while (true) {
                // Checked before each line, so cancelling the caller ends the read loop with a
                // CancellationException.
                coroutineContext.ensureActive()
                // Null means the stream has closed; lines without the "data:" prefix, such as
                // blank event separators, are skipped.
                val line = source.readUtf8Line() ?: break
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data == "[DONE]") break
                // Data that isn't JSON or has no choices[0].delta is skipped instead of failing
                // the whole turn.
                val delta = parseDelta(data) ?: continue
                // Empty text pieces are neither appended nor passed to onDelta.
                delta.content?.takeIf { it.isNotEmpty() }?.let {
                    content.append(it)
                    onDelta(it)
                }
                toolCalls.accept(delta.toolCalls)
            }
        }
        AssistantTurn(content.toString(), toolCalls.build())
    }

    /** 解析一条 SSE data：choices[0].delta.{content, tool_calls[]}。 */
    private fun parseDelta(data: String): ChatStreamDelta? {
        val delta = runCatching { JSONObject(data) }.getOrNull()
            ?.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("delta") ?: return null
        val calls = delta.optJSONArray("tool_calls")
        val toolDeltas = (0 until (calls?.length() ?: 0)).mapNotNull { i ->
            val c = calls!!.optJSONObject(i) ?: return@mapNotNull null
            val fn = c.optJSONObject("function")
            ToolCallDelta(
                index = c.optInt("index", i),
                id = c.optStringOrNull("id"),
                name = fn?.optStringOrNull("name"),
                arguments = fn?.optStringOrNull("arguments"),
            )
        }
        return ChatStreamDelta(delta.optStringOrNull("content"), toolDeltas)
    }

    /**
     * Gives null both for a missing key and for an explicit JSON null, so a JSON null never turns
     * into the text "null".
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key)

    companion object {
        private const val TAG = "DeepSeekChat"
        private const val PROVIDER_ID = "deepseek"
        private const val DEFAULT_BASE_URL = "https://api.deepseek.com"
        private const val DEFAULT_MODEL = "deepseek-v4-pro"
    }
}
