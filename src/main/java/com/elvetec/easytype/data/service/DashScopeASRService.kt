/*
 * Turns a recorded M4A clip into text through a chat-completion-style speech recognition API,
 * returning an empty string whenever the clip holds no usable speech. transcribe first decodes the
 * clip locally with analyzeM4a to get its duration, PCM size and RMS loudness, and drops empty or
 * undecodable clips before any network call. Those stats decide whether the optional screen-OCR
 * text and glossary prompt go into a system message beside the Base64 audio. The response is
 * parsed, checked against a glossary-only hallucination guard, and summarised into lastDebug,
 * which lastDebugInfo exposes after each call.
 */
package com.elvetec.easytype.data.service

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Base64

import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import com.elvetec.easytype.data.util.SharedHttpClient

import java.io.File
import java.nio.Buffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.CancellationException

import kotlin.math.sqrt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * DashScope Qwen3-ASR HTTP service
 *
 * qwen3-asr uses a chat-completion-style API (not OpenAI multipart).
 * Audio must be Base64-encoded and sent as input_audio in the messages array.
 * Endpoint: compatible-mode /v1/chat/completions
 */
class DashScopeASRService(
    private val apiKey: String,
    private val model: String,
    private val logger: Logger? = null,
    private val rolePrompt: String = "",
) : TranscriptionProvider {

    /**
     * Every request posts here; the model is chosen by the "model" field in the JSON body, not by
     * the URL.
     */
    private val compatEndpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions"
    /**
     * Shared client from SharedHttpClient; executeCancellable passes it along with each request.
     */
    private val client = SharedHttpClient.asr
    /**
     * Written on the IO dispatcher inside transcribe and read from other threads through
     * lastDebugInfo, so the volatile keeps reads current. Early returns before the request is
     * built leave it null.
     */
    @Volatile
    private var lastDebug: String? = null

    override val name = "dashscope_qwen3_asr"

    override fun lastDebugInfo(): String? = lastDebug

    /**
     * Runs entirely on Dispatchers.IO because it writes a temp file, decodes audio and does
     * blocking HTTP. Every "no speech" outcome returns "" instead of throwing; real network and
     * HTTP failures are rethrown after lastDebug is filled in.
     */
    override suspend fun transcribe(audioData: ByteArray, language: String?, prompt: String?, screenOcr: String?): String = withContext(Dispatchers.IO) {
        logger?.info("DashScopeASR", "sending ${audioData.size} bytes audio to $model")
        lastDebug = null

        // The preprocessing time covers both local analysis and the transport conversion, and is
        // stored on the payload for logs and debug info.
        val preprocessStart = System.nanoTime()
        // Decoding failures are only forgiven for small inputs: a 5000-byte clip that fails to
        // parse returns "", while a 50000-byte one rethrows the decoder's exception.
        val effectiveStats = try {
            analyzeM4a(audioData)
        } catch (e: Exception) {
            if (audioData.size < 8192) {
                logger?.asr("DashScopeASR", "tiny/undecodable M4A (${audioData.size}B) → 无语音内容, skip: ${e.message}")
                return@withContext ""
            }
            throw e
        }
        // At or below this many decoded PCM bytes there is nothing worth sending, so the API call
        // is skipped.
        if (effectiveStats.pcmBytes <= 320) {
            logger?.asr("DashScopeASR", "audio empty/too-short (${effectiveStats.pcmBytes}B PCM) → 无语音内容, skip API")
            return@withContext ""
        }
        // The transport builds the bytes, MIME type and format label that actually go on the wire.
        // copy only replaces the timing field.
        val payload = DashScopeAudioTransport.fromM4a(audioData).copy(
            preprocessMs = (System.nanoTime() - preprocessStart) / 1_000_000
        )
        // Builds a data URI that carries the MIME type and the Base64 audio inline; NO_WRAP keeps
        // the Base64 on one line inside the JSON string.
        val base64Audio = "data:${payload.mimeType};base64," + Base64.encodeToString(payload.bytes, Base64.NO_WRAP)
        logger?.info("DashScopeASR", "prepared ${payload.format}: source=${payload.sourceBytes}B wireAudio=${payload.wireAudioBytes}B preprocess=${payload.preprocessMs}ms")

        // Gate the dynamic prompt: a near-silent / very short clip has nothing
        // to bias toward, so injecting the user's 技术词汇 there just invites
        // glossary-term hallucination on noise. Omit the prompt entirely for
        // "没说话" recordings; send it normally otherwise.
        val durSec = effectiveStats.durationSec
        val rms = effectiveStats.rms
        // Both limits must pass. For example, 1.2 s at RMS 450 turns the glossary on, while 0.5 s
        // at any loudness, or 2 s at RMS 120, turns it off. The same rule gates OCR on the next
        // statement.
        val glossaryOn = !prompt.isNullOrBlank() && durSec >= MIN_SPEECH_SEC && rms >= MIN_SPEECH_RMS
        logger?.asr("DashScopeASR", "audio dur=${"%.2f".format(java.util.Locale.US, durSec)}s " +
            "rms=${rms.toInt()} → glossary=${if (glossaryOn) "ON" else "off"}")

        // OCR is an extra ASR hint earned from speech. Keep the same speech gate
        // as the user glossary so noise/silence never receives OCR either.
        val useOcr = !screenOcr.isNullOrBlank() && durSec >= MIN_SPEECH_SEC && rms >= MIN_SPEECH_RMS
        // qwen3-asr 兼容模式的提示词注入走 system 消息。
        // system = 角色文本（ASR_ROLE，非空时）+ 识别参考（OCR + 术语）；
        // 没有识别参考时不发送 system 消息。
        val roleParts = StringBuilder()
        // The role text only ever appears inside the system message. If neither OCR nor glossary
        // is used, the message is dropped even when a role is configured.
        if (ASR_ROLE.isNotBlank()) {
            roleParts.append(ASR_ROLE).append("\n\n")
        }
        // OCR comes before the glossary, so the system text is ordered role, then OCR, then terms.
        if (useOcr) {
            roleParts.append("【当前屏幕文字（可能不完整，仅供识别参考）】\n${screenOcr}")
        }
        if (glossaryOn) {
            // The blank-line separator is only needed when an OCR section already precedes the
            // terms.
            if (useOcr) roleParts.append("\n\n")
            roleParts.append("【用户常用术语（仅供识别参考）】\n${prompt}")
        }
        // A null here means the messages array holds just the user audio message.
        val systemPrompt = if (useOcr || glossaryOn) roleParts.toString() else null

        // Order matters: the optional system message goes first, then the user message with the
        // audio as its only content part.
        val messagesArr = JSONArray().apply {
            // system：角色 + OCR + 术语（动态内容）。
            systemPrompt?.let {
                put(JSONObject().apply {
                    put("role", "system")
                    put("content", JSONArray().put(JSONObject().apply {
                        put("type", "text")
                        put("text", it)
                    }))
                })
            }
            put(JSONObject().apply {
                put("role", "user")
                put("content", JSONArray().put(JSONObject().apply {
                    put("type", "input_audio")
                    put("input_audio", JSONObject().put("data", base64Audio))
                }))
            })
        }

        // Sent the same way in the real body and in the debug copy, so the logs show exactly the
        // options that were used.
        val asrOptions = JSONObject().apply {
            put("enable_lid", true)
            put("enable_itn", true)
        }
        val url = compatEndpoint

        val bodyStr = JSONObject().apply {
            put("model", model)
            put("messages", messagesArr)
            put("asr_options", asrOptions)
        }.toString()

        // Mirrors the structure of messagesArr, but replaces the Base64 data with a size and
        // format placeholder and pretty-prints it with indent 2. Any change to the request
        // messages has to be repeated here, or the logs and debug info will misreport what was
        // sent.
        val debugBody = JSONObject().apply {
            put("model", model)
            put("messages", JSONArray().apply {
                systemPrompt?.let {
                    put(JSONObject().apply {
                        put("role", "system")
                        put("content", JSONArray().put(JSONObject().apply {
                            put("type", "text")
                            put("text", it)
                        }))
                    })
                }
                put(JSONObject().apply {
                    put("role", "user")
                    put("content", JSONArray().put(JSONObject().apply {
                        put("type", "input_audio")
                        put("input_audio", JSONObject().put("data", "data:${payload.mimeType};base64,<${payload.wireAudioBytes}B ${payload.format} omitted>"))
                    }))
                })
            })
            put("asr_options", asrOptions)
        }.toString(2)

        // The nested checks already guarantee screenOcr is non-blank whenever useOcr is true, so
        // the !! operators cannot hit null.
        if (logger != null) {
            val mode = when {
                useOcr && glossaryOn -> "role+OCR(${screenOcr!!.length}c)+术语"
                useOcr -> "role+OCR(${screenOcr!!.length}c)"
                glossaryOn -> "role+术语"
                else -> "none(仅音频)"
            }
            logger.asr("DashScopeASR", "compatible-mode system=" + mode)
        }
        logger?.info("DashScopeASR", "request body (audio omitted):\n$debugBody")

        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(bodyStr.toRequestBody("application/json".toMediaType()))
            .build()

        logger?.asr("DashScopeASR", "→ POST $model, format=${payload.format}, wireAudio=${payload.wireAudioBytes}B")
        val start = System.currentTimeMillis()
        // Cancellation is caught first and rethrown untouched, so a cancelled coroutine is not
        // recorded in lastDebug as a network failure.
        val result = try {
            executeCancellable(request)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Debug info for a transport failure has no status or response body. The error slot
            // records the exception class and message.
            val elapsed = System.currentTimeMillis() - start
            lastDebug = buildDebugInfo(url, model, debugBody, null, null, elapsed, payload.sourceBytes, payload.wireAudioBytes, payload.format, payload.preprocessMs, null, "${e.javaClass.simpleName}: ${e.message}")
            logger?.asrError("DashScopeASR", "✗ network failed after ${elapsed}ms: ${e.javaClass.simpleName}: ${e.message}")
            throw e
        }

        // The body is already a String here, because executeCancellable reads and closes the
        // response.
        val responseBody = result.body
        val elapsed = System.currentTimeMillis() - start
        // The sanitized copy goes into lastDebug, while the raw body is only used in log lines and
        // in the thrown exception.
        val sanitizedResponse = RecordingDebugLog.sanitizeJsonString(responseBody)
        logger?.asr("DashScopeASR", "← http=${result.code} in ${elapsed}ms, body=${responseBody.length}B")
        // Any status outside the library's success range lands here. The body is matched
        // case-insensitively against a few phrases, and any one of them is enough to count as no
        // speech.
        if (!result.successful) {
            val bodyLower = responseBody.lowercase()
            // Static / silent / extremely short audio → no speech to transcribe.
            // Server rejects with a format error; treat it as 「无语音内容」 (empty)
            // rather than a hard failure so a stray silent recording isn't an error.
            val noSpeech = bodyLower.contains("audio format is illegal") ||
                    bodyLower.contains("cannot be opened") ||
                    bodyLower.contains("no speech") ||
                    bodyLower.contains("empty audio")
            // The result slot is set to "" rather than null, so the debug text still shows a
            // result section for this outcome.
            if (noSpeech) {
                lastDebug = buildDebugInfo(url, model, debugBody, result.code, sanitizedResponse, elapsed, payload.sourceBytes, payload.wireAudioBytes, payload.format, payload.preprocessMs, "", "treated as no speech")
                logger?.asr("DashScopeASR", "http ${result.code} 视作无语音内容（静音/空音频），返回空: ${responseBody.take(120)}")
                return@withContext ""
            }
            // Other HTTP errors are recorded in lastDebug and then thrown, and the exception
            // message carries the full raw body.
            lastDebug = buildDebugInfo(url, model, debugBody, result.code, sanitizedResponse, elapsed, payload.sourceBytes, payload.wireAudioBytes, payload.format, payload.preprocessMs, null, "HTTP ${result.code}: $sanitizedResponse")
            logger?.asrError("DashScopeASR", "http ${result.code}: ${responseBody.take(200)}")
            throw Exception("DashScope ASR error ${result.code}: $responseBody")
        }

        logger?.debug("DashScopeASR", "response: ${responseBody.take(500)}")

        // getJSONArray throws if "choices" is missing, so a success response without that field is
        // raised to the caller as a JSON exception.
        val jsonResponse = JSONObject(responseBody)
        val choices = jsonResponse.getJSONArray("choices")

        // An empty choices array counts as no speech, not as an error.
        if (choices.length() == 0) {
            logger?.info("DashScopeASR", "no choices in response, returning empty")
            return@withContext ""
        }

        val content = choices.getJSONObject(0)
            .getJSONObject("message")
            .get("content")

        // The content may be a plain string or an array of parts. For an array, the "text" fields
        // of all parts are joined in order without separators, and parts without text are skipped.
        val text = when (content) {
            is String -> content.trim()
            is JSONArray -> {
                val sb = StringBuilder()
                for (i in 0 until content.length()) {
                    val item = content.getJSONObject(i)
                    if (item.has("text")) sb.append(item.getString("text"))
                }
                sb.toString().trim()
            }
            else -> content.toString().trim()
        }

        logger?.asr("DashScopeASR", "✓ done in ${elapsed}ms, ${text.length} chars: ${text.take(80)}${if (text.length > 80) "..." else ""}")
        lastDebug = buildDebugInfo(url, model, debugBody, result.code, sanitizedResponse, elapsed, payload.sourceBytes, payload.wireAudioBytes, payload.format, payload.preprocessMs, text, null)

        // Hallucination guard: if the output is nothing but (a subset of) the user's
        // glossary terms — separated by punctuation/whitespace, with nothing else —
        // the model regurgitated the terms instead of transcribing real speech, so
        // the result is dropped. Require ≥2 distinct glossary terms: one single
        // short term can't be confirmed as a regurgitation vs real speech.
        if (text.isNotBlank() && !prompt.isNullOrBlank()) {
            // Splits on ASCII and full-width commas, the enumeration comma and newlines. It runs
            // whenever a prompt was passed, even if the speech gate kept the glossary out of the
            // request.
            val terms = prompt.split(Regex("[,，、\n]"))
                .map { it.trim() }
                .filter { it.isNotBlank() }
            // Matching is case-insensitive substring matching, so a short term can also hit inside
            // a longer word.
            val hits = terms.filter { text.contains(it, ignoreCase = true) }
            // Example with terms "Kotlin, Gradle, API": the output "Kotlin，Gradle。" hits 2 terms,
            // removing them leaves only punctuation, and the result is dropped. The output
            // "Kotlin" alone hits only 1 and is kept.
            if (hits.size >= 2) {
                var rest = text
                // Longest terms are removed first, so for the terms "API Key" and "API" the text
                // "API Key" disappears whole instead of leaving " Key" behind.
                for (t in hits.sortedByDescending { it.length }) rest = rest.replace(t, "", ignoreCase = true)
                // Strips whitespace, Unicode punctuation and separators, so only real leftover
                // words keep the transcription.
                rest = rest.replace(Regex("[\\s\\p{P}\\p{Z}]"), "")
                if (rest.isBlank()) {
                    logger?.asrWarn("DashScopeASR", "hallucination: pure glossary terms (${hits.size} matched), dropped: ${text.take(80)}")
                    return@withContext ""
                }
            }
        }

        text
    }

    /**
     * Formats one plain-text report. The status, error and result sections appear only when
     * non-null, and a missing response is written as "(no response)".
     */
    private fun buildDebugInfo(
        endpoint: String,
        model: String,
        requestDebug: String,
        responseCode: Int?,
        responseDebug: String?,
        elapsedMs: Long,
        sourceBytes: Int,
        wireAudioBytes: Int,
        format: String,
        preprocessMs: Long,
        result: String?,
        error: String?
    ): String {
        return buildString {
            append("time: ").append(RecordingDebugLog.now()).append('\n')
            append("purpose: batch_asr\n")
            append("endpoint: ").append(endpoint).append('\n')
            append("model: ").append(model).append('\n')
            append("sourceBytes: ").append(sourceBytes).append('\n')
            append("wireAudioBytes: ").append(wireAudioBytes).append('\n')
            append("format: ").append(format).append('\n')
            append("preprocessMs: ").append(preprocessMs).append('\n')
            append("elapsedMs: ").append(elapsedMs).append('\n')
            if (responseCode != null) append("httpStatus: ").append(responseCode).append('\n')
            if (error != null) append("\nerror:\n").append(error).append('\n')
            append("\nrequestJson:\n").append(requestDebug).append('\n')
            append("\nresponseJson:\n").append(responseDebug ?: "(no response)").append('\n')
            if (result != null) append("\nresult:\n").append(result).append('\n')
        }
    }

    /**
     * Detached copy of the response fields, so the OkHttp response can be closed before parsing.
     */
    private data class HttpResult(val code: Int, val successful: Boolean, val body: String)

    /**
     * use closes the response even if reading the body throws. A missing body becomes "".
     */
    private suspend fun executeCancellable(request: Request): HttpResult {
        return SharedHttpClient.executeCancellable(client, request).use { response ->
            HttpResult(response.code, response.isSuccessful, response.body?.string() ?: "")
        }
    }

    /**
     * Returned by analyzeM4a. pcmBytes counts the decoded output bytes across all channels.
     */
    private data class AudioStats(val durationSec: Double, val rms: Double, val pcmBytes: Int)

    // Decodes the M4A to PCM to measure duration, total PCM size and RMS loudness.
    // RMS is only computed for 16-bit PCM output; other encodings report Double.MAX_VALUE.
    private fun analyzeM4a(m4aData: ByteArray): AudioStats {
        /**
         * MediaExtractor is given a file path, so the bytes are written to a temp file. The nested
         * finally blocks release the codec, then the extractor, and always delete the file.
         */
        val tmp = File.createTempFile("dashscope_", ".m4a")
        try {
            tmp.writeBytes(m4aData)
            val extractor = MediaExtractor()
            try {
                extractor.setDataSource(tmp.absolutePath)
                var trackIndex = -1
                var format: MediaFormat? = null
                // Only the first track whose MIME type starts with "audio/" is decoded; other
                // tracks are ignored.
                for (i in 0 until extractor.trackCount) {
                    val f = extractor.getTrackFormat(i)
                    if (f.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true) {
                        trackIndex = i
                        format = f
                        break
                    }
                }
                if (trackIndex < 0 || format == null) {
                    throw Exception("No audio track found in M4A")
                }
                extractor.selectTrack(trackIndex)
                // These are the container's values. They are overwritten if the decoder reports a
                // different output format, and they only matter for the duration fallback.
                var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                // A container duration, when present, wins over the duration computed from PCM
                // size.
                val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L
                val codec = MediaCodec.createDecoderByType(checkNotNull(format.getString(MediaFormat.KEY_MIME)))
                try {
                    codec.configure(format, null, null, 0)
                    codec.start()
                    val info = MediaCodec.BufferInfo()
                    var pcmBytes = 0
                    var outputDone = false
                    var inputDone = false
                    var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
                    var sampleCount = 0L
                    var sumSquares = 0.0
                    // Feeds input and drains output in one loop. Each dequeue waits at most 10 ms,
                    // and the loop ends only when an output buffer carries the end-of-stream flag.
                    while (!outputDone) {
                        if (!inputDone) {
                            val inIndex = codec.dequeueInputBuffer(10_000L)
                            if (inIndex >= 0) {
                                // The buffer is cleared before readSampleData so that the whole
                                // capacity is available for the sample.
                                val inBuf = checkNotNull(codec.getInputBuffer(inIndex))
                                (inBuf as Buffer).clear()
                                val size = extractor.readSampleData(inBuf, 0)
                                // A negative size means the extractor has no more samples. The
                                // codec is sent an empty buffer flagged end-of-stream, and input
                                // stops.
                                if (size < 0) {
                                    codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                    extractor.advance()
                                }
                            }
                        }
                        // Negative values other than a format change, such as a try-again-later
                        // timeout, fall through and the loop simply retries.
                        val outIndex = codec.dequeueOutputBuffer(info, 10_000L)
                        if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            val outFormat = codec.outputFormat
                            sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceAtLeast(1)
                            if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                                pcmEncoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING)
                            }
                        } else if (outIndex >= 0) {
                            if (info.size > 0) {
                                pcmBytes += info.size
                                if (pcmEncoding == AudioFormat.ENCODING_PCM_16BIT) {
                                    val outBuf = checkNotNull(codec.getOutputBuffer(outIndex))
                                    // duplicate gives an independent position and limit, so
                                    // reading the samples does not move the codec's own buffer.
                                    // Samples are read as little-endian signed 16-bit values, and
                                    // a trailing odd byte is ignored.
                                    val buf = outBuf.duplicate().order(ByteOrder.LITTLE_ENDIAN)
                                    (buf as Buffer).position(info.offset)
                                    (buf as Buffer).limit(info.offset + info.size)
                                    while (buf.remaining() >= 2) {
                                        val sample = buf.getShort().toDouble()
                                        sumSquares += sample * sample
                                        sampleCount++
                                    }
                                }
                            }
                            // The end-of-stream flag can come on a buffer with size 0, so it is
                            // checked after the size test. The buffer is released back to the
                            // codec in every case.
                            outputDone = (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
                            codec.releaseOutputBuffer(outIndex, false)
                        }
                    }
                    // The fallback assumes 2 bytes per sample. For example, 64000 PCM bytes at
                    // 16000 Hz mono gives 64000 / (16000·1·2) = 2.0 s.
                    val durationSec = if (durationUs > 0L) durationUs / 1e6
                        else pcmBytes.toDouble() / (sampleRate * channels * 2)
                    // For non-16-bit output the RMS is Double.MAX_VALUE, so the loudness gate in
                    // transcribe always passes and only duration decides. No samples at all gives
                    // 0.0, which fails the gate.
                    val rms = if (pcmEncoding != AudioFormat.ENCODING_PCM_16BIT) Double.MAX_VALUE
                        else if (sampleCount == 0L) 0.0 else sqrt(sumSquares / sampleCount)
                    return AudioStats(durationSec, rms, pcmBytes)
                } finally {
                    // stop can throw if the codec never started, so it is wrapped, which keeps
                    // release from being skipped.
                    runCatching { codec.stop() }
                    codec.release()
                }
            } finally {
                extractor.release()
            }
        } finally {
            tmp.delete()
        }
    }

    // Minimum duration and loudness to trust a real utterance vs noise/near-silence.
    // A genuinely empty clip is rejected earlier (pcmBytes ≤ 320).
    private val MIN_SPEECH_SEC = 0.8
    /**
     * RMS on the 16-bit sample scale (±32767), compared against the value that analyzeM4a reports.
     */
    private val MIN_SPEECH_RMS = 300.0

    // Role text for qwen3-asr's `system` message; the reference list (OCR / 术语)
    // is appended after it. Blank disables the role preamble.
    private val ASR_ROLE = rolePrompt.trim()
}
