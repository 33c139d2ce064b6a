/*
 * Sends live test requests to every configured model capability and publishes a status, a short
 * message and a latency for each as observable state. runAll cancels any earlier run, turns the
 * settings into one probe per provider, model and capability, and fills the results list with
 * pending entries. It then starts all probes at once on an IO scope and waits for all of them.
 * Each probe picks a request shape by capability and provider id, makes one blocking call and
 * reports through updateResult, which rewrites the entry with the matching label. A per-thread
 * marker ties each probe to its run, so updates from a cancelled or replaced run are dropped.
 */
package com.elvetec.easytype.data.service

import android.content.Context
import android.util.Base64
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.util.SharedHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** Multi-provider batch test runner with latency measurement. */
class APITester {

    /**
     * Every entry starts as PENDING and moves once to SUCCESS or FAILURE when its probe reports.
     * Nothing moves it back except a new runAll, which rebuilds the list.
     */
    enum class Status { PENDING, SUCCESS, FAILURE }

    /**
     * The model field holds the probe's display label, not the model id, and updateResult matches
     * entries on that label. Entries are replaced through copy rather than changed in place, so
     * each emission to collectors is a new list.
     */
    data class TestResult(
        val model: String,
        var status: Status = Status.PENDING,
        var message: String = "Testing...",
        var latency: Double? = null
    )

    /**
     * Changed only inside runAll, which swaps in the whole list, and inside updateResult, which
     * maps it. Readers see it through the read-only results view below.
     */
    private val _results = MutableStateFlow<List<TestResult>>(emptyList())
    val results: StateFlow<List<TestResult>> = _results

    /**
     * Set true when runAll begins. Set false when every probe of the current run finishes, or when
     * cancel is called.
     */
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning

    /**
     * Marks the current run and is null when no run is active. Marked volatile because probe
     * threads read it in updateResult while the caller's thread replaces or clears it.
     */
    @Volatile
    private var testScope: CoroutineScope? = null

    /** Scope of the run that the probe on the current thread belongs to. */
    private val probeScope = ThreadLocal<CoroutineScope?>()

