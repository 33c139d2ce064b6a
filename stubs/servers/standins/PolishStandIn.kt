// Stand-in for the LLM chat/completions services used for polishing (DashScope compatible mode,
// OpenAI, DeepSeek, Zhipu, Mistral) and for their GET .../models probes. No served package writes
// text, so it builds its answer from the request: the text in the user message's last triple-quoted
// block, cleaned by simple rules (segment labels, filler words, doubled words, capital, full stop);
// in enhanced mode as the fenced JSON object the prompt asks for. Keys are checked (401).
package standins

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class PolishStandIn(
    private val apiKey: String,
    private val hosts: List<String> = listOf(
        "dashscope.aliyuncs.com", "api.openai.com", "api.deepseek.com", "open.bigmodel.cn", "api.mistral.ai",
    ),
) {
    fun register(server: StandInServer): PolishStandIn = apply {
        for (host in hosts) server.route(host) { req -> handle(req) }
    }

    private fun handle(req: RecordedRequest): MockResponse? {
        val path = req.path.orEmpty().substringBefore('?')
        val isModels = req.method == "GET" && path.endsWith("/models")
        val isChat = req.method == "POST" && path.endsWith("/chat/completions")
        if (!isModels && !isChat) return null
        if (req.getHeader("Authorization") != "Bearer $apiKey") return unauthorized()
        if (isModels) {
            return json(JSONObject().put("object", "list").put("data", JSONArray().put(JSONObject().put("id", "stand-in"))).toString())
        }
        val body = JSONObject(req.body.clone().readUtf8())
        val messages = body.getJSONArray("messages")
        var system = ""
        var user = ""
        for (i in 0 until messages.length()) {
            val m = messages.getJSONObject(i)
            val content = m.opt("content") as? String ?: continue
            if (m.optString("role") == "system") system = content else user = content
        }
        val input = Regex("\"\"\"\\n([\\s\\S]*?)\\n\"\"\"").findAll(user).lastOrNull()?.groupValues?.get(1) ?: user
        val text = unlabel(input)
        val answer = if (system.contains("ENHANCED MODE")) {
            val obj = JSONObject()
                .put("intent", "new input")
                .put("context_keywords", JSONArray())
                .put("corrections", JSONArray())
                .put("text", text)
            if (system.contains("\"text_cleaned\"")) obj.put("text_cleaned", clean(text))
            "```json\n" + obj.toString(2) + "\n```"
        } else {
            clean(text)
        }
        return chatCompletion(body.optString("model"), answer)
    }

    private fun unlabel(s: String): String =
        s.lines().joinToString(" ") { it.replace(Regex("^\\[Segment \\d+]\\s*"), "") }.replace(Regex("\\s+"), " ").trim()

    private fun clean(s: String): String {
        var t = s.replace(Regex("(?i)\\b(um+|uh+|er+|ah+|you know)\\b[,]?\\s*"), "").replace(Regex("[呃嗯啊]+[，,]?"), "")
        t = t.replace(Regex("(?i)\\b(\\w+)(\\s+\\1\\b)+"), "$1").replace(Regex("\\s+"), " ").trim()
        if (t.isEmpty()) return t
        t = t.replaceFirstChar { it.uppercase() }
        return if (t.last().isLetterOrDigit()) "$t." else t
    }
}

internal fun chatCompletion(model: String, content: String): MockResponse = json(
    JSONObject()
        .put("id", "chatcmpl-standin")
        .put("object", "chat.completion")
        .put("model", model)
        .put(
            "choices",
            JSONArray().put(
                JSONObject().put("index", 0).put("finish_reason", "stop")
                    .put("message", JSONObject().put("role", "assistant").put("content", content)),
            ),
        ).toString(),
)
