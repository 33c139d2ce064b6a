/*
 * Sends recorded audio to Mistral's transcription endpoint as a multipart form and returns the
 * trimmed "text" field of the JSON reply. transcribe runs on the IO dispatcher. It builds the form
 * and request, runs it through the shared ASR client, logs timing at each stage, and throws on
 * network or HTTP failure.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.SharedHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Mistral Voxtral via the standard /v1/audio/transcriptions multipart endpoint.
 * The response is JSON; the transcript is read from its "text" field.
 */
class MistralASRService(
    private val apiKey: String,
    private val model: String,
    private val logger: Logger? = null,
) : TranscriptionProvider {

    override val name: String = "mistral_voxtral"

    private val endpoint = "https://api.mistral.ai/v1/audio/transcriptions"
    private val client: OkHttpClient = SharedHttpClient.asr

    /**
     * Runs on Dispatchers.IO because executing the HTTP call and reading the body block the
     * thread.
     */
    override suspend fun transcribe(audioData: ByteArray, language: String?, prompt: String?, screenOcr: String?): String = withContext(Dispatchers.IO) {
        logger?.asr("MistralASR", "→ sending ${audioData.size}B to $model")

        // The form carries the model name and the audio bytes, labelled audio.m4a and declared as
        // audio/mp4.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("model", model)
            .addFormDataPart(
                "file", "audio.m4a",
                audioData.toRequestBody("audio/mp4".toMediaType()),
            )
            .build()

        val request = Request.Builder()
            .url(endpoint)
            .header("x-api-key", apiKey)
            .post(requestBody)
            .build()

        // t0 is taken just before execution, so the later dt covers the network round trip and
        // reading the body.
        val t0 = System.currentTimeMillis()
        val response = try {
            SharedHttpClient.executeCancellable(client, request)
        } catch (e: Exception) {
            val dt = System.currentTimeMillis() - t0
            logger?.asrError("MistralASR", "✗ network failed after ${dt}ms: ${e.javaClass.simpleName}: ${e.message}")
            throw e
        }
        // A missing body becomes an empty string so the logging and error paths still work;
        // string() reads the whole body and closes it.
        val body = response.body?.string() ?: ""
        val dt = System.currentTimeMillis() - t0

        logger?.asr("MistralASR", "← http=${response.code} in ${dt}ms, body=${body.length}B")

        // Non-2xx replies throw with the full body in the message, while the log keeps only its
        // first 200 characters.
        if (!response.isSuccessful) {
            logger?.asrError("MistralASR", "http ${response.code}: ${body.take(200)}")
            throw Exception("Mistral ASR error ${response.code}: $body")
        }

        // JSONObject throws on a non-JSON body and getString throws if "text" is absent, so a
        // malformed success reply also ends in an exception.
        val json = JSONObject(body)
        val text = json.getString("text").trim()
        logger?.asr("MistralASR", "✓ done in ${dt}ms, ${text.length} chars: ${text.take(80)}")
        text
    }
}
