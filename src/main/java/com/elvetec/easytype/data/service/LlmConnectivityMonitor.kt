/*
 * Runs one background loop that checks whether the polish provider's cloud API answers an
 * authenticated GET, and publishes each verdict to a StateFlow. Each pass calls probeOnce. It then
 * either parks on the conflated wakeup channel while paused, or waits the delay chosen by
 * ConnectivityProbePolicy, which any wakeup cuts short. setHighFrequency, setProbesPaused and
 * requestImmediateCheck only flip volatile flags and post to that channel, so they return at once.
 * Pausing also cancels the in-flight OkHttp call through activeCall. No probe runs until start has
 * been called.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.SharedHttpClient
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Periodically probes the configured LLM polish provider's API and publishes the result as
 * [state]. Probes can be paused and are spaced by [ConnectivityProbePolicy].
 */
class LlmConnectivityMonitor(
    private val settings: AppSettings,
    private val logger: Logger,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the latest verdict and is replaced wholesale by emit, so collectors always see a
     * complete state.
     */
    private val _state = MutableStateFlow(LlmConnectivityState())
    val state: StateFlow<LlmConnectivityState> = _state

    /** ~3 s timeouts — never block indefinitely. */
    private val client: OkHttpClient = SharedHttpClient.instance.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    /**
     * Set only while a request is being built or executed, so setProbesPaused can cancel it from
     * another thread.
     */
    @Volatile
    private var activeCall: Call? = null

    @Volatile
    private var probesPaused = false

    @Volatile
    private var highFrequency = false

    /**
     * Read and written only by the loop coroutine, so it needs no volatile. For example, three
     * OFFLINE passes in a row give 3, and any other status resets it to 0.
     */
    private var consecutiveOffline = 0

    /** Wake immediate / rescheduled probes. */
    private val wakeup = Channel<Unit>(Channel.CONFLATED)

    /**
     * Not synchronized, so call start from one thread; later calls return without launching a
     * second loop.
     */
    private var started = false

    fun start() {
        if (started) return
        started = true
        scope.launch {
            while (isActive) {
                // The flag is checked again inside probeOnce because it can flip while the
                // coroutine moves to the IO dispatcher.
                if (!probesPaused) {
                    try {
                        probeOnce()
                    } catch (e: Throwable) {
                        logger.warn("LlmConnectivity", "probe loop swallowed: ${e.message}")
                    }
                }
                // While paused the loop waits without a timeout until something is sent. It then
                // goes back to the top and probes only if the pause has been lifted.
                if (probesPaused) {
                    wakeup.receive()
                    continue
                }
                // This is the status probeOnce just published. UNCONFIGURED and ONLINE both count
                // as not offline and reset the counter.
                val currentStatus = _state.value.status
                if (currentStatus == LlmConnectivity.OFFLINE) {
                    consecutiveOffline++
                } else {
                    consecutiveOffline = 0
                }
                val delayMs = ConnectivityProbePolicy.nextDelayMs(
                    isOffline = currentStatus == LlmConnectivity.OFFLINE,
                    consecutiveOffline = consecutiveOffline,
                    foreground = highFrequency,
                )
                // A timeout yields null and a wakeup ends the wait early; either way the next pass
                // probes. Because the channel is conflated, several sends during one wait cause
                // only one extra probe.
                withTimeoutOrNull(delayMs) { wakeup.receive() }
            }
        }
    }

    /**
     * Returning early on an unchanged value avoids a needless extra probe.
     */
    fun setHighFrequency(value: Boolean) {
        if (highFrequency == value) return
        highFrequency = value
        wakeup.trySend(Unit)
    }

    fun setProbesPaused(value: Boolean) {
        if (probesPaused == value) return
        probesPaused = value
        if (value) {
            // Cancelling makes execute throw. The catch in probeOnce then skips the OFFLINE emit
            // while paused, so the last verdict stays.
            activeCall?.cancel()
        }
        wakeup.trySend(Unit)
    }

    fun requestImmediateCheck() {
        wakeup.trySend(Unit)
    }

    /**
     * Runs on IO because execute blocks, for at most the four-second call timeout.
     */
    private suspend fun probeOnce() = withContext(Dispatchers.IO) {
        if (probesPaused) return@withContext

        val ref = settings.polishModelRef
        // A provider from the model reference takes precedence over the plain polishProvider
        // setting.
        val providerId = ref?.providerId ?: settings.polishProvider
        val label = providerLabel(providerId)
        val apiKey = apiKeyFor(providerId)

        val endpoint = modelsEndpoint(providerId)
        // The endpoint is checked before the key, so an unknown provider reports as unprobeable
        // rather than as missing its key.
        if (endpoint == null) {
            emit(LlmConnectivity.UNCONFIGURED, label, null, "自定义端点无法探测")
            return@withContext
        }
        if (apiKey.isBlank()) {
            emit(LlmConnectivity.UNCONFIGURED, label, null, "还没填密钥——请到设置页填写")
            return@withContext
        }

        val request = Request.Builder()
            .url(endpoint)
            .get()
            .header("Authorization", "Bearer $apiKey")
            .build()
        val start = System.currentTimeMillis()
        val call = client.newCall(request)
        // The call is stored before the pause flag is read again. A pause that lands between the
        // first check and this point found nothing to cancel, so this second read catches it.
        activeCall = call
        if (probesPaused) {
            call.cancel()
            activeCall = null
            return@withContext
        }
        try {
            call.execute().use { response ->
                val latency = System.currentTimeMillis() - start
                when {
                    response.isSuccessful ->
                        emit(LlmConnectivity.ONLINE, label, latency, "畅通")
                    response.code == 401 || response.code == 403 ->
                        emit(LlmConnectivity.OFFLINE, label, latency, "认证失败——请检查 API 密钥")
                    else ->
                        emit(LlmConnectivity.OFFLINE, label, latency, "服务异常（HTTP ${response.code}）")
                }
            }
        } catch (e: Exception) {
            if (!probesPaused) {
                val latency = System.currentTimeMillis() - start
                emit(LlmConnectivity.OFFLINE, label, latency, "连接超时/网络不可达")
            }
        } finally {
            // The identity check keeps this probe from clearing a call stored by a later probe.
            if (activeCall === call) activeCall = null
        }
    }

    /**
     * Each emit stamps checkedAt with the wall-clock time of publishing, not the time the request
     * started.
     */
    private fun emit(status: LlmConnectivity, provider: String, latencyMs: Long?, message: String) {
        _state.value = LlmConnectivityState(
            status = status,
            providerLabel = provider,
            latencyMs = latencyMs,
            message = message,
            checkedAt = System.currentTimeMillis(),
        )
    }

    private fun providerLabel(id: String): String = when (id) {
        "dashscope" -> "DashScope"
        "openai" -> "OpenAI"
        "zhipu" -> "Zhipu"
        "deepseek" -> "DeepSeek"
        "mistral" -> "Mistral"
        else -> "LLM"
    }

    /** Returns the API key the user entered for `providerId`, or blank if missing. */
    private fun apiKeyFor(providerId: String): String = when (providerId) {
        "dashscope" -> settings.dashscopeApiKey
        "openai" -> settings.openaiApiKey.ifBlank { settings.polishOpenaiApiKey }
        "zhipu" -> settings.zhipuApiKey
        "deepseek" -> settings.deepseekApiKey
        "mistral" -> settings.mistralApiKey
        else -> ""
    }

    /**
     * A cheap, authenticated GET that only succeeds when the API is reachable AND the key is
     * accepted. `null` means we can't probe this provider (e.g. a custom endpoint).
     */
    private fun modelsEndpoint(providerId: String): String? = when (providerId) {
        "dashscope" -> "https://dashscope.aliyuncs.com/compatible-mode/v1/models"
        "openai" -> "https://api.openai.com/v1/models"
        "zhipu" -> "https://open.bigmodel.cn/api/paas/v4/models"
        "deepseek" -> "https://api.deepseek.com/v1/models"
        "mistral" -> "https://api.mistral.ai/v1/models"
        else -> null
    }
}