    /**
     * Built from the shared client with a 15-second connect timeout. Every other setting comes
     * from the shared instance, and OkHttp's newBuilder keeps sharing its connection pool.
     */
    private val client: OkHttpClient = SharedHttpClient.instance.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Passing onlyProviderId limits the run to that one provider. Without context, no test audio
     * is loaded, so every speech probe fails with "Test audio not found" while the other probes
     * still run.
     */
    fun runAll(settings: AppSettings, context: Context? = null, onlyProviderId: String? = null) {
        // Cancels the previous run first and clears testScope. Probes of that run still in flight
        // then fail the scope check in updateResult and cannot overwrite the new list.
        cancel()
        _isRunning.value = true

        // Load test audio from assets
        val testAudio: ByteArray? = try {
            // A missing asset or a read error falls into the catch and leaves testAudio null. The
            // speech tests then report the failure instead of throwing.
            context?.assets?.open("test_audio.m4a")?.use { it.readBytes() }
        } catch (e: Exception) { null }

        // One probe per (provider, model, capability) triple. For example, a provider with two
        // models that have two capabilities each gives four probes, and so four result rows.
        data class Probe(
            val label: String,
            val cap: com.elvetec.easytype.data.model.ModelCapability,
            val provider: com.elvetec.easytype.data.model.ProviderDef,
            val model: com.elvetec.easytype.data.model.ModelDef
        )

        // Build probes from selected provider(s)
        val probes = mutableListOf<Probe>()
        for (provider in settings.providers) {
            /**
             * When a provider id is given, every other provider is skipped whole, including all
             * its models.
             */
            if (onlyProviderId != null && provider.id != onlyProviderId) continue
            for (model in provider.models) {
                for (cap in model.capabilities) {
                    val capName = when (cap) {
                        com.elvetec.easytype.data.model.ModelCapability.ASR -> "语音识别"
                        com.elvetec.easytype.data.model.ModelCapability.OCR -> "OCR"
                        com.elvetec.easytype.data.model.ModelCapability.POLISH -> "润色"
                    }
                    // The label has the form "name · modelId（capability name）". Two providers with
                    // the same name, model id and capability therefore produce duplicate labels.
                    probes.add(Probe("${provider.name} · ${model.id}（${capName}）", cap, provider, model))
                }
            }
        }

        // Seeds one PENDING row per probe, in probe order, before any request is sent. The UI can
        // show every row at once, and updateResult only has existing labels to match.
        _results.value = probes.map { TestResult(it.label) }

        // Dispatchers.IO is used because each test calls OkHttp's blocking execute. SupervisorJob
        // keeps a failure in one child from cancelling its siblings.
        val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        testScope = scope

        // The outer launch returns at once, so runAll does not block. The probes run concurrently
        // and awaitAll waits until all of them have finished.
        scope.launch {
            probes.map { probe ->
                async(probeScope.asContextElement(scope)) {
                    // Chooses the request shape by capability. Speech tests then branch again on
                    // provider id, because two providers need a different endpoint and a different
                    // auth header.
                    when (probe.cap) {
                        com.elvetec.easytype.data.model.ModelCapability.ASR -> {
                            // DashScope ASR uses a different API (multimodal-generation, not /audio/transcriptions)
                            if (probe.provider.id == "dashscope") {
                                testDashScopeASR(probe.label, probe.model.id, probe.provider.apiKey, testAudio)
                            } else if (probe.provider.id == "mistral") {
                                // Mistral uses x-api-key header, not Bearer token
                                testMistralASR(probe.label, probe.model.id, probe.provider.apiKey, testAudio)
                            } else {
                                // The base URL is joined to a fixed path by plain string
                                // concatenation, so the configured base URL must end just before
                                // "/audio/transcriptions".
                                testWhisper(probe.label, probe.model.id, probe.provider.apiKey,
                                    probe.provider.baseUrl + "/audio/transcriptions", testAudio)
                            }
                        }
                        com.elvetec.easytype.data.model.ModelCapability.OCR -> {
                            // The OCR and polish probes both post to base URL plus
                            // "/chat/completions". They differ only in the request body and in how
                            // the reply is read.
                            testOcr(probe.label, probe.provider.apiKey, probe.model.id,
                                probe.provider.baseUrl + "/chat/completions")
                        }
                        com.elvetec.easytype.data.model.ModelCapability.POLISH -> {
                            testChat(probe.label, probe.provider.baseUrl + "/chat/completions",
                                probe.model.id, probe.provider.apiKey)
                        }
                    }
                }
            }.awaitAll()
            // Reached only after every probe has finished. If the scope is cancelled first,
            // awaitAll throws, this line is skipped, and cancel has already cleared the flag.
            _isRunning.value = false
        }
    }

    /**
     * Cancelling the scope does not stop an OkHttp execute that is already blocking. Such calls
     * run to the end, but their updates are then dropped because testScope no longer matches.
     */
    fun cancel() {
        testScope?.cancel()
        testScope = null
        _isRunning.value = false
    }

    /**
     * Every test method ends in this call, on success, on HTTP error and on exception alike. It is
     * also the only place the results list is changed after runAll has seeded it.
     */
    private fun updateResult(model: String, status: Status, message: String, latency: Double? = null) {
        // Results are matched by label, so probes that share a label (same provider name, model id
        // and capability) all take whichever update lands last.
        // Probes finish on several threads at once: update() applies each change atomically.
        _results.update { results -> if (probeScope.get() !== testScope) results else results.map {
            if (it.model == model) it.copy(status = status, message = message, latency = latency) else it
        } }
    }

