/*
 * Tracks whether the configured OCR endpoint is reachable and publishes the result as a StateFlow
 * of status, label, latency, message and timestamp. start() runs a loop that probes, then waits on
 * the conflated wakeup channel until a delay from ConnectivityProbePolicy runs out;
 * setHighFrequency, setProbesPaused and requestImmediateCheck post to that channel to cut the wait
 * short. A probe may publish a disabled or unconfigured state. If the ASR or LLM endpoint and key
 * match the OCR one, it copies that monitor's state. Otherwise it sends a GET to /models. Two
 * collectors keep forwarding ASR or LLM changes while mirrorSource selects that source, always
 * with the OCR-side label.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.util.Logger
import com.elvetec.easytype.data.util.SharedHttpClient
import java.util.concurrent.TimeUnit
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
 * OCR 联通性探测器：OCR 端点与 ASR/LLM 探测器使用同一套 baseUrl + apiKey 时，
 * 只读镜像对应探测器的结果；其它情况本地请求 `/models` 单次探测。
 * 探测节奏由 [ConnectivityProbePolicy] 决定，可被唤醒、暂停或切换高频。
 */
class OcrConnectivityMonitor(
    private val settings: AppSettings,
    private val logger: Logger,
    private val scope: CoroutineScope,
    private val asrMonitor: AsrConnectivityMonitor,
    private val llmMonitor: LlmConnectivityMonitor,
) {
    private val _state = MutableStateFlow(OcrConnectivityState())
    val state: StateFlow<OcrConnectivityState> = _state

    /**
     * The call timeout caps connect plus read at 4 seconds in total, so one probe holds the loop
     * for about 4 seconds at most.
     */
    private val client = SharedHttpClient.instance.newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(4, TimeUnit.SECONDS)
        .build()

    /**
     * Kept so that setProbesPaused, on another thread, can cancel a blocking request that is in
     * flight.
     */
    @Volatile private var activeCall: Call? = null
    /**
     * Touched only by the loop coroutine. Mirrored OFFLINE states count too, since the loop reads
     * _state whatever its source.
     */
    private var consecutiveOffline = 0
    @Volatile private var highFrequency = false
    @Volatile private var probesPaused = false
    /**
     * A second start() call returns without launching more coroutines.
     */
    private var started = false

    enum class MirrorSource { NONE, ASR, LLM }
    /** 当前镜像来源（NONE=本地自测，ASR/LLM=只读展示对应探测器结果）。 */
    @Volatile internal var mirrorSource: MirrorSource = MirrorSource.NONE
    /** 镜像时展示的供应商 label（取 OCR 侧的，不是被镜像方的）。 */
    @Volatile private var mirrorLabel: String = ""

    /**
     * Conflated, so trySend never fails for lack of capacity, and several signals sent before one
     * receive collapse into a single wakeup.
     */
    internal val wakeup = Channel<Unit>(Channel.CONFLATED)

    fun start() {
        if (started) return
        started = true
        scope.launch {
            while (isActive) {
                if (!probesPaused) {
                    runCatching { probeOnce() }
                        .onFailure { logger.warn("OcrConnectivity", "probe loop swallowed: ${it.message}") }
                }
                // While paused, the loop waits for any wakeup and then checks the flag again, so a
                // wakeup from setHighFrequency alone just waits once more.
                if (probesPaused) { wakeup.receive(); continue }
                // Three OFFLINE results in a row give 1, 2, 3. Any other status resets the count
                // to 0.
                consecutiveOffline = if (_state.value.status == OcrConnectivity.OFFLINE) consecutiveOffline + 1 else 0
                val delayMs = ConnectivityProbePolicy.nextDelayMs(
                    isOffline = consecutiveOffline > 0,
                    consecutiveOffline = consecutiveOffline,
                    foreground = highFrequency,
                )
                // A timeout returns null instead of throwing, so a timeout and a wakeup both lead
                // straight into the next probe.
                withTimeoutOrNull(delayMs) { wakeup.receive() }
            }
        }
        // 被镜像方（ASR/LLM）按变化转发——只认自己是 OCR 镜像源时
        scope.launch {
            // A StateFlow collector never completes, so each of these runs until the scope is
            // cancelled. It ignores values unless its source is selected.
            asrMonitor.state.collect {
                if (mirrorSource == MirrorSource.ASR) emitMirrored(toOcr(it.status.name), it.latencyMs, it.message)
            }
        }
        scope.launch {
            llmMonitor.state.collect {
                if (mirrorSource == MirrorSource.LLM) emitMirrored(toOcr(it.status.name), it.latencyMs, it.message)
            }
        }
    }

    /**
     * The loop is woken only on a real change, so a new cadence applies at once instead of after
     * the current delay.
     */
    fun setHighFrequency(value: Boolean) { if (highFrequency != value) { highFrequency = value; wakeup.trySend(Unit) } }

    fun setProbesPaused(value: Boolean) {
        if (probesPaused == value) return
        probesPaused = value
        // A cancelled call makes execute throw; the catch block then sees probesPaused and
        // publishes nothing.
        if (value) activeCall?.cancel()
        wakeup.trySend(Unit)
    }

    fun requestImmediateCheck() { wakeup.trySend(Unit) }

    private suspend fun probeOnce() {
        // execute blocks the thread, so the request runs on the IO dispatcher.
        withContext(Dispatchers.IO) { probeRequest() }
    }

    private fun probeRequest() {
        // Catches a pause set between the loop's check and this point.
        if (probesPaused) return
        if (!settings.ocrEnabled) {
            // Resetting the source stops the collectors from overwriting the disabled state.
            mirrorSource = MirrorSource.NONE
            emit(OcrConnectivity.DISABLED, "", null, "未启用")
            return
        }
        val model = settings.resolveModel(ModelCapability.OCR)
        // Falls back from the provider name to the provider id and then to "OCR".
        val label = settings.providers.firstOrNull { it.id == model?.providerId }?.name ?: model?.providerId ?: "OCR"
        if (model == null) {
            mirrorSource = MirrorSource.NONE
            emit(OcrConnectivity.UNCONFIGURED, label, null, "未配置——请到设置页选择 OCR 模型")
            return
        }
        if (model.apiKey.isBlank()) {
            mirrorSource = MirrorSource.NONE
            emit(OcrConnectivity.UNCONFIGURED, label, null, "还没填密钥——请到设置页填写")
            return
        }
        // Trailing slashes are trimmed so that ".../v1/" compares equal to ".../v1" and the
        // request URL has no double slash.
        val base = model.baseUrl.trimEnd('/')

        // 镜像判定：同 baseUrl 且 key 相等 → 复用对应探测器的结果
        val asrIdentity = asrProbeIdentity()
        // ASR is checked first, so ASR wins when both identities match.
        if (asrIdentity != null && asrIdentity.first == base && asrIdentity.second == model.apiKey) {
            mirrorSource = MirrorSource.ASR
            mirrorLabel = label
            val s = asrMonitor.state.value
            // Publishes the current snapshot now, because the collector only forwards later
            // changes.
            emitMirrored(toOcr(s.status.name), s.latencyMs, s.message)
            return
        }
        val llmIdentity = llmProbeIdentity()
        if (llmIdentity != null && llmIdentity.first == base && llmIdentity.second == model.apiKey) {
            mirrorSource = MirrorSource.LLM
            mirrorLabel = label
            val s = llmMonitor.state.value
            emitMirrored(toOcr(s.status.name), s.latencyMs, s.message)
            return
        }

        mirrorSource = MirrorSource.NONE
        val request = Request.Builder()
            .url("$base/models")
            .get()
            .header("Authorization", "Bearer ${model.apiKey}")
            .build()
        val startMs = System.currentTimeMillis()
        val call = client.newCall(request)
        // activeCall is set before the pause re-check, so either this check or setProbesPaused
        // cancels the call, whichever runs second.
        activeCall = call
        if (probesPaused) { call.cancel(); activeCall = null; return }
        try {
            call.execute().use { response ->
                val latency = System.currentTimeMillis() - startMs
                when {
                    response.isSuccessful -> emit(OcrConnectivity.ONLINE, label, latency, "畅通")
                    // 401 and 403 get a message pointing to the key. Other non-2xx codes, such as
                    // 404 or 5xx, get the generic message with the code.
                    response.code == 401 || response.code == 403 ->
                        emit(OcrConnectivity.OFFLINE, label, latency, "认证失败——请检查 API 密钥")
                    else -> emit(OcrConnectivity.OFFLINE, label, latency, "服务异常（HTTP ${response.code}）")
                }
            }
        } catch (e: Exception) {
            // Latency here is the time until the failure.
            if (!probesPaused) emit(OcrConnectivity.OFFLINE, label, System.currentTimeMillis() - startMs, "连接超时/网络不可达")
        } finally {
            // Clears the field only while it still holds this call.
            if (activeCall == call) activeCall = null
        }
    }

    /** ASR 探测器所用的 (baseUrl, apiKey)。 */
    private fun asrProbeIdentity(): Pair<String, String?>? = when (settings.asrProvider) {
        "dashscope" -> "https://dashscope.aliyuncs.com/compatible-mode/v1" to settings.dashscopeApiKey
        "mistral" -> "https://api.mistral.ai/v1" to settings.mistralApiKey
        else -> "https://api.openai.com/v1" to settings.openaiApiKey
    }

    /** LLM 探测器所用的 (baseUrl, apiKey)；未知供应商为 null。 */
    private fun llmProbeIdentity(): Pair<String, String?>? = when (settings.polishModelRef?.providerId ?: settings.polishProvider) {
        "dashscope" -> "https://dashscope.aliyuncs.com/compatible-mode/v1" to settings.dashscopeApiKey
        "deepseek" -> "https://api.deepseek.com/v1" to settings.deepseekApiKey
        "zhipu" -> "https://open.bigmodel.cn/api/paas/v4" to settings.zhipuApiKey
        "openai" -> "https://api.openai.com/v1" to (settings.openaiApiKey.ifBlank { settings.polishOpenaiApiKey })
        "mistral" -> "https://api.mistral.ai/v1" to settings.mistralApiKey
        else -> null
    }

    /** 按 name 把 ASR/LLM 状态映射成同名的 OcrConnectivity，无同名态时为 UNKNOWN。 */
    internal fun toOcr(name: String): OcrConnectivity =
        runCatching { OcrConnectivity.valueOf(name) }.getOrDefault(OcrConnectivity.UNKNOWN)

    /** 镜像转发：供应商 label 锁定为 OCR 侧自己的，状态/延迟随被镜像方走。 */
    internal fun emitMirrored(status: OcrConnectivity, latencyMs: Long?, message: String?) {
        // Uses the label stored in probeRequest, not the mirrored monitor's label.
        emit(status, mirrorLabel, latencyMs, message)
    }

    private fun emit(status: OcrConnectivity, label: String, latencyMs: Long?, message: String?) {
        // Every write stamps the current wall-clock time and turns a null message into an empty
        // string.
        _state.value = OcrConnectivityState(status, label, latencyMs, message.orEmpty(), System.currentTimeMillis())
    }
}
