// Stand-in for the model file host (huggingface.co), where EdgeAsrManager and GemmaManager download on-device models:
// serves the files given to [serve] by their path, whole (200) or from the offset of a `Range: bytes=N-` header (206).
package standins

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class ModelFileStandIn {
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** When set, the next answer breaks off halfway through its body, as a dropped connection does. */
    @Volatile
    var dropNext = false

    /** When above 0, bodies are sent at this many bytes a second, as a slow connection does. */
    @Volatile
    var bytesPerSecond = 0L

    /** Serves [bytes] at [path] (without the query). */
    fun serve(path: String, bytes: ByteArray): ModelFileStandIn = apply { files[path] = bytes }

    fun register(server: StandInServer, host: String = "huggingface.co"): ModelFileStandIn = apply {
        server.route(host) { req ->
            val bytes = files[req.requestUrl!!.encodedPath] ?: return@route null
            val from = Regex("bytes=(\\d+)-").find(req.getHeader("Range").orEmpty())?.groupValues?.get(1)?.toInt()
            val answer = when {
                from == null -> MockResponse().setBody(Buffer().write(bytes))
                from >= bytes.size -> MockResponse().setResponseCode(416)
                else -> MockResponse().setResponseCode(206)
                    .setHeader("Content-Range", "bytes $from-${bytes.size - 1}/${bytes.size}")
                    .setBody(Buffer().write(bytes, from, bytes.size - from))
            }
            if (dropNext) {
                dropNext = false
                answer.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
            }
            if (bytesPerSecond > 0) answer.throttleBody(bytesPerSecond, 1, TimeUnit.SECONDS)
            answer.setHeader("Content-Type", "application/octet-stream")
        }
    }
}