    private suspend fun testChat(label: String, endpoint: String, model: String, apiKey: String) {
        // A blank key fails at once with no latency, and no request is sent.
        if (apiKey.isBlank()) { updateResult(label, Status.FAILURE, "API key not set"); return }
        val start = System.currentTimeMillis()
        try {
            val body = JSONObject().apply {
                put("model", model)
                put("messages", JSONArray().apply {
                    put(JSONObject().put("role", "user").put("content", "Say hello in 3 words."))
                })
                // The max_tokens cap of 20 keeps the reply short. The shown text is cut to 80
                // characters anyway.
                put("max_tokens", 20)
            }
            val req = Request.Builder().url(endpoint)
                .header("Authorization", "Bearer $apiKey")
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(req).execute()
            // Latency in seconds covers the time from before the request body is built until the
            // response headers arrive. For example, 1234 ms gives 1.234.
            val latency = (System.currentTimeMillis() - start) / 1000.0
            if (response.isSuccessful) {
                // A missing body becomes an empty string, and a body without
                // choices[0].message.content makes the JSON parser throw. Both cases land in the
                // catch as FAILURE.
                val text = JSONObject(response.body?.string() ?: "").getJSONArray("choices")
                    .getJSONObject(0).getJSONObject("message").getString("content").take(80)
                updateResult(label, Status.SUCCESS, text, latency)
            } else {
                // Only the failure path closes the response here. The success path reads the body
                // with string(), which consumes it.
                response.close()
                updateResult(label, Status.FAILURE, "HTTP ${response.code}", latency)
            }
        } catch (e: Exception) {
            val latency = (System.currentTimeMillis() - start) / 1000.0
            // Exception messages are cut to 100 characters, and a null message becomes "Unknown
            // error". Latency is still recorded, so a connect timeout shows up as roughly 15
            // seconds.
            updateResult(label, Status.FAILURE, e.message?.take(100) ?: "Unknown error", latency)
        }
    }

    private suspend fun testWhisper(
        label: String, model: String, apiKey: String,
        endpoint: String, testAudio: ByteArray?
    ) {
        if (apiKey.isBlank()) { updateResult(label, Status.FAILURE, "API key not set"); return }
        // The key check runs first, so a probe with neither a key nor audio reports the missing
        // key.
        if (testAudio == null) { updateResult(label, Status.FAILURE, "Test audio not found"); return }
        val start = System.currentTimeMillis()
        try {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model", model)
                .addFormDataPart("response_format", "text")
                .addFormDataPart("file", "test.m4a",
                    testAudio.toRequestBody("audio/mp4".toMediaType()))
                .build()
            val req = Request.Builder().url(endpoint)
                .header("Authorization", "Bearer $apiKey")
                .post(body)
                .build()
            val response = client.newCall(req).execute()
            val latency = (System.currentTimeMillis() - start) / 1000.0
            // The body is read before the status check, so a failure message can include the first
            // 80 characters of the server's error body.
            val raw = response.body?.string() ?: ""
            if (response.isSuccessful) {
                val text = raw.trim().take(80)
                // A successful call that returns only whitespace is still a SUCCESS, shown as "(no
                // speech)".
                updateResult(label, Status.SUCCESS, text.ifBlank { "(no speech)" }, latency)
            } else {
                updateResult(label, Status.FAILURE, "HTTP ${response.code}: ${raw.take(80)}", latency)
            }
        } catch (e: Exception) {
            val latency = (System.currentTimeMillis() - start) / 1000.0
            updateResult(label, Status.FAILURE, e.message?.take(100) ?: "Unknown error", latency)
        }
    }

