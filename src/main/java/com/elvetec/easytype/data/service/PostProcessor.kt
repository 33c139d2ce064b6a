/*
 * Turns raw speech-recognition text into polished text by sending it, with an optional glossary,
 * recent-session text and screen context, to a chat-completions style HTTP endpoint.
 * resolveEndpoint picks the URL, key and model from an explicit override, then the
 * capability-resolved model, then a legacy provider switch. processWithModel builds the system and
 * user messages, posts them on the IO dispatcher and extracts choices[0].message.content from the
 * reply. In enhanced mode that reply is expected to be a JSON object, and parseEnhancedResponse
 * picks the cleaned or plain text field, falling back to regex extraction and then to the raw
 * reply. Every success or failure carries a plain-text report built by buildDebugInfo.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.DashScopeModels
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.service.context.ContextResult
import com.elvetec.easytype.data.service.context.FinalContext
import com.elvetec.easytype.data.util.AppDatabase
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.RecordingDebugLog
import com.elvetec.easytype.data.util.SharedHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no per-call state; each call reads the endpoint choice, prompt and feature flags from
 * settings at call time.
 */
class PostProcessor(
    private val settings: AppSettings,
    private val db: AppDatabase,
    private val logger: Logger
) {
    /**
     * Reuses the shared client instance instead of building one per processor.
     */
    private val client: OkHttpClient = SharedHttpClient.instance

    /**
     * Everything one request needs: the full chat-completions URL, the bearer key, the model id,
     * and the provider id that only decides whether enable_thinking is sent.
     */
    private data class PolishEndpoint(
        val endpoint: String,
        val apiKey: String,
        val model: String,
        val providerId: String
    )

    /**
     * Resolution order: an override whose providerId matches a configured provider wins, and it
     * returns even if that provider's key is blank; an override with no matching provider is
     * ignored rather than failing. Next comes the POLISH capability model, but only with a
     * non-blank key. Otherwise the legacy polishProvider string selects a fixed endpoint, and any
     * unrecognized value lands in the else branch. processWithModel, not this method, rejects a
     * blank key.
     */
    private fun resolveEndpoint(overridePolishRef: ModelRef? = null): PolishEndpoint {
        // Explicit override
        if (overridePolishRef != null) {
            val provider = settings.providers.find { it.id == overridePolishRef.providerId }
            if (provider != null) {
                // trimEnd('/') keeps the join to a single slash, so a base URL ending in "/v1/" or
                // "/v1" both become ".../v1/chat/completions".
                return PolishEndpoint(
                    endpoint = provider.baseUrl.trimEnd('/') + "/chat/completions",
                    apiKey = provider.apiKey,
                    model = overridePolishRef.modelId,
                    providerId = provider.id
                )
            }
        }

        // Resolved model
        val resolvedPolish = settings.resolveModel(ModelCapability.POLISH)
        /**
         * A resolved model with a blank key drops to the legacy path instead of returning an
         * unusable endpoint.
         */
        if (resolvedPolish != null && resolvedPolish.apiKey.isNotBlank()) {
            return PolishEndpoint(
                endpoint = resolvedPolish.baseUrl.trimEnd('/') + "/chat/completions",
                apiKey = resolvedPolish.apiKey,
                model = resolvedPolish.modelId,
                providerId = resolvedPolish.providerId
            )
        }

        // Legacy polishProvider path
        return when (settings.polishProvider) {
            "dashscope" -> PolishEndpoint(
                endpoint = "https://dashscope.aliyuncs.com/compatible-mode/v1/chat/completions",
                apiKey = settings.dashscopeApiKey,
                model = settings.currentPolishModelId,
                providerId = "dashscope"
            )
            "zhipu" -> PolishEndpoint(
                endpoint = "https://open.bigmodel.cn/api/paas/v4/chat/completions",
                apiKey = settings.zhipuApiKey,
                model = settings.zhipuPolishModel,
                providerId = ""
            )
            "deepseek" -> PolishEndpoint(
                endpoint = "https://api.deepseek.com/chat/completions",
                apiKey = settings.deepseekApiKey,
                model = settings.deepseekPolishModel,
                providerId = "deepseek"
            )
            "custom" -> PolishEndpoint(
                endpoint = settings.customPolishEndpoint,
                apiKey = settings.customPolishApiKey,
                model = settings.customPolishModel,
                providerId = "custom"
            )
            else -> PolishEndpoint(
                endpoint = "https://api.openai.com/v1/chat/completions",
                apiKey = settings.polishOpenaiApiKey,
                model = settings.openaiPolishModel,
                providerId = "openai"
            )
        }
    }

    /**
     * Runs on Dispatchers.IO because the OkHttp execute() call blocks. Throws a plain Exception
     * for a blank key before any request is built, and PostProcessException carrying the debug
     * report for network failures, non-2xx statuses, unparsable JSON, or a missing
     * choices[0].message.content. On success it returns the processed text, the model id, a
     * display copy of the context that was sent, the untouched reply and the debug report.
     */
    suspend fun processWithModel(
        rawText: String,
        glossary: List<String> = emptyList(),
        contextResult: ContextResult? = null,
        recentCleanedText: String? = null,
        overridePolishRef: ModelRef? = null
    ): PostProcessResult = withContext(Dispatchers.IO) {
        val resolved = resolveEndpoint(overridePolishRef)
        val endpoint = resolved.endpoint
        val apiKey = resolved.apiKey
        val model = resolved.model

        // Checked after resolution so the error names the model that would have been used.
        if (apiKey.isBlank()) {
            logger.error("PostProcessor", "API key not set for model: $model")
            throw Exception("API key not set for model: $model")
        }

        var systemPrompt = settings.postProcessPrompt
        val enhancedEnabled = settings.enhancedPostProcessEnabled
        val cleanUpEnabled = settings.cleanUpEnabled

        // The cleanup prompt is only appended inside enhanced mode, because it asks for an extra
        // text_cleaned field in the enhanced JSON object; with enhanced off, cleanUpEnabled
        // changes neither the prompt nor the parsing.
        if (enhancedEnabled) {
            systemPrompt += ENHANCED_POST_PROCESS_PROMPT
            if (cleanUpEnabled) systemPrompt += CLEAN_UP_PROMPT
        }

        // Built once and reused for both the user message and the context display returned to the
        // caller, so both show identical text.
        val screenContext = contextResult?.let { buildFinalContextText(it.finalContext) }

        // Build user message with labeled transcription segments
        val userMessage = buildString {
            // Section order is fixed: glossary, recent session text, screen context, then the
            // segment instructions and the raw text last; the enhanced prompt refers to the
            // glossary as given in the user message.
            if (glossary.isNotEmpty()) {
                append("Glossary of frequently used terms (use these spellings exactly):\n")
                append(glossary.joinToString(", "))
                append("\n\n")
            }
            // Logs only the length of the recent text, never its content.
            logger.info("PostProcessor", "recentCleanedText=${recentCleanedText?.let { "${it.length} chars" } ?: "null"}")
            // Only null omits this section; an empty string still emits the heading and an empty
            // quoted block.
            if (recentCleanedText != null) {
                append("RECENT TRANSCRIPTION CONTEXT:\n")
                append("The following is the cleaned text from the user's most recent recording session. ")
                append("Use it as context to better understand abbreviations, proper nouns, and ongoing topics. ")
                append("Do NOT repeat or reference this text directly — it is background context only.\n\n")
                append("\"\"\"\n")
                append(recentCleanedText)
                append("\n\"\"\"\n\n")
            }
            if (screenContext != null) {
                append("SCREEN CONTEXT (captured at recording start):\n")
                append("Below is the text extracted from the user's active screen via accessibility APIs and OCR.\n")
                append("- \"Input Field Text\" is the text from the focused input field. [CURSOR] marks the cursor position.\n")
                append("- \"Window OCR Text\" is the OCR of the entire window — this is the AUTHORITATIVE source for proper nouns, code identifiers, technical terms, and names visible on screen.\n\n")
                append("CRITICAL: Any identifier, class name, function name, variable name, product name, or technical term that appears in the screen context represents the CORRECT spelling. ")
                append("When the speech transcription contains a phonetically similar but incorrectly spelled term, you MUST replace it with the exact spelling found in the screen context. ")
                append("For example, if the screen shows \"FinalContextBuilder\" and the transcription says \"final context builder\", output \"FinalContextBuilder\".\n\n")
                append("\"\"\"\n")
                append(screenContext)
                append("\n\"\"\"\n\n")
            }
            // These segment and hallucination instructions are added on every call, whether or not
            // rawText actually carries [Segment N] labels.
            append("The transcription below is divided into labeled segments (e.g. [Segment 1], [Segment 2], ...), ")
            append("each from a separate ~30-second audio slice processed independently by the ASR model.\n")
            append("IMPORTANT — ASR hallucination detection per segment:\n")
            append("Some segments may be ASR hallucinations produced from silent or near-silent audio. ")
            append("The ASR model is configured with a glossary of hot words, and on silent audio it tends to hallucinate these terms ")
            append("as if they were spoken. You MUST identify and discard hallucinated segments. ")
            append("Signs of hallucination:\n")
            append("- Contains only glossary terms or short phrases with no natural sentence structure\n")
            append("- Very short, repetitive, or nonsensical content inconsistent with surrounding segments\n")
            append("- Reads like a keyword list rather than coherent speech\n")
            append("Only include content from segments that contain genuine, coherent speech. ")
            append("If ALL segments are hallucinated, output an empty string.\n")
            append("\nProcess the text enclosed in triple quotes below according to the instructions above:\n\n")
            append("\"\"\"\n")
            append(rawText)
            append("\n\"\"\"")
        }

        // Exactly two messages are sent: the system prompt from settings, possibly extended, and
        // the assembled user message.
        val messages = JSONArray().apply {
            put(JSONObject().put("role", "system").put("content", systemPrompt))
            put(JSONObject().put("role", "user").put("content", userMessage))
        }

        // Temperature 0.3 is fixed for every provider and model.
        val body = JSONObject().apply {
            put("model", model)
            put("messages", messages)
            put("temperature", 0.3)
            // Explicitly turn off thinking for models that call for it
            if (DashScopeModels.shouldDisableThinking(resolved.providerId, model)) {
                put("enable_thinking", false)
            }
        }

        val request = Request.Builder()
            .url(endpoint)
            .header("Authorization", "Bearer $apiKey")
            .header("Content-Type", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // The sanitized copy is what gets logged and embedded in debug reports; the unsanitized
        // body is what goes on the wire.
        val requestDebug = RecordingDebugLog.sanitizeJsonString(body.toString())
        logger.info("PostProcessor", "sending to $model → $endpoint, text length: ${rawText.length}")
        logger.info("PostProcessor", "request body:\n$requestDebug")

        // Any exception from execute(), such as an I/O failure, is rethrown as
        // PostProcessException whose report has no status line and "(no response)".
        val response = try {
            client.newCall(request).execute()
        } catch (e: Exception) {
            val debug = buildDebugInfo(
                endpoint = endpoint,
                model = model,
                requestDebug = requestDebug,
                responseCode = null,
                responseDebug = null,
                error = "${e.javaClass.simpleName}: ${e.message}"
            )
            throw PostProcessException("PostProcessor network error: ${e.message}", debug, e)
        }

        // The body is read in full before the status check so error responses can be logged and
        // reported; a missing body becomes an empty string.
        val responseBody = response.body?.string() ?: ""
        // Any status outside 2xx stops here, before JSON parsing is attempted.
        if (!response.isSuccessful) {
            val sanitizedBody = RecordingDebugLog.sanitizeJsonString(responseBody)
            logger.error("PostProcessor", "API error ${response.code}: $sanitizedBody")
            val debug = buildDebugInfo(
                endpoint = endpoint,
                model = model,
                requestDebug = requestDebug,
                responseCode = response.code,
                responseDebug = sanitizedBody,
                error = "HTTP ${response.code}: $sanitizedBody"
            )
            throw PostProcessException("PostProcessor API error ${response.code}: $responseBody", debug)
        }

        val sanitizedResponseBody = RecordingDebugLog.sanitizeJsonString(responseBody)
        logger.info("PostProcessor", "raw LLM response JSON:\n$sanitizedResponseBody")
        // A 2xx reply that is not a JSON object, for example an HTML page, fails here with the
        // status and sanitized body in the report.
        val json = try {
            JSONObject(responseBody)
        } catch (e: Exception) {
            val debug = buildDebugInfo(
                endpoint = endpoint,
                model = model,
                requestDebug = requestDebug,
                responseCode = response.code,
                responseDebug = sanitizedResponseBody,
                error = "Response JSON parse failed: ${e.message}"
            )
            throw PostProcessException("PostProcessor response parse failed: ${e.message}", debug, e)
        }
        // Only the first choice is used; a missing key or an empty choices array both land in this
        // catch.
        val rawContent = try {
            json.getJSONArray("choices")
                .getJSONObject(0)
                .getJSONObject("message")
                .getString("content")
                .trim()
        } catch (e: Exception) {
            val debug = buildDebugInfo(
                endpoint = endpoint,
                model = model,
                requestDebug = requestDebug,
                responseCode = response.code,
                responseDebug = sanitizedResponseBody,
                error = "Response content extraction failed: ${e.message}"
            )
            throw PostProcessException("PostProcessor content extraction failed: ${e.message}", debug, e)
        }
        logger.info("PostProcessor", "raw LLM response:\n$rawContent")

        // Plain mode returns the trimmed reply as-is; only enhanced mode expects the JSON shape
        // defined by ENHANCED_POST_PROCESS_PROMPT.
        val resultText = if (enhancedEnabled) {
            parseEnhancedResponse(rawContent, cleanUpEnabled)
        } else {
            rawContent
        }
        logger.info("PostProcessor", "completed, final text length: ${resultText.length}")

        // Recent text gets its own heading while the screen context already carries its own
        // labels; with neither supplied the builder stays empty and takeIf turns it into null
        // rather than an empty string.
        val contextDisplay = buildString {
            if (recentCleanedText != null) {
                append("--- Recent Transcription ---\n")
                append(recentCleanedText)
                append("\n\n")
            }
            if (screenContext != null) {
                append(screenContext)
            }
        }.takeIf { it.isNotBlank() }

        // The success report uses the same buildDebugInfo layout as the failure reports, with no
        // error block.
        PostProcessResult(
            cleanedText = resultText,
            model = model,
            contextText = contextDisplay,
            rawOutput = rawContent,
            debugInfo = buildDebugInfo(
                endpoint = endpoint,
                model = model,
                requestDebug = requestDebug,
                responseCode = response.code,
                responseDebug = sanitizedResponseBody,
                error = null
            )
        )
    }

    /**
     * Writes a report in fixed order: time, purpose, endpoint, model, optional HTTP status,
     * optional error, request JSON, response. A null responseDebug is written as "(no response)",
     * which is how network failures appear, and purpose is always "polish".
     */
    private fun buildDebugInfo(
        endpoint: String,
        model: String,
        requestDebug: String,
        responseCode: Int?,
        responseDebug: String?,
        error: String?
    ): String = buildString {
        append("time: ").append(RecordingDebugLog.now()).append('\n')
        append("purpose: polish\n")
        append("endpoint: ").append(endpoint).append('\n')
        append("model: ").append(model).append('\n')
        if (responseCode != null) append("httpStatus: ").append(responseCode).append('\n')
        if (error != null) append("\nerror:\n").append(error).append('\n')
        append("\nrequestJson:\n").append(requestDebug).append('\n')
        append("\nresponse:\n").append(responseDebug ?: "(no response)").append('\n')
    }

    companion object {
        /**
         * Appended after the enhanced prompt; its leading blank lines separate it from that text.
         * It asks for a text_cleaned field that parseEnhancedResponse prefers over text when
         * cleanup is on.
         */
        private const val CLEAN_UP_PROMPT = """

Additionally, since "cleanUpEnabled" is true, you MUST also output a "text_cleaned" field.
"text_cleaned" is a AGGRESSIVELY cleaned version of "text". Your goal is to produce concise, written-style text that a reader would find clean and professional. Apply ALL of the following transformations:

1. Filler word removal (去除填充词):
   REMOVE ALL filler words and phrases without exception: 呃、嗯、啊、那个、就是、就是说、你知道的、怎么说呢、对吧、然后、所以说、反正、basically、like、you know, etc.
   Do NOT keep any fillers. Zero tolerance.

2. Repetition removal (去除重复):
   Remove ALL word or phrase repetitions. No exceptions.
   e.g. "我想我想做这件事" → "我想做这件事"; "然后然后我们去" → "我们去"

3. Self-correction editing (自动编辑口头自纠):
   When the speaker corrects themselves, keep ONLY the final intended version and remove ALL traces of the abandoned attempt.
   e.g. "明天——不对，后天去" → "后天去"; "发给张总——算了发给李总" → "发给李总"

4. Grammar and fluency correction (语法与流畅度纠正):
   Fix grammatical errors AND smooth out spoken-language awkwardness to produce natural written text.
   e.g. "我昨天去了一个朋友" → "我昨天去找了一个朋友"; "这个问题非常的很难" → "这个问题非常难"
   Restructure run-on sentences or fragmented thoughts into clear, well-formed sentences.

5. Redundancy removal (去除冗余表达):
   Remove verbose or roundabout phrasing. Get to the point.
   e.g. "我觉得这个东西的话其实本质上来说就是一个缓存" → "这个本质上是一个缓存"

The "text_cleaned" should read like polished written text, NOT like a transcript of someone talking. Be aggressive — when in doubt, cut it.

Constraints:
- Do NOT change the core meaning or add new information.
- Do NOT summarize — keep the full informational content, just remove the noise.
- "text_cleaned" must be in the SAME language as the input."""

        /**
         * Defines the enhanced reply shape: intent, context_keywords, corrections and text, in
         * that order. parseEnhancedResponse only logs the first three and returns text or
         * text_cleaned; an empty text is read as a deliberate no-speech signal.
         */
        private const val ENHANCED_POST_PROCESS_PROMPT = """

[ENHANCED MODE - STRUCTURED OUTPUT]

You MUST output your response as a valid JSON object. Follow the field order exactly — this order represents your reasoning chain.

{
  "intent": "<based on the input field content (text before/after cursor) and screen OCR text, infer what the speaker is doing right now and how this utterance relates to the existing context — e.g. is it a new input, a continuation, a correction of previous text, or a reply?>",
  "context_keywords": ["<keywords from screen context that have potential overlap with the ASR content — focus on proper nouns, product names, technical terms, names, and identifiers that might be misrecognized as homophones>"],
  "corrections": [
    {
      "original": "<word or phrase from ASR that appears incorrect>",
      "corrected": "<corrected version based on context>"
    }
  ],
  "text": "<the final transcription with all corrections applied; preserve the speaker's natural style and rhythm; do NOT remove repetitions or fillers — keep it faithful to what was said>"
}

Rules:
- The "text" field is the PRIMARY output. All other fields exist to guide better reasoning.
- context_keywords must have potential overlap with ASR content (same meaning or homophone). Do not extract keywords unrelated to what was said.
- Corrections focus on: homophones, proper nouns, technical terms, names.
- If no corrections are needed, set "corrections" to [].
- All JSON values MUST be in the SAME language as the input. Do NOT translate.
- Output ONLY the JSON object. No markdown, no code blocks, no extra text.

IMPORTANT — ASR glossary hallucination guard:
The ASR system is configured with a glossary of hot words / terms (provided in the user message above) to improve recognition accuracy. However, on silent or near-silent audio segments the ASR tends to hallucinate these glossary terms as if they were spoken. If the transcription consists entirely or primarily of glossary terms/phrases with no natural sentence structure, or reads like a random list of keywords rather than coherent speech, you should treat it as a hallucination and output an empty string "" for "text" (and "text_cleaned" if applicable). Trust the acoustic evidence (i.e. lack of real speech) over the glossary bias."""

        /** Build a compact text representation of FinalContext */
        internal fun buildFinalContextText(fc: FinalContext): String {
            // Header lines appear only for non-null fields, while the text source line is always
            // present. Example: app "Notes", package "p", no window or document, source "ocr" with
            // confidence 4 gives "App: Notes (p)" followed by "Text Source: ocr (confidence:
            // 4/5)".
            val parts = mutableListOf<String>()
            fc.app?.let { parts.add("App: $it" + (fc.packageName?.let { p -> " ($p)" } ?: "")) }
            fc.window?.let { parts.add("Window: $it") }
            fc.documentPath?.let { parts.add("Document: $it") }
            parts.add("Text Source: ${fc.textSource} (confidence: ${fc.confidence}/5)")
            // Each body section is preceded by an empty entry, which becomes a blank line once the
            // parts are joined.
            if (fc.contextText.isNotEmpty()) {
                parts.add("")
                parts.add("--- Input Field Text ---")
                parts.add(fc.contextText)
            }
            if (fc.windowOCRText.isNotEmpty()) {
                parts.add("")
                // The package name is repeated in the OCR heading only when it is non-null and
                // non-empty; otherwise the bare heading is used.
                val label = if (fc.packageName?.isNotEmpty() == true) {
                    "--- Window OCR Text (${fc.packageName}) ---"
                } else {
                    "--- Window OCR Text ---"
                }
                parts.add(label)
                parts.add(fc.windowOCRText)
            }
            if (fc.issues.isNotEmpty()) {
                parts.add("")
                parts.add("Issues: ${fc.issues.joinToString("; ")}")
            }
            // Parts are joined with single newlines and no trailing newline, so the caller's
            // closing quote sits on its own line.
            return parts.joinToString("\n")
        }
    }

    /**
     * Returns text_cleaned when cleanup is on and it is non-blank, otherwise text when non-blank,
     * otherwise a fixed placeholder message meaning no speech was found. Any exception inside the
     * try, including a malformed corrections entry after the object parsed, switches to regex
     * extraction of the preferred field, then of text, and finally returns rawContent unchanged.
     */
    private fun parseEnhancedResponse(rawContent: String, cleanUpEnabled: Boolean): String {
        val cleanKey = "text_cleaned"

        var jsonStr = rawContent.trim()
        // Keeps only the inside of the first fenced code block, with or without a json tag:
        // "```json\n{...}\n```" becomes "{...}". With no fence the trimmed reply is used whole.
        val codeBlockRegex = Regex("```(?:json)?\\s*([\\s\\S]*?)```")
        val match = codeBlockRegex.find(jsonStr)
        if (match != null) {
            jsonStr = match.groupValues[1].trim()
        }

        return try {
            val obj = JSONObject(jsonStr)
            // intent, context_keywords and corrections are logged only; they never affect the
            // returned text.
            val intent = obj.optString("intent").takeIf { it.isNotBlank() }
            intent?.let { logger.info("PostProcessor", "[enhanced] intent: $it") }

            val keywords = obj.optJSONArray("context_keywords")
            if (keywords != null) {
                val kw = (0 until keywords.length()).map { keywords.getString(it) }
                if (kw.isNotEmpty()) logger.info("PostProcessor", "[enhanced] context_keywords: ${kw.joinToString(", ")}")
            }

            val corrections = obj.optJSONArray("corrections")
            if (corrections != null) {
                for (i in 0 until corrections.length()) {
                    val c = corrections.getJSONObject(i)
                    logger.info("PostProcessor", "[enhanced] correction: \"${c.optString("original")}\" → \"${c.optString("corrected")}\"")
                }
            }

            val text = obj.optString("text")
            val textCleaned = obj.optString(cleanKey)

            // With cleanup on but text_cleaned missing or blank (optString gives ""), this falls
            // through to text instead of returning empty.
            if (cleanUpEnabled && textCleaned.isNotBlank()) {
                logger.info("PostProcessor", "[enhanced] using $cleanKey (${textCleaned.length} chars)")
                return textCleaned
            }

            if (text.isNotBlank()) {
                logger.info("PostProcessor", "[enhanced] using text (${text.length} chars)")
                return text
            }

            // LLM intentionally left "text" empty — meaning ASR output is noise/non-speech
            logger.info("PostProcessor", "[enhanced] LLM returned empty text (no valid speech detected)")
            "（未检测到有效语音内容）"
        } catch (e: Exception) {
            logger.warn("PostProcessor", "[enhanced] JSON parse failed (${e.message}), trying regex fallback")
            // Regex fallback if the model didn't produce clean JSON
            val targetField = if (cleanUpEnabled) cleanKey else "text"
            val fallback = extractFieldByRegex(jsonStr, targetField)
                ?: extractFieldByRegex(jsonStr, "text")
            if (fallback != null) {
                logger.info("PostProcessor", "[enhanced] regex extracted (${fallback.length} chars)")
                return fallback
            }
            logger.warn("PostProcessor", "[enhanced] regex fallback also failed, falling back to raw content")
            // Returns the original reply, fences included, not the stripped jsonStr.
            rawContent
        }
    }

    private fun extractFieldByRegex(json: String, fieldName: String): String? {
        val pattern = "\"$fieldName\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\""
        val regex = Regex(pattern)
        val match = regex.find(json) ?: return null
        return match.groupValues[1]
            .replace("\\\"", "\"")
            .replace("\\n", "\n")
            .replace("\\\\", "\\")
            .trim()
            .takeIf { it.isNotBlank() }
    }
}
