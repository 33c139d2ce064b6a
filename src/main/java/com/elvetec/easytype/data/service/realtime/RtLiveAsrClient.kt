/*
 * Streams raw PCM audio to a speech-recognition WebSocket service and reports recognized text
 * through a Listener. start opens the socket and sends run-task on open. Incoming JSON events set
 * the ready flag and route partial or final sentences. sendAudio forwards bytes only while ready
 * is true. stop requests a graceful finish, cancel drops the session silently, and every other
 * ending goes through completeTerminal, where lifecycleLock and terminalDelivered give each start
 * at most one onClosed or onError.
 */
package com.elvetec.easytype.data.service.realtime

import com.elvetec.easytype.data.util.SharedHttpClient
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * 阿里通义 DashScope 实时语音识别 WebSocket 客户端。
 *
 * 协议：wss://dashscope.aliyuncs.com/api-ws/v1/inference/
 *   Header: Authorization: bearer <apiKey>, X-DashScope-DataInspection: enable
 *   1) 客户端发 run-task  -> 服务端回 task-started
 *   2) 客户端发 PCM 二进制 x N
 *   3) 客户端发 finish-task -> 服务端推 result-generated... -> task-finished
 *
 * - task-started 后才允许发送音频
 * - result-generated 中 sentence_end=true 视为“一句话最终识别”，否则作为部分识别回调
 * - task-finished 表示服务端全部完成，关闭连接并回调 onClosed
 */