    private suspend fun testOcr(label: String, apiKey: String, model: String, endpoint: String) {
        if (apiKey.isBlank()) { updateResult(label, Status.FAILURE, "API key not set"); return }
        val start = System.currentTimeMillis()
        try {
            // Small JPEG test image sent inline as a data URL
            val dataUrl = "data:image/jpeg;base64,$OCR_TEST_IMAGE_B64"
            // The user message content is an array with an image_url part followed by a text
            // instruction. This is the multi-part form of a chat message.
            val body = JSONObject().apply {
                put("model", model)
                put("messages", JSONArray().apply {
                    put(JSONObject().put("role", "user").put("content", JSONArray().apply {
                        put(JSONObject().put("type", "image_url").put("image_url", org.json.JSONObject().put("url", dataUrl)))
                        put(JSONObject().put("type", "text").put("text", "识别图中文字"))
                    }))
                })
                // Temperature 0.0 asks for a deterministic reply, so repeated runs can be
                // compared.
                put("temperature", 0.0)
            }
            val req = Request.Builder().url(endpoint)
                .header("Authorization", "Bearer $apiKey")
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            val response = client.newCall(req).execute()
            val latency = (System.currentTimeMillis() - start) / 1000.0
            val raw = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // The assistant content is trimmed and then cut to 80 characters. A blank result
                // is shown as "(empty)" but still counts as SUCCESS.
                val text = JSONObject(raw).getJSONArray("choices")
                    .getJSONObject(0).getJSONObject("message").getString("content").trim().take(80)
                updateResult(label, Status.SUCCESS, text.ifBlank { "(empty)" }, latency)
            } else {
                updateResult(label, Status.FAILURE, "HTTP ${response.code}: ${raw.take(80)}", latency)
            }
        } catch (e: Exception) {
            val latency = (System.currentTimeMillis() - start) / 1000.0
            updateResult(label, Status.FAILURE, e.message?.take(100) ?: "Unknown error", latency)
        }
    }

    /**
     * Test DashScope ASR using multimodal-generation API.
     * Endpoint: /api/v1/services/aigc/multimodal-generation/generation
     * Audio is sent as base64 data URI in chat message content.
     */
    private suspend fun testDashScopeASR(
        label: String, model: String, apiKey: String, testAudio: ByteArray?
    ) {
        if (apiKey.isBlank()) { updateResult(label, Status.FAILURE, "API key not set"); return }
        if (testAudio == null) { updateResult(label, Status.FAILURE, "Test audio not found"); return }
        val start = System.currentTimeMillis()
        try {
            // NO_WRAP keeps the Base64 text free of line breaks, which would otherwise end up
            // inside the data URI string.
            val base64Audio = Base64.encodeToString(testAudio, Base64.NO_WRAP)
            val dataUri = "data:audio/m4a;base64,$base64Audio"

            // The request nests messages under "input". The audio goes in as a single content item
            // holding the data URI, and the options go under "parameters".
            val body = JSONObject().apply {
                put("model", model)
                put("input", JSONObject().apply {
                    put("messages", JSONArray().apply {
                        put(JSONObject().apply {
                            put("role", "user")
                            put("content", JSONArray().apply {
                                put(JSONObject().apply { put("audio", dataUri) })
                            })
                        })
                    })
                })
                put("parameters", JSONObject().apply {
                    put("result_format", "message")
                    put("asr_options", JSONObject().apply {
                        put("enable_lid", true)
                        put("enable_itn", true)
                    })
                })
            }

            // Uses a fixed endpoint and ignores the provider's configured base URL.
            val req = Request.Builder()
                .url("https://dashscope.aliyuncs.com/api/v1/services/aigc/multimodal-generation/generation")
                .header("Authorization", "Bearer $apiKey")
                .header("Content-Type", "application/json")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()

            val response = client.newCall(req).execute()
            val latency = (System.currentTimeMillis() - start) / 1000.0
            val raw = response.body?.string() ?: ""

            if (response.isSuccessful) {
                // An empty choices array is taken as a valid reply with no speech, not as an
                // error.
                val choices = JSONObject(raw).getJSONObject("output").getJSONArray("choices")
                if (choices.length() == 0) {
                    updateResult(label, Status.SUCCESS, "(no speech)", latency); return
                }
                val contentArr = choices.getJSONObject(0)
                    .getJSONObject("message").getJSONArray("content")
                val sb = StringBuilder()
                // Joins only the content items that have a "text" key and skips any other kind.
                // For example, items [{text:"he"}, {x:1}, {text:"llo"}] give "hello".
                for (i in 0 until contentArr.length()) {
                    val item = contentArr.getJSONObject(i)
                    if (item.has("text")) sb.append(item.getString("text"))
                }
                val text = sb.toString().trim().take(80)
                updateResult(label, Status.SUCCESS, text.ifBlank { "(no speech)" }, latency)
            } else {
                updateResult(label, Status.FAILURE, "HTTP ${response.code}: ${raw.take(80)}", latency)
            }
        } catch (e: Exception) {
            val latency = (System.currentTimeMillis() - start) / 1000.0
            updateResult(label, Status.FAILURE, e.message?.take(100) ?: "Unknown error", latency)
        }
    }

    /**
     * Test Mistral ASR endpoint (/v1/audio/transcriptions) with multipart/form-data,
     * using x-api-key header instead of Bearer token.
     */
    private suspend fun testMistralASR(
        label: String, model: String, apiKey: String, testAudio: ByteArray?
    ) {
        if (apiKey.isBlank()) { updateResult(label, Status.FAILURE, "API key not set"); return }
        if (testAudio == null) { updateResult(label, Status.FAILURE, "Test audio not found"); return }
        val start = System.currentTimeMillis()
        try {
            // Unlike testWhisper, no response_format is sent, and the reply is read below as JSON
            // with a top-level "text" field.
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("model", model)
                .addFormDataPart("file", "test.m4a",
                    testAudio.toRequestBody("audio/mp4".toMediaType()))
                .build()
            // Uses a fixed endpoint and ignores the provider's configured base URL.
            val req = Request.Builder()
                .url("https://api.mistral.ai/v1/audio/transcriptions")
                .header("x-api-key", apiKey)
                .post(body)
                .build()
            val response = client.newCall(req).execute()
            val latency = (System.currentTimeMillis() - start) / 1000.0
            val raw = response.body?.string() ?: ""
            if (response.isSuccessful) {
                // A success body without a "text" key makes the parser throw, and the catch
                // reports it as FAILURE.
                val text = JSONObject(raw).getString("text").trim().take(80)
                updateResult(label, Status.SUCCESS, text.ifBlank { "(no speech)" }, latency)
            } else {
                updateResult(label, Status.FAILURE, "HTTP ${response.code}: ${raw.take(80)}", latency)
            }
        } catch (e: Exception) {
            val latency = (System.currentTimeMillis() - start) / 1000.0
            updateResult(label, Status.FAILURE, e.message?.take(100) ?: "Unknown error", latency)
        }
    }

    companion object {
        /**
         * Base64 JPEG data that testOcr puts directly into its image data URL. It is sent the same
         * way for every OCR probe.
         */
        private const val OCR_TEST_IMAGE_B64 = "/9j/4AAQSkZJRgABAQAAAQABAAD/2wBDAAoHBwgHBgoICAgLCgoLDhgQDg0NDh0VFhEYIx8lJCIfIiEmKzcvJik0KSEiMEExNDk7Pj4+JS5ESUM8SDc9Pjv/2wBDAQoLCw4NDhwQEBw7KCIoOzs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozs7Ozv/wAARCAA4AKADASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwD2aiiori5gtLd7i5mjghjGXkkYKqj1JPSgCWiuSPxS8Ei5+z/2/DvzjPlybf8Avrbj9a6e1u7a+tkubSeO4gkGUkicMrD2IoAmopksscETSyyLHGgyzucBR6k1zr/Ebwclx5B8Q2W/OMh8r/30OP1oA6Wiora6t723S4tZ454ZBlJInDKw9iODWfceKvDtpcPbXOv6ZBNG2145LyNWU+hBOQaANWiq9lqFlqMXnWN5BdRg43wSq4/MGrFABRTBJGZGjDqXUAsoPIB6HH4H8qfQAUVFc3NvZ273N1PHBDGMvJK4VVHqSeBQlxBJbLcpNG8DJvWVWBUrjO4HpjHOaAJaKQEEAg5B6GqN7rem6dfWtjd3aRXN4dtvEQSZDkDjH1FAF+imo6SAlGVsEg4OcEdRTqACiqF1ruj2N4lld6tZW90+NkEtwiO2TgYUnJyav0AFedXUA8ffES80u9Zn0Pw8qGS2BwtxcMMjd6gYIx7e5r0WvM7LUYvBXxZ1e21RhBY+IRHPbXL8J5i5BUnoOWYf98+tAHoY06xWz+xiytxbYx5IiXZj024xXAm1X4ffEHTodOJj0TxC7RPaZ+SC4GMMg7A5Ax9fQY9GBBGQeK811zUIfGPxO0LSNKcTwaHKby9uEOUVgRhc+uQB/wAC9jQA3V4J/iL8QLrw/LPJFoGhhGu44m2m4lPIUn06j/gJx1yOzj8GeGIrQWieH9O8kDG02yEn6kjJPv1rktDuY/DHxa17Tb9hCmveXc2cr8LIwzlM+uWb/vn3Fej0Acv4c8D23hbWry60q9ni0+6Qf8S4ndGkmeXBPPTjH6ngDnPB+iaTq/jTxo2p6XZ3pjv1CG5t0k253ZxuBx0rvk1jTZNWk0lL2Fr+KMSPbhxvVT3x/nqPUV47P4Ei8Z6342aH5dStL9WtWLEK2d2UI6YOBz2OPegDoJLPTND+MGjW3hdIoPtUEo1O2tj+7CAEqWUcKc/ToPXn0+uF+FzeHpNJl/szSItL1O3bydQt+TIjj3YltpIJHPqOoruqAOE1/TvDep6lqur6fqTRa5p1pMlylrclGbERADqOuOOR3GD0riWiI8M5HinxYdV/sEasR/aH+jYJ27f733u3p3ruvFNj4VsdRubhrOKLXLrTLtopI4yN6iM7y2OM4zyeeozXCAiTTJmU58rwIiP7EyZA/KgDav8AVtRutA8R6Xc3RltLfw9bTRIyjIZoxuJbGTkjPJ711t+dBufAdnpWv6la2UN9Yoime4WIkhVOV3EZIOD+VcLO6vaeKcHOfDFn/wCi67XWNL0+/wDhoZr2wtrmW20ZmgeaFXaJvJzlSRweB09BQBS0m88S+GvC2k2Wn2Efi4GNx9rtrtYkjQEbFDNnfxkZ46VzXivWfFEvi/wrf3ng77HPBcSpbQnUon+0swX5dwGExjv1zW1bac198HdOmg1a/wBPm0/TTcqbG48pnIRsBsc7SR+lc/eWk+n+APDPiq51O/v5Y9Str2d7ycy+WpGGCk8hchePegDsPh3puraRNqVvd+HX0i0uJTcoGv0uBvY8qoX7oAx+XWu4pAQwBBBB5BHeloA84+KumWER0LUIrG2S8l1u2SS5WJRI64bgtjJHA/IV6Bem4FjObNVa5ETeSGOAXx8ufbOK4n4s/wDHh4d/7Dtv/J672gArL1/w5pXifTzY6taLPFnKnoyH1UjkGtSigDzf/hTdoF+zJ4n1tbDp9mE4xj06Y/Sux8O+GNI8K2H2PSbUQoxzI5O55D6s3f8AkO1a9FAGP4k8LaT4rsBZ6rb7wh3RSodskR9Vbt/KuZX4da3En2eD4gaylqOAjfM4HoHzkflXfUUAYHhfwZpHhOOU2KSS3U/M93cNvll78n0z2FWNH8NWWianquoW0s7y6rMJphIwKqwz93AGBz3zWvRQBhP4R0//AISxfE1vNc2t6Y/LmWBlEdwv+2CDntyCOg9K3aKKAPPS15J488R69faLd3FvpdgtpaWwiyblWJLFQeGBII+h/Cq2keCtW1jw/qWqXc76Nq+rNHJbxQfKtrFH/qomX+76j6Z5BFel0UAeWeKb6XS/BrQavoDDxJrlm1sz2EQcOVwoDEHjgg4AI9K7DUrW9/4VxPZW9o8142lGFYAQCXMe3HPp/SujooA8m0H4deKIPCiCPWBaahqMS292k671htAhAjVcY3c89Op56k79h8Mhb+HrvR77X77UIp7T7NHHLhYYMEFWVOcEEA9a7qigDzTwLdeNv+Ekg0bV7V7ax0izME8rKSl0QcRsrHvjHI7A55PHpdFFAGR4h8N2fiWGyivZZ4xZXaXcfksAS65wDkHjn/69aVxE09tJEk0kDOpUSx43JnuMgjP1BqWigAooooAKKKKACiiigAooooAKKKKACiiigAooooAKKKKACiiigAooooA//9k="
    }
}
