// Stand-in for the DashScope realtime speech WebSocket (wss://dashscope.aliyuncs.com/api-ws/v1/inference/, used by
// RtLiveAsrClient): run-task → task-started, binary PCM (16 kHz s16le mono) piped into Debian's pocketsphinx
// (pocketsphinx_continuous) as it arrives, each utterance it recognises sent as result-generated (growing partials,
// then the sentence with sentence_end and begin/end times), finish-task → task-finished once pocketsphinx is done.
// A key other than [apiKey] is refused at the handshake (401), as the service does.
package standins

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import org.json.JSONObject
import java.io.OutputStream

class RealtimeAsrStandIn(private val apiKey: String) {
    /** Tasks whose WebSocket is still open. */
    val openTasks = java.util.concurrent.atomic.AtomicInteger()

    fun register(server: StandInServer, host: String = "dashscope.aliyuncs.com"): RealtimeAsrStandIn = apply {
        server.route(host) { req ->
            if (req.path?.startsWith("/api-ws/v1/inference") != true) null
            else if (!req.getHeader("Authorization").equals("bearer $apiKey", ignoreCase = true)) unauthorized()
            else MockResponse().withWebSocketUpgrade(Task().also { openTasks.incrementAndGet() })
        }
    }

    /** One WebSocket: one recognition task fed to one pocketsphinx process. */
    private inner class Task : WebSocketListener() {
        private var taskId = ""
        private var process: Process? = null
        private var audio: OutputStream? = null

        override fun onMessage(webSocket: WebSocket, text: String) {
            val header = JSONObject(text).getJSONObject("header")
            when (header.optString("action")) {
                "run-task" -> {
                    taskId = header.optString("task_id")
                    val p = runCatching {
                        ProcessBuilder("stdbuf", "-oL", "pocketsphinx_continuous", "-infile", "/dev/stdin", "-time", "yes", "-logfn", "/dev/null")
                            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                    }.getOrElse {
                        webSocket.send(event("task-failed").apply { getJSONObject("header").put("error_message", "asr: ${it.message}") }.toString())
                        return
                    }
                    process = p
                    audio = p.outputStream
                    Thread { readResults(p, webSocket) }.start()
                    webSocket.send(event("task-started").toString())
                }
                "finish-task" -> runCatching { audio?.close() }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            runCatching { audio?.write(bytes.toByteArray()); audio?.flush() }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()

        private fun end() {
            process?.destroy()
            openTasks.decrementAndGet()
        }

        /** pocketsphinx prints, per utterance, the hypothesis, then "<s> t0 t1 p", one "word t0 t1 p" a word, "</s> ...". */
        private fun readResults(p: Process, ws: WebSocket) {
            val words = mutableListOf<Triple<String, Int, Int>>()
            p.inputStream.bufferedReader().forEachLine { line ->
                val f = line.trim().split(" ")
                val t0 = f.getOrNull(1)?.toDoubleOrNull()
                val t1 = f.getOrNull(2)?.toDoubleOrNull()
                if (f.size != 4 || t0 == null || t1 == null) return@forEachLine
                val word = f[0].substringBefore('(')
                when {
                    word == "<s>" -> words.clear()
                    word == "</s>" -> {
                        if (words.isNotEmpty()) {
                            ws.send(sentence(words.joinToString(" ") { it.first }, words.first().second, words.last().third, true))
                        }
                        words.clear()
                    }
                    word.startsWith("<") || word.startsWith("[") -> {}
                    else -> {
                        words += Triple(word, (t0 * 1000).toInt(), (t1 * 1000).toInt())
                        ws.send(sentence(words.joinToString(" ") { it.first }, words.first().second, words.last().third, false))
                    }
                }
            }
            p.waitFor()
            ws.send(event("task-finished").toString())
        }

        private fun event(name: String) = JSONObject()
            .put("header", JSONObject().put("event", name).put("task_id", taskId))
            .put("payload", JSONObject())

        private fun sentence(text: String, beginMs: Int, endMs: Int, end: Boolean) = event("result-generated").apply {
            getJSONObject("payload").put(
                "output",
                JSONObject().put(
                    "sentence",
                    JSONObject().put("text", text).put("begin_time", beginMs).put("end_time", endMs).put("sentence_end", end),
                ),
            )
        }.toString()
    }
}
