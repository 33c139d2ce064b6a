/*
 * Sends a whole PCM recording in one request to a DashScope OpenAI-compatible chat completions
 * endpoint for speech recognition, and returns the recognized text with a plain-text debug report.
 * transcribeWithDebug converts the PCM through DashScopeAudioTransport and embeds it as a base64
 * data URL in a JSON body built by requestBody. It posts that body through executeCancellable and
 * pulls the text out with parseContent. A second copy of the body, with the audio replaced by a
 * size summary, is built only for the report. transcribe runs the same path and drops the report.
 */
package com.elvetec.easytype.data.service.realtime

import android.util.Base64
import com.elvetec.easytype.data.service.DashScopeAudioTransport
import com.elvetec.easytype.data.util.RecordingDebugLog
import com.elvetec.easytype.data.util.SharedHttpClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class RtBatchClient(
    private val apiKey: String,
    private val model: String = "qwen3-asr-flash"
) {
    private val client = SharedHttpClient.asr
    private val endpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * text is empty when the audio is skipped or the reply has no usable content; debugInfo is a
     * multi-line "key: value" report.
     */
    data class DebugResult(val text: String, val debugInfo: String)

    suspend fun transcribe(pcm: ByteArray, sampleRate: Int, systemPrompt: String? = null): String =
        withContext(Dispatchers.IO) {
            transcribeWithDebug(pcm, sampleRate, systemPrompt).text
        }

    suspend fun transcribeWithDebug(pcm: ByteArray, sampleRate: Int, systemPrompt: String? = null): DebugResult =
        withContext(Dispatchers.IO) {
            // This check runs before the try block, so a blank key surfaces as a bare
            // IllegalArgumentException without a debug report.
            if (apiKey.isBlank()) throw IllegalArgumentException("API Key 未配置")
            // For 16-bit mono audio, 320 bytes is 160 samples, which is 10 ms at 16000 Hz;
            // anything shorter returns empty text with no network call.
            if (pcm.size < 320) return@withContext DebugResult(
                text = "",
                debugInfo = buildString {
                    appendLine("time: ${RecordingDebugLog.now()}")
                    appendLine("purpose: realtime_batch_asr")
                    appendLine("skipped: pcm too short")
                    appendLine("sourceBytes: ${pcm.size}")
                    appendLine("wireAudioBytes: 0")
                    appendLine("format: none")
                    appendLine("preprocessMs: 0")
                }.trimEnd()
            )

            val audio = DashScopeAudioTransport.fromPcm16Mono(pcm, sampleRate)
            // NO_WRAP keeps the base64 on one line, so the data URL carries no line breaks into
            // the JSON string.
            val dataUrl = "data:${audio.mimeType};base64," + Base64.encodeToString(
                audio.bytes,
                Base64.NO_WRAP
            )
            // Copy of the data URL for the debug log, with the audio replaced by a size summary
            val redactedDataUrl = "data:${audio.mimeType};base64," +
                "<${audio.wireAudioBytes}B ${audio.format} omitted>"
            // requestBody is called twice with the same prompt, so the logged request matches the
            // sent one in every field except the audio data.
            val requestJson = requestBody(dataUrl, systemPrompt).toString()
            val debugRequestJson = RecordingDebugLog.sanitizeJsonString(
                requestBody(redactedDataUrl, systemPrompt).toString()
            )
            val request = Request.Builder()
                .url(endpoint)
                .header("Authorization", "Bearer $apiKey")
                .post(requestJson.toRequestBody(jsonType))
                .build()

            // The start time is taken before the try block so that both the success report and the
            // failure report can measure elapsed time from it.
            val startMs = System.currentTimeMillis()
            try {
                val result = executeCancellable(request)
                val elapsedMs = System.currentTimeMillis() - startMs
                val debugResponseJson = RecordingDebugLog.sanitizeJsonString(result.body)

                val debugInfo = buildString {
                    appendLine("time: ${RecordingDebugLog.now()}")
                    appendLine("purpose: realtime_batch_asr")
                    appendLine("endpoint: $endpoint")
                    appendLine("model: $model")
                    appendLine("sampleRate: $sampleRate")
                    appendLine("sourceBytes: ${audio.sourceBytes}")
                    appendLine("wireAudioBytes: ${audio.wireAudioBytes}")
                    appendLine("format: ${audio.format}")
                    appendLine("preprocessMs: ${audio.preprocessMs}")
                    appendLine("httpStatus: ${result.code}")
                    appendLine("elapsedMs: $elapsedMs")
                    appendLine()
                    appendLine("requestJson:")
                    appendLine(debugRequestJson)
                    appendLine()
                    appendLine("responseJson:")
                    appendLine(debugResponseJson.ifBlank { "(empty)" })
                }

                // This exception is thrown inside the try block, so the generic catch below wraps
                // it again. The final message is the failure report, and this message, with its
                // status and first 200 body characters, becomes the cause.
                if (!result.successful) {
                    throw RuntimeException("整段转写 HTTP ${result.code}: ${result.body.take(200)}\n\n$debugInfo")
                }

                val text = parseContent(result.body)
                DebugResult(text = text, debugInfo = debugInfo)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val elapsedMs = System.currentTimeMillis() - startMs
                val debugInfo = buildString {
                    appendLine("time: ${RecordingDebugLog.now()}")
                    appendLine("purpose: realtime_batch_asr")
                    appendLine("endpoint: $endpoint")
                    appendLine("model: $model")
                    appendLine("sampleRate: $sampleRate")
                    appendLine("sourceBytes: ${audio.sourceBytes}")
                    appendLine("wireAudioBytes: ${audio.wireAudioBytes}")
                    appendLine("format: ${audio.format}")
                    appendLine("preprocessMs: ${audio.preprocessMs}")
                    appendLine("elapsedMs: $elapsedMs")
                    appendLine()
                    appendLine("error:")
                    appendLine("${e.javaClass.simpleName}: ${e.message}")
                    appendLine()
                    appendLine("requestJson:")
                    appendLine(debugRequestJson)
                }
                throw RuntimeException(debugInfo, e)
            }
        }

    /**
     * Reads choices[0].message.content and returns it when it is a non-blank string. Otherwise it
     * treats content as an array of parts and joins their text fields, so
     * [{"text":"ab"},{"text":"c"}] gives "abc". Any missing level yields "". Malformed JSON throws
     * from the JSONObject constructor, and the caller's catch wraps that error.
     */
    private fun parseContent(json: String): String {
        val root = JSONObject(json)
        val choices = root.optJSONArray("choices") ?: return ""
        val firstChoice = choices.optJSONObject(0) ?: return ""
        val message = firstChoice.optJSONObject("message") ?: return ""
        // When content is an array, the cast gives null, so the code falls through to the parts
        // branch below.
        val content = message.opt("content") as? String ?: ""
        if (content.isNotBlank()) return content

        val parts = message.optJSONArray("content") ?: return ""
        return buildString {
            for (i in 0 until parts.length()) {
                // optString returns "" for a part without text, so such parts add nothing.
                parts.optJSONObject(i)?.optString("text")?.let(::append)
            }
        }
    }

    private data class HttpResult(
        val code: Int,
        val successful: Boolean,
        val body: String
    )

    /**
     * use closes the response after the body has been fully read into a string, so nothing stays
     * open after the call returns.
     */
    private suspend fun executeCancellable(request: Request): HttpResult {
        val response = SharedHttpClient.executeCancellable(client, request)
        return response.use {
            HttpResult(
                code = it.code,
                successful = it.isSuccessful,
                body = it.body?.string().orEmpty()
            )
        }
    }

    /**
     * A system message is added only for a non-blank prompt. The user message carries only the
     * audio part, and asr_options is sent with every request.
     */
    private fun requestBody(dataUrl: String, systemPrompt: String?): JSONObject {
        val messages = JSONArray()
        if (!systemPrompt.isNullOrBlank()) {
            messages.put(
                JSONObject()
                    .put("role", "system")
                    .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", systemPrompt)))
            )
        }
        messages.put(
            JSONObject()
                .put("role", "user")
                .put(
                    "content",
                    JSONArray().put(
                        JSONObject()
                            .put("type", "input_audio")
                            .put("input_audio", JSONObject().put("data", dataUrl))
                    )
                )
        )

        return JSONObject()
            .put("model", model)
            .put("messages", messages)
            .put(
                "asr_options",
                JSONObject()
                    .put("enable_lid", true)
                    .put("enable_itn", true)
            )
    }
}