class RtLiveAsrClient(
    private val apiKey: String,
    private val model: String = "paraformer-realtime-v2",
    private val sampleRate: Int = 16000
) {
    /**
     * All callbacks default to no-ops. Event callbacks run on the WebSocket's reader thread, but a
     * terminal callback triggered by start or stop runs on the caller's thread.
     */
    interface Listener {
        /** 部分识别结果。 */
        fun onPartial(text: String) {}
        /** 一句识别完成（sentence_end=true）。 */
        fun onFinalSentence(text: String, beginMs: Int, endMs: Int) {}
        /** 会话正常结束（无错误）。 */
        fun onClosed() {}
        /**
         * Fires on task-started; sendAudio forwards nothing before this point.
         */
        fun onReady() {}
        fun onError(message: String) {}
    }

    /**
     * Created once per instance, so a restarted session reuses the same id in run-task and
     * finish-task; removing the dashes turns the 36-character UUID into 32 hex characters.
     */
    private val taskId = UUID.randomUUID().toString().replace("-", "")
    /**
     * Copies the shared client's settings and adds a 15-second ping, so a connection that stops
     * answering pings fails through onFailure.
     */
    private val client = SharedHttpClient.instance.newBuilder()
        .pingInterval(15, TimeUnit.SECONDS)
        .build()

    @Volatile private var ws: WebSocket? = null
    @Volatile private var ready = false
    @Volatile var isRunning: Boolean = false
        private set
    private var listener: Listener? = null
    private val lifecycleLock = Any()
    /**
     * Set by the first terminal path; start also checks it to learn that the session ended before
     * newWebSocket returned.
     */
    private var terminalDelivered = false

    fun start(listener: Listener) {
        // Reports the error synchronously without resetting any state, so isRunning keeps its
        // previous value.
        if (apiKey.isBlank()) {
            listener.onError("DashScope API Key 未配置")
            return
        }
        // Resets the session state before the socket exists, so the new socket's callbacks never
        // see stale flags from an earlier run.
        synchronized(lifecycleLock) {
            this.listener = listener
            terminalDelivered = false
            ready = false
            isRunning = true
        }

        val req = Request.Builder()
            .url("wss://dashscope.aliyuncs.com/api-ws/v1/inference/")
            .header("Authorization", "bearer $apiKey")
            .header("X-DashScope-DataInspection", "enable")
            .build()

        val socketListener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // 立即发送 run-task
                if (!webSocket.send(runTaskJson())) {
                    completeTerminal("WebSocket 任务启动失败", closeSocket = false, cancelSocket = true)
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Uses the listener captured by start rather than the field, so events that arrive
                // after completeTerminal clears the field still reach it.
                handleEvent(text, listener)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The socket is already dead here, so completeTerminal only notifies the listener
                // and neither closes nor cancels it.
                completeTerminal(t.message ?: "WebSocket 连接失败", closeSocket = false, cancelSocket = false)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                completeTerminal(error = null, closeSocket = false, cancelSocket = false)
            }
        }
        val opened = client.newWebSocket(req, socketListener)
        synchronized(lifecycleLock) {
            // newWebSocket connects asynchronously, so a failure may already have been delivered;
            // in that case the new socket is cancelled instead of being stored.
            if (terminalDelivered) opened.cancel() else ws = opened
        }
    }

    private fun handleEvent(text: String, l: Listener) {
        // Text that does not parse, lacks a header or names an unknown event is ignored.
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return
        val header = root.optJSONObject("header") ?: return
        when (header.optString("event")) {
            "task-started" -> {
                ready = true
                l.onReady()
            }
            "result-generated" -> {
                val payload = root.optJSONObject("payload") ?: return
                val output = payload.optJSONObject("output") ?: return
                val sentence = output.optJSONObject("sentence") ?: return
                val text = sentence.optString("text", "")
                // Empty text is skipped. For example, sentence_end=true with begin_time 0 and
                // end_time 800 gives onFinalSentence(text, 0, 800); a missing time becomes -1.
                if (text.isNotEmpty()) {
                    val end = sentence.optBoolean("sentence_end", false)
                    if (end) {
                        l.onFinalSentence(
                            text,
                            sentence.optInt("begin_time", -1),
                            sentence.optInt("end_time", -1)
                        )
                    } else {
                        l.onPartial(text)
                    }
                }
            }
            "task-finished" -> {
                completeTerminal(error = null, closeSocket = true, cancelSocket = false)
            }
            "task-failed" -> {
                // A blank error_message falls back to "task-failed".
                val msg = header.optString("error_message").ifBlank { "task-failed" }
                completeTerminal(msg, closeSocket = true, cancelSocket = false)
            }
        }
    }

    fun sendAudio(pcm: ByteArray, len: Int) {
        // Audio sent before task-started or after stop is dropped. Send failures are swallowed,
        // and so is a len outside the array's bounds.
        if (!ready) return
        runCatching { ws?.send(pcm.toByteString(0, len)) }
    }

    fun stop() {
        val socket = ws
        // If the task never started, there is no socket, or sending finish-task fails or throws,
        // the session ends at once and reports onClosed.
        if (!ready || socket == null || !runCatching { socket.send(finishTaskJson()) }.getOrDefault(false)) {
            completeTerminal(error = null, closeSocket = false, cancelSocket = true)
            return
        }
        // Blocks further audio while the client waits for task-finished, which then closes the
        // socket.
        ready = false
    }

    fun cancel() {
        // Marks the session terminal and clears the listener under the lock, so the onFailure or
        // onClosed caused by cancelling notifies nobody.
        val socket = synchronized(lifecycleLock) {
            terminalDelivered = true
            isRunning = false
            ready = false
            ws.also {
                ws = null
                listener = null
            }
        }
        runCatching { socket?.cancel() }
    }

    /**
     * Takes a snapshot of the state under the lock, then acts on the socket and calls the listener
     * outside it. cancelSocket takes precedence over closeSocket.
     */
    private fun completeTerminal(error: String?, closeSocket: Boolean, cancelSocket: Boolean) {
        val socket: WebSocket?
        val listenerToNotify: Listener?
        synchronized(lifecycleLock) {
            if (terminalDelivered) return
            terminalDelivered = true
            isRunning = false
            ready = false
            socket = ws
            ws = null
            listenerToNotify = listener
            listener = null
        }
        if (cancelSocket) {
            runCatching { socket?.cancel() }
        } else if (closeSocket) {
            runCatching { socket?.close(1000, "task complete") }
        }
        if (error == null) listenerToNotify?.onClosed() else listenerToNotify?.onError(error)
    }

    /**
     * sample_rate comes from the constructor and must match the PCM passed to sendAudio.
     */
    private fun runTaskJson(): String {
        val root = JSONObject()
        val header = JSONObject().apply {
            put("action", "run-task")
            put("task_id", taskId)
            put("streaming", "duplex")
        }
        root.put("header", header)
        val payload = JSONObject().apply {
            put("task_group", "audio")
            put("task", "asr")
            put("function", "recognition")
            put("model", model)
            val params = JSONObject().apply {
                put("format", "pcm")
                put("sample_rate", sampleRate)
                put("punctuation_prediction_enabled", true)
                put("inverse_text_normalization_enabled", true)
                put("heartbeat", true)
            }
            put("parameters", params)
            put("input", JSONObject())
        }
        root.put("payload", payload)
        return root.toString()
    }

    /**
     * Carries the same taskId as run-task so the server finishes that task.
     */
    private fun finishTaskJson(): String {
        val root = JSONObject()
        root.put("header", JSONObject().apply {
            put("action", "finish-task")
            put("task_id", taskId)
            put("streaming", "duplex")
        })
        root.put("payload", JSONObject().apply { put("input", JSONObject()) })
        return root.toString()
    }

    /** 协议调试入口，仅生成 JSON，不建立 WebSocket。 */
    fun debugRunTaskJson(): String = runTaskJson()

    /**
     * Returns the finish-task JSON without opening a socket.
     */
    fun debugFinishTaskJson(): String = finishTaskJson()
}
