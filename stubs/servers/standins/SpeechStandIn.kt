// Stand-in for the cloud speech-to-text services (DashScope compatible-mode chat/completions with
// input_audio and native multimodal-generation with an audio part, OpenAI /v1/audio/transcriptions, Mistral /v1/audio/transcriptions): it transcribes the
// audio it receives with Debian's pocketsphinx (pocketsphinx_continuous, en-US model); containers
// (WAV, MP4/M4A, AAC, ...) are first decoded to 16 kHz mono s16le with ffmpeg; raw bytes, and a body
// ffmpeg cannot decode, are taken as 16 kHz mono s16le PCM (what a slice file holds under Robolectric).
// Keys are checked (401).
package standins

import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Base64

class SpeechStandIn(private val apiKey: String) {

    fun register(server: StandInServer): SpeechStandIn = apply {
        server.route("api.openai.com") { req ->
            if (req.path != "/v1/audio/transcriptions") return@route null
            if (req.getHeader("Authorization") != "Bearer $apiKey") return@route unauthorized()
            // The model field is never read, so requests with any model or none are transcribed;
            // OpenAI answers 400 when model is missing.
            val parts = multipart(req)
            val text = transcribe(parts["file"] ?: return@route badRequest("file is required"))
            if (parts["response_format"]?.decodeToString() == "text") MockResponse().setBody(text + "\n")
            else json(JSONObject().put("text", text).toString())
        }
        server.route("api.mistral.ai") { req ->
            if (req.path != "/v1/audio/transcriptions") return@route null
            if (req.getHeader("x-api-key") != apiKey) return@route unauthorized()
            val file = multipart(req)["file"] ?: return@route badRequest("file is required")
            json(JSONObject().put("model", "voxtral").put("text", transcribe(file)).toString())
        }
        server.route("dashscope.aliyuncs.com") { req ->
            if (req.path != "/api/v1/services/aigc/multimodal-generation/generation") return@route null
            if (req.getHeader("Authorization") != "Bearer $apiKey") return@route unauthorized()
            // Only the first message's content is searched for audio, so a request that puts a
            // system message first fails here, though DashScope accepts it. The reply also lacks
            // the request_id and usage fields the service sends.
            val content = JSONObject(req.body.clone().readUtf8()).getJSONObject("input").getJSONArray("messages")
                .getJSONObject(0).getJSONArray("content")
            val audio = (0 until content.length()).map { content.getJSONObject(it) }.firstOrNull { it.has("audio") }
                ?: return@route badRequest("audio is required")
            val text = transcribe(Base64.getDecoder().decode(audio.getString("audio").substringAfter("base64,")))
            val message = JSONObject().put("role", "assistant").put("content", JSONArray().put(JSONObject().put("text", text)))
            json(JSONObject().put("output", JSONObject().put("choices", JSONArray().put(JSONObject().put("message", message)))).toString())
        }
        server.route("dashscope.aliyuncs.com") { req ->
            if (req.path != "/compatible-mode/v1/chat/completions") return@route null
            val body = JSONObject(req.body.clone().readUtf8())
            val audio = inputAudio(body) ?: return@route null
            if (req.getHeader("Authorization") != "Bearer $apiKey") return@route unauthorized()
            val bytes = Base64.getDecoder().decode(audio.substringAfter("base64,"))
            if (bytes.isEmpty()) return@route badRequest("empty audio")
            json(
                JSONObject().put("model", body.optString("model")).put(
                    "choices",
                    JSONArray().put(
                        JSONObject().put("index", 0).put(
                            "message",
                            JSONObject().put("role", "assistant")
                                .put("content", JSONArray().put(JSONObject().put("text", transcribe(bytes)))),
                        ),
                    ),
                ).toString(),
            )
        }
    }

    private fun inputAudio(body: JSONObject): String? {
        val messages = body.optJSONArray("messages") ?: return null
        for (i in 0 until messages.length()) {
            val content = messages.getJSONObject(i).opt("content") as? JSONArray ?: continue
            for (j in 0 until content.length()) {
                content.getJSONObject(j).optJSONObject("input_audio")?.let { return it.getString("data") }
            }
        }
        return null
    }

    private fun multipart(req: RecordedRequest): Map<String, ByteArray> {
        val boundary = req.getHeader("Content-Type")!!.substringAfter("boundary=").trim('"')
        val parts = mutableMapOf<String, ByteArray>()
        MultipartReader(req.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
                parts[name] = part.body.readByteArray()
            }
        }
        return parts
    }

    companion object {
        /** The words pocketsphinx hears in [audio]; "" for silence. */
        fun transcribe(audio: ByteArray): String {
            // Bytes ffmpeg cannot decode are transcribed as raw PCM rather than refused, whereas
            // the cloud services answer audio they cannot decode with an error.
            val pcm = if (isContainer(audio)) decode(audio) ?: adtsPayloads(audio).takeIf { it.isNotEmpty() } ?: audio else audio
            if (pcm.isEmpty()) return ""
            val raw = File.createTempFile("speech", ".raw")
            try {
                raw.writeBytes(pcm)
                val p = ProcessBuilder("pocketsphinx_continuous", "-infile", raw.path, "-logfn", "/dev/null")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val lines = p.inputStream.bufferedReader().readLines()
                p.waitFor()
                return lines.filter { it.isNotBlank() }.joinToString(" ").trim()
            } finally {
                raw.delete()
            }
        }

        private fun isContainer(a: ByteArray): Boolean {
            fun at(off: Int, s: String) = a.size >= off + s.length && String(a, off, s.length, Charsets.ISO_8859_1) == s
            val adts = a.size > 1 && a[0] == 0xFF.toByte() && (a[1].toInt() and 0xF6) == 0xF0
            return at(0, "RIFF") || at(4, "ftyp") || at(0, "OggS") || at(0, "ID3") || at(0, "fLaC") || adts
        }

        /** Under Robolectric the AAC encoder is pass-through: ADTS frames ffmpeg can't decode carry raw 16 kHz PCM. */
        private fun adtsPayloads(a: ByteArray): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var i = 0
            while (i + 7 <= a.size && a[i] == 0xFF.toByte()) {
                val len = ((a[i + 3].toInt() and 3) shl 11) or ((a[i + 4].toInt() and 0xFF) shl 3) or ((a[i + 5].toInt() and 0xFF) ushr 5)
                if (len < 7 || i + len > a.size) break
                out.write(a, i + 7, len - 7)
                i += len
            }
            return out.toByteArray()
        }

        /** The decoded PCM, or null when ffmpeg fails. */
        private fun decode(audio: ByteArray): ByteArray? {
            val input = File.createTempFile("speech", ".in")
            try {
                input.writeBytes(audio)
                val p = ProcessBuilder(
                    "ffmpeg", "-loglevel", "error", "-i", input.path, "-ar", "16000", "-ac", "1", "-f", "s16le", "-",
                ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val out = p.inputStream.readBytes()
                return out.takeIf { p.waitFor() == 0 && it.isNotEmpty() }
            } finally {
                input.delete()
            }
        }
    }
}

internal fun unauthorized(): MockResponse =
    json(JSONObject().put("error", JSONObject().put("message", "Incorrect API key provided").put("code", "invalid_api_key")).toString(), 401)

internal fun badRequest(message: String): MockResponse =
    json(JSONObject().put("error", JSONObject().put("message", message)).toString(), 400)
