/*
 * Sends recorded audio to OpenAI's transcription endpoint as a multipart form and returns the
 * reply body, trimmed, as the transcript. Asking for response_format=text makes the server answer
 * in plain text, so no JSON parsing is needed. transcribe runs on the IO dispatcher and adds
 * language and prompt only when they are given. It runs the request through the shared ASR client,
 * logs each stage with timings, and throws on network or HTTP failure.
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

/**
 * OpenAI Whisper via the standard /v1/audio/transcriptions multipart endpoint.
 * Returns response_format=text so the server returns plain text (not JSON).
 */
class OpenAIWhisperService(
    private val apiKey: String,
    private val model: String,
    private val logger: Logger? = null,
) : TranscriptionProvider {

    override val name: String = "openai_whisper"

    private val endpoint = "https://api.openai.com/v1/audio/transcriptions"
    private val client: OkHttpClient = SharedHttpClient.asr

    override suspend fun transcribe(audioData: ByteArray, language: String?, prompt: String?, screenOcr: String?): String = withContext(Dispatchers.IO) {
        logger?.asr("OpenAIWhisper", "→ sending ${audioData.size}B to $model")

        // The builder stays unbuilt here so the optional fields below can still be appended.
        val builder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("model", model)
            .addFormDataPart("response_format", "text")
            .addFormDataPart(
                "file", "audio.m4a",
                audioData.toRequestBody("audio/mp4".toMediaType()),
            )

        // A null language or prompt leaves the field out entirely instead of sending an empty
        // value.
        if (language != null) {
            builder.addFormDataPart("language", language)
        }
        if (prompt != null) {
            builder.addFormDataPart("prompt", prompt)
        }

        // Only the first 50 characters of the prompt are logged; a null prompt prints as "null".
        logger?.info("OpenAIWhisper", "request: model=$model, response_format=text, file=audio.m4a (${audioData.size} bytes), language=$language, prompt=${prompt?.take(50)}")

        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $apiKey")
            .post(builder.build())
            .build()

        val t0 = System.currentTimeMillis()
        val response = try {
            SharedHttpClient.executeCancellable(client, request)
        } catch (e: Exception) {
            val dt = System.currentTimeMillis() - t0
            logger?.asrError("OpenAIWhisper", "✗ network failed after ${dt}ms: ${e.javaClass.simpleName}: ${e.message}")
            throw e
        }
        // string() reads the whole body and closes it; a null body becomes an empty string.
        val body = response.body?.string() ?: ""
        val dt = System.currentTimeMillis() - t0

        logger?.asr("OpenAIWhisper", "← http=${response.code} in ${dt}ms, body=${body.length}B")

        // Non-2xx replies throw with the full body in the message, while the log keeps only 200
        // characters.
        if (!response.isSuccessful) {
            logger?.asrError("OpenAIWhisper", "http ${response.code}: ${body.take(200)}")
            throw Exception("OpenAI Whisper API error ${response.code}: $body")
        }
        // Because the reply is plain text, trimming is the only processing, so an empty successful
        // body yields an empty transcript.
        val text = body.trim()
        // The preview is cut at 80 characters, and an ellipsis is appended only when the text was
        // longer.
        logger?.asr("OpenAIWhisper", "✓ done in ${dt}ms, ${text.length} chars: ${text.take(80)}${if (text.length > 80) "..." else ""}")
        text
    }
}
