// Stand-in for the vision-LLM OCR (chat/completions with an image_url part, e.g. DashScope
// qwen-vl-ocr): it reads the text of the image it receives with Debian's tesseract-ocr
// (`tesseract <image> -`, English) and answers in the chat/completions shape. Keys are checked (401).
package standins

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64

class OcrStandIn(
    private val apiKey: String,
    private val hosts: List<String> = listOf("dashscope.aliyuncs.com", "api.openai.com"),
) {
    fun register(server: StandInServer): OcrStandIn = apply {
        for (host in hosts) server.route(host) { req -> handle(req) }
    }

    private fun handle(req: RecordedRequest): MockResponse? {
        if (req.method != "POST" || !req.path.orEmpty().endsWith("/chat/completions")) return null
        val body = JSONObject(req.body.clone().readUtf8())
        val image = imageUrl(body.getJSONArray("messages")) ?: return null
        if (req.getHeader("Authorization") != "Bearer $apiKey") return unauthorized()
        return chatCompletion(body.optString("model"), read(Base64.getDecoder().decode(image.substringAfter("base64,"))))
    }

    private fun imageUrl(messages: JSONArray): String? {
        for (i in 0 until messages.length()) {
            val content = messages.getJSONObject(i).opt("content") as? JSONArray ?: continue
            for (j in 0 until content.length()) {
                content.getJSONObject(j).optJSONObject("image_url")?.let { return it.getString("url") }
            }
        }
        return null
    }

    private fun read(image: ByteArray): String {
        val file = File.createTempFile("ocr", ".img")
        try {
            file.writeBytes(image)
            // One thread: tesseract's OpenMP threads otherwise spin for a minute on small images.
            val p = ProcessBuilder("tesseract", file.path, "-").redirectError(ProcessBuilder.Redirect.DISCARD)
                .apply { environment()["OMP_THREAD_LIMIT"] = "1" }.start()
            val text = p.inputStream.bufferedReader().readText()
            p.waitFor()
            return text.trim()
        } finally {
            file.delete()
        }
    }
}
