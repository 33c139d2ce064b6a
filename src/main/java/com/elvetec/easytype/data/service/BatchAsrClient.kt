/*
 * Sends a 16-bit mono PCM clip to the DashScope chat-completions endpoint in one non-streaming
 * request and returns the recognised text. transcribe converts the PCM through
 * DashScopeAudioTransport and embeds it as a base64 data URL in a single user message. It posts
 * the message with the bearer key on the IO dispatcher and passes the response body to
 * parseContent, which accepts either a plain string or an array of text segments.
 */
package com.elvetec.easytype.data.service

import android.util.Base64
import android.util.Log

import com.elvetec.easytype.data.util.SharedHttpClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * DashScope Qwen3-ASR Chat Completions 批量转写（非流式）。
 * 端点：compatible-mode /v1/chat/completions。
 */
class BatchAsrClient(
    private val apiKey: String,
    private val model: String = "qwen3-asr-flash"
) {
    private val client = SharedHttpClient.asr
    private val endpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions"
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    suspend fun transcribe(pcm: ByteArray, sampleRate: Int): String = withContext(Dispatchers.IO) {
        if (apiKey.isBlank()) throw IllegalArgumentException("DashScope API Key 未配置")
        // Clips under 320 bytes (160 samples of two bytes) return an empty string with no network
        // call, while a blank key throws IllegalArgumentException before this check.
        if (pcm.size < 160 * 2) return@withContext ""

        val payload = DashScopeAudioTransport.fromPcm16Mono(pcm, sampleRate)
        // NO_WRAP keeps the base64 on one line, so the data URL is not split by line breaks inside
        // the JSON string.
        val b64 = Base64.encodeToString(payload.bytes, Base64.NO_WRAP)
        val dataUrl = "data:${payload.mimeType};base64,$b64"
        val body = JSONObject().apply {
            put("model", model)
            put("messages", JSONArray().put(JSONObject().apply {
                put("role", "user")
                put("content", JSONArray().put(JSONObject().apply {
                    put("type", "input_audio")
                    put("input_audio", JSONObject().put("data", dataUrl))
                }))
            }))
            // 开启语种识别 + 逆文本规范化
            put("asr_options", JSONObject().apply {
                put("enable_lid", true)
                put("enable_itn", true)
            })
        }.toString()

        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $apiKey")
            .post(body.toRequestBody(jsonType))
            .build()

        Log.i("RTAsrTest", "batch→ source=${payload.sourceBytes}B wireAudio=${payload.wireAudioBytes}B format=${payload.format} preprocess=${payload.preprocessMs}ms sampleRate=${sampleRate}Hz model=$model")
        // execute blocks, which is why the whole method runs under Dispatchers.IO; use closes the
        // response even when the non-2xx branch throws, and the thrown message keeps only 200
        // characters of the body.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                Log.w("RTAsrTest", "batch✗ HTTP ${resp.code}: ${text.take(300)}")
                throw RuntimeException("整段转写 HTTP ${resp.code}: ${text.take(200)}")
            }
            parseContent(text).also {
                Log.i("RTAsrTest", "batch✓ len=${it.length}: ${it.take(60)}")
            }
        }
    }

    private fun parseContent(json: String): String {
        val choices = JSONObject(json).optJSONArray("choices") ?: return ""
        val msg = choices.optJSONObject(0)?.optJSONObject("message") ?: return ""
        val str = msg.optString("content")
        // content 为分段数组时，optString 会返回数组的 JSON 文本，需走下方拼接
        if (!str.isNullOrBlank() && msg.optJSONArray("content") == null) return str
        // Segments are joined by concatenating each element's text field in order with no
        // separator, and non-object elements are skipped; a missing choices or message already
        // returned an empty string.
        val arr = msg.optJSONArray("content") ?: return ""
        val sb = StringBuilder()
        for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.optString("text")?.let { sb.append(it) }
        }
        return sb.toString()
    }
}
