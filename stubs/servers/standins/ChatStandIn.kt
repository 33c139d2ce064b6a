// Stand-in for the LLM chat server of the memory chat (DeepSeek chat/completions, stream=true): no served
// package can answer as a model does, so this builds its answer from the request. It streams SSE; when
// tools are offered and the conversation has no tool result since the user's last message, it first
// calls the recall tool with the user's words, then answers from the tool results it is sent.
package standins

import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject

class ChatStandIn {
    fun register(server: StandInServer, host: String = "api.deepseek.com"): ChatStandIn = apply {
        server.route(host) { req ->
            val body = runCatching { JSONObject(req.body.clone().readUtf8()) }.getOrNull()
            if (req.path?.endsWith("/chat/completions") != true || body?.optBoolean("stream") != true) {
                return@route null
            }
            if (req.getHeader("Authorization").orEmpty().removePrefix("Bearer").isBlank()) {
                return@route json("""{"error":{"message":"Authentication Fails (no API key)"}}""", 401)
            }
            answer(body)
        }
    }

    private fun answer(body: JSONObject): MockResponse {
        val messages = body.getJSONArray("messages")
        val all = (0 until messages.length()).map { messages.getJSONObject(it) }
        val lastUser = all.indexOfLast { it.optString("role") == "user" }
        val userText = all.getOrNull(lastUser)?.optString("content").orEmpty()
        val toolResults = all.drop(lastUser + 1).filter { it.optString("role") == "tool" }
        val tool = body.optJSONArray("tools")?.optJSONObject(0)?.optJSONObject("function")?.optString("name")

        val events = mutableListOf<JSONObject>()
        if (tool != null && toolResults.isEmpty()) {
            // The user's words, split at anything that is not a letter or digit, as a regex alternation.
            val words = userText.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length >= 2 }
            val args = JSONObject().put("keywords", words.joinToString("|")).put("detail", "full").toString()
            // The arguments arrive in two fragments, as a model streams them.
            val half = args.length / 2
            events += delta(JSONObject().put("tool_calls", JSONArray().put(
                JSONObject().put("index", 0).put("id", "call_${System.nanoTime()}").put("type", "function")
                    .put("function", JSONObject().put("name", tool).put("arguments", args.substring(0, half))),
            )))
            events += delta(JSONObject().put("tool_calls", JSONArray().put(
                JSONObject().put("index", 0).put("function", JSONObject().put("arguments", args.substring(half))),
            )))
        } else {
            val found = toolResults.joinToString("\n") { it.optString("content") }
            val text = if (toolResults.isEmpty()) "关于「$userText」，我没有检索任何记录。"
            else "根据检索到的记录：\n$found"
            text.chunked(12).forEach { events += delta(JSONObject().put("content", it)) }
        }
        val sse = StringBuilder()
        events.forEach { sse.append("data: ").append(it).append("\n\n") }
        sse.append("data: [DONE]\n\n")
        return MockResponse().setHeader("Content-Type", "text/event-stream").setChunkedBody(sse.toString(), 256)
    }

    private fun delta(delta: JSONObject) = JSONObject()
        .put("object", "chat.completion.chunk")
        .put("choices", JSONArray().put(JSONObject().put("index", 0).put("delta", delta)))
}
