/*
 * Sends a bitmap to a chat-completions style vision endpoint and returns the recognized text.
 * recognize first resolves the URL, key and model through resolveEndpoint, then turns the image
 * into a JPEG data URI with encodeToDataUri, builds the JSON with buildOcrRequestBody, and runs a
 * blocking OkHttp call on the IO dispatcher. The reply is read with parseOcrResponse. After a
 * transport failure, an HTTP error, a parse failure or a success, buildDebugInfo writes a report
 * and hands it to the optional debugSink. Every failure path rethrows after sending its report.
 */
package com.elvetec.easytype.data.service

import android.graphics.Bitmap
import android.util.Base64
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import com.elvetec.easytype.data.util.SharedHttpClient
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class LlmOcrService(
    private val settings: AppSettings,
    private val logger: Logger,
) {

    companion object {
        private const val JPEG_QUALITY = 80
        /**
         * Longest allowed image edge. For example, a 3072x2048 bitmap gets ratio 0.5 and is sent
         * as 1536x1024.
         */
        private const val MAX_EDGE = 1536
        /**
         * These pixel bounds are copied unchanged into the image part of the request; the code
         * itself never applies them.
         */
        private const val MIN_PIXELS = 3072
        private const val MAX_PIXELS = 8388608

        /**
         * Builds one user message whose content has the image part first and the text prompt
         * second, with temperature fixed at 0.0.
         */
        fun buildOcrRequestBody(model: String, prompt: String, dataUri: String): String {
            val imagePart = JSONObject()
                .put("type", "image_url")
                .put("image_url", JSONObject().put("url", dataUri))
                .put("min_pixels", MIN_PIXELS)
                .put("max_pixels", MAX_PIXELS)
            val content = JSONArray()
                .put(imagePart)
                .put(JSONObject().put("type", "text").put("text", prompt))
            val messages = JSONArray().put(
                JSONObject().put("role", "user").put("content", content),
            )
            return JSONObject()
                .put("model", model)
                .put("messages", messages)
                .put("temperature", 0.0)
                .toString()
        }

        /**
         * Reads the trimmed content of the first choice's message; org.json throws JSONException
         * if choices is empty or any key is missing.
         */
        fun parseOcrResponse(body: String): String {
            val json = JSONObject(body)
            return json.getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
                .trim()
        }
    }

    private val client = SharedHttpClient.getInstance()
    /**
     * Receives the multi-line report for each attempt that gets past the key check; it is called
     * on the IO dispatcher thread, and when null the reports are dropped.
     */
    var debugSink: ((String) -> Unit)? = null

    /** 优先按 OCR 能力解析模型；未配置 api key 时回退到 DashScope 端点。 */
    private fun resolveEndpoint(model: String): Triple<String, String, String> {
        val resolved = settings.resolveModel(ModelCapability.OCR)
        if (resolved != null && resolved.apiKey.isNotBlank()) {
            val url = resolved.baseUrl.trimEnd('/') + "/chat/completions"
            return Triple(url, resolved.apiKey, resolved.modelId)
        }
        // The fallback pairs the DashScope key, which may be blank, with the caller's model;
        // recognize rejects a blank key.
        val url = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions"
        return Triple(url, settings.dashscopeApiKey, model)
    }

    suspend fun recognize(
        bitmap: Bitmap,
        prompt: String = settings.ocrPrompt,
        model: String = settings.ocrModel,
    ): String = withContext(Dispatchers.IO) {
        val startMs = System.currentTimeMillis()
        val (endpoint, apiKey, requestModel) = resolveEndpoint(model)

        // This check runs before any encoding or network work, and no debug report is sent for it.
        if (apiKey.isBlank()) {
            logger.warn("LlmOcr", "API key 未配置（DashScope），跳过 LLM OCR")
            throw Exception("LLM OCR API key not set")
        }

        val imageUri = encodeToDataUri(bitmap)
        val requestBody = buildOcrRequestBody(requestModel, prompt, imageUri)
        // The sanitized copy is used only for logs and debug reports; the request itself carries
        // the full body.
        val requestDebug = RecordingDebugLog.sanitizeJsonString(requestBody)
        val requestBuilder = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(requestBody.toRequestBody("application/json".toMediaType()))
        val request = requestBuilder.build()

        logger.info("LlmOcr", "发起 LLM OCR: model=$requestModel endpoint=$endpoint")
        logger.info("LlmOcr", "request body (base64 omitted):\n$requestDebug")

        val call = client.newCall(request)
        // If the current coroutine's Job completes with a cause, such as cancellation, the
        // blocking call is cancelled so that execute() returns instead of holding the IO thread.
        coroutineContext[Job]?.invokeOnCompletion { cause ->
            if (cause != null && !call.isCanceled()) call.cancel()
        }
        val response = try {
            call.execute()
        } catch (e: Exception) {
            sink(buildDebugInfo(endpoint, requestModel, requestDebug, null, null, System.currentTimeMillis() - startMs, null, "${e.javaClass.simpleName}: ${e.message}"))
            throw e
        }
        // The body is read fully into a string; a missing body becomes an empty string.
        val responseBody = response.body?.string().orEmpty()
        val elapsed = System.currentTimeMillis() - startMs

        // For a non-2xx status, the report and log get the sanitized payload, while the thrown
        // message carries the raw body.
        if (!response.isSuccessful) {
            val errorPayload = RecordingDebugLog.sanitizeJsonString(responseBody)
            logger.warn("LlmOcr", "LLM OCR API error ${response.code}:\n$errorPayload")
            sink(buildDebugInfo(endpoint, requestModel, requestDebug, response.code, errorPayload, elapsed, null, failure = "HTTP ${response.code}: $errorPayload"))
            throw Exception("LLM OCR API error ${response.code}: $responseBody")
        }

        val responseDebug = RecordingDebugLog.sanitizeJsonString(responseBody)
        logger.info("LlmOcr", "raw response:\n$responseDebug")
        // A 2xx response that does not match the expected shape is reported with its status and
        // sanitized body, then rethrown.
        val text = try {
            parseOcrResponse(responseBody)
        } catch (e: Exception) {
            sink(buildDebugInfo(endpoint, requestModel, requestDebug, response.code, responseDebug, elapsed, null, "parse failed: ${e.javaClass.simpleName}: ${e.message}"))
            throw e
        }

        logger.info("LlmOcr", "LLM OCR 完成: model=$requestModel ${text.length} chars, ${elapsed}ms")
        logger.info("LlmOcr", "LLM OCR 结果:\n$text")

        sink(buildDebugInfo(endpoint, requestModel, requestDebug, response.code, responseDebug, elapsed, text, null))
        text
    }

    private fun sink(info: String) {
        debugSink?.invoke(info)
    }

    private fun buildDebugInfo(
        endpoint: String,
        model: String,
        requestBody: String,
        responseCode: Int?,
        responseBody: String?,
        elapsedMs: Long,
        text: String?,
        failure: String?,
    ): String = buildString {
        appendLine("time: ${RecordingDebugLog.now()}")
        appendLine("purpose: ocr")
        appendLine("endpoint: $endpoint")
        appendLine("model: $model")
        appendLine("elapsedMs: $elapsedMs")
        // The status line appears only when a response arrived, so transport failures leave it
        // out.
        if (responseCode != null) appendLine("httpStatus: $responseCode")
        if (failure != null) {
            appendLine()
            appendLine("error:")
            appendLine(failure)
        }
        appendLine()
        appendLine("requestJson:")
        appendLine(requestBody)
        appendLine()
        appendLine("responseJson:")
        // A null body only happens after a transport failure, which is when this placeholder is
        // written.
        appendLine(responseBody ?: "(no response)")
        if (text != null) {
            appendLine()
            appendLine("ocrText:")
            appendLine(text)
        }
    }

    private fun encodeToDataUri(bitmap: Bitmap): String {
        // Scaling keeps the aspect ratio; coerceAtLeast(1) stops thin images collapsing, e.g.
        // 4000x1 gives ratio 0.384 and a height of 0, which becomes 1.
        val scaled = if (max(bitmap.width, bitmap.height) > MAX_EDGE) {
            val ratio = MAX_EDGE.toFloat() / max(bitmap.width, bitmap.height).toFloat()
            Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * ratio).toInt().coerceAtLeast(1),
                (bitmap.height * ratio).toInt().coerceAtLeast(1),
                true,
            )
        } else {
            bitmap
        }

        val stream = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, stream)
        // Only an intermediate copy is recycled; the identity check leaves the caller's bitmap
        // untouched, even when no scaling happened.
        if (scaled !== bitmap) scaled.recycle()
        // NO_WRAP keeps the Base64 free of line breaks, which would otherwise end up inside the
        // data URI string.
        val base64 = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
        return "data:image/jpeg;base64,$base64"
    }
}
