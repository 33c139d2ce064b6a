/*
 * Checks whether the chosen speech-recognition provider can be reached, and publishes each result
 * as an AsrConnectivityState through a StateFlow. start launches one loop. Each pass calls
 * probeOnce, then waits for whichever comes first: a delay from ConnectivityProbePolicy or a
 * signal on the conflated wakeup channel. setHighFrequency, setProbesPaused and
 * requestImmediateCheck only change volatile flags and send that signal, so they end the current
 * wait without blocking. Pausing also cancels the HTTP call held in activeCall, and a ready
 * on-device model reports ONLINE without any network request.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.SharedHttpClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

class AsrConnectivityMonitor(
    private val settings: AppSettings,
    private val logger: Logger,
    private val scope: CoroutineScope,
    /** 用于"端侧 ASR + 模型已就绪"时直接报 ONLINE（无需联网）。 */
    private val edgeAsrManager: EdgeAsrManager? = null,
) {
    /**
     * Holds the last emitted result; pausing never resets it, so collectors keep seeing the
     * previous outcome.
     */
    private val _state = MutableStateFlow(AsrConnectivityState())
    val state: StateFlow<AsrConnectivityState> = _state

    /**
     * Set just before execute and cleared in finally, so setProbesPaused can cancel the request
     * from another thread.
     */
    @Volatile
    private var activeCall: Call? = null

    @Volatile
    private var highFrequency: Boolean = false

    @Volatile
    private var probesPaused: Boolean = false

    /**
     * Counts loop passes in a row that ended OFFLINE; only the loop coroutine reads or writes it.
     */
    private var consecutiveOffline: Int = 0
    private var started: Boolean = false

    // 独立短超时 client（connect 3s / read 3s / call 4s）
    private val client: OkHttpClient = SharedHttpClient.getInstance().newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    // 唤醒通道（CONFLATED，合并多次唤醒，trySend 永不阻塞）
    private val wakeup = Channel<Unit>(Channel.CONFLATED)

    fun start() {
        // A second call returns at once, so each instance runs only one probe loop.
        if (started) return
        started = true
        scope.launch {
            while (isActive) {
                if (!probesPaused) {
                    try {
                        probeOnce()
                    } catch (e: Throwable) {
                        // 任何 probe 异常都吞掉，不让协程崩进程
                        logger.warn("AsrConnectivity", "probe loop swallowed: ${e.message}")
                    }
                }

                // While paused, the loop waits on wakeup with no timeout; the next signal, such as
                // unpausing, goes back to the top and probes immediately.
                if (probesPaused) {
                    wakeup.receive()
                    continue
                }

                val currentStatus = _state.value.status
                // Three OFFLINE passes in a row give 1, 2, 3; any ONLINE, UNCONFIGURED or UNKNOWN
                // result resets the count to 0.
                consecutiveOffline = if (currentStatus == AsrConnectivity.OFFLINE) {
                    consecutiveOffline + 1
                } else {
                    0
                }
                val nextDelayMs = ConnectivityProbePolicy.nextDelayMs(
                    isOffline = consecutiveOffline > 0,
                    consecutiveOffline = consecutiveOffline,
                    foreground = highFrequency,
                )
                // Because the channel is conflated, several signals sent during one wait cause
                // only a single early pass.
                withTimeoutOrNull(nextDelayMs) { wakeup.receive() }
            }
        }
    }

    // 切换探测频率档位（trySend 合并，永不阻塞）
    fun setHighFrequency(value: Boolean) {
        // Setting the same value again does nothing, so it causes no extra probe.
        if (highFrequency == value) return
        highFrequency = value
        wakeup.trySend(Unit)
    }

    // 暂停探测：置 flag 并取消在飞 call；暂停期间不探测、不计间隔。
    // 恢复时 trySend(Unit) 触发立即单次复核。不动 _state（保留最后结果）。
    fun setProbesPaused(value: Boolean) {
        if (probesPaused == value) return
        probesPaused = value
        if (value) {
            // Cancelling makes execute throw inside probeOnce, and its catch sees the flag and
            // returns without emitting OFFLINE.
            activeCall?.cancel()
        }
        wakeup.trySend(Unit)
    }

    // 触发立即单次 probe（trySend 合并，永不阻塞）
    fun requestImmediateCheck() {
        wakeup.trySend(Unit)
    }

    private suspend fun probeOnce() = withContext(Dispatchers.IO) {
        if (probesPaused) return@withContext // 探测早退，不发 HTTP、不覆盖 _state.value

        val asrModelRef = settings.asrModelRef
        // Only an "edge" ref whose spec is found and reported ready skips the network. Otherwise
        // the check falls through to the cloud provider in asrProvider.
        if (asrModelRef != null && asrModelRef.providerId == "edge") {
            val spec = EdgeAsrModels.byId(asrModelRef.modelId)
            if (spec != null && edgeAsrManager?.isReady(spec) == true) {
                // 用户选端侧 ASR 且模型已就绪 → 本机离线识别，无需联网 → ONLINE（不打 HTTP 探针）
                emit(
                    AsrConnectivity.ONLINE,
                    label = "端侧 · ${spec.displayName}",
                    latencyMs = null,
                    message = "端侧模型已就绪（本机离线识别，无需联网）",
                )
                return@withContext
            }
        }

        val provider = settings.asrProvider
        val label = providerLabel(provider)
        val apiKey = apiKeyFor(provider)
        // With a blank key no request is sent; the state becomes UNCONFIGURED with a null latency.
        if (apiKey.isBlank()) {
            emit(AsrConnectivity.UNCONFIGURED, label, null, "还没填密钥——请到设置页填写")
            return@withContext
        }

        val url = modelsEndpoint(provider)
        val reqBuilder = Request.Builder()
            .url(url)
            .get()
        // Mistral gets the key in both x-api-key and a Bearer header; every other provider gets
        // only the Bearer header.
        if (provider == "mistral") {
            reqBuilder.header("x-api-key", apiKey)
            reqBuilder.header("Authorization", "Bearer $apiKey")
        } else {
            reqBuilder.header("Authorization", "Bearer $apiKey")
        }
        val request = reqBuilder.build()

        val start = System.currentTimeMillis()
        val call = client.newCall(request)
        activeCall = call
        // setProbesPaused 先置 flag 再 cancel，此处竞态检查防把刚取消的 call 当活跃留着
        if (probesPaused) {
            call.cancel()
            activeCall = null
            return@withContext
        }
        try {
            // use closes the response. Any 2xx gives ONLINE; 401 or 403 gives the key message;
            // other codes, such as 500, give "HTTP 500".
            call.execute().use { resp ->
                val latency = System.currentTimeMillis() - start
                if (resp.isSuccessful) {
                    emit(AsrConnectivity.ONLINE, label, latency, "畅通")
                } else if (resp.code == 401 || resp.code == 403) {
                    emit(AsrConnectivity.OFFLINE, label, latency, "认证失败——请到设置页检查 API 密钥")
                } else {
                    emit(AsrConnectivity.OFFLINE, label, latency, "服务异常（HTTP ${resp.code}）")
                }
            }
        } catch (e: Exception) {
            // 暂停导致的 cancel 异常无害，不发误报 OFFLINE
            if (probesPaused) return@withContext
            // Here latency is the time until failure, for example about 4000 ms when the 4-second
            // call timeout fires.
            val latency = System.currentTimeMillis() - start
            emit(AsrConnectivity.OFFLINE, label, latency, "连接超时/网络不可达——请检查网络")
        } finally {
            // Clears the field only if it still refers to this call.
            if (activeCall === call) activeCall = null
        }
    }

    /**
     * Replaces the whole state each time and stamps checkedAt with the current time.
     */
    private fun emit(
        status: AsrConnectivity,
        label: String,
        latencyMs: Long?,
        message: String,
    ) {
        _state.value = AsrConnectivityState(
            status = status,
            providerLabel = label,
            latencyMs = latencyMs,
            message = message,
            checkedAt = System.currentTimeMillis(),
        )
    }

    /**
     * Any provider string other than "dashscope" or "mistral" gets the OpenAI label, key and
     * endpoint, so unknown values are probed against OpenAI.
     */
    private fun providerLabel(provider: String): String = when (provider) {
        "dashscope" -> "DashScope"
        "mistral" -> "Mistral"
        else -> "OpenAI"
    }

    private fun apiKeyFor(provider: String): String = when (provider) {
        "dashscope" -> settings.dashscopeApiKey
        "mistral" -> settings.mistralApiKey
        else -> settings.openaiApiKey
    }

    private fun modelsEndpoint(provider: String): String = when (provider) {
        "dashscope" ->
            "https://dashscope.aliyuncs.com/compatible-mode/v1/models"
        "mistral" ->
            "https://api.mistral.ai/v1/models"
        else -> "https://api.openai.com/v1/models"
    }
}
