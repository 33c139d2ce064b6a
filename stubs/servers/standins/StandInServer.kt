// Stand-in for the outside servers the app talks to (see README "Stand-ins"): one local HTTP/WebSocket
// server on 127.0.0.1. The app's SharedHttpClient sends every outside host here when the system property
// easytype.standin is set, with the original host in X-Forwarded-Host; each stand-in registers the hosts
// it answers for.
package standins

import com.elvetec.easytype.data.util.SharedHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.Closeable

/** A handler answers one request; returning null passes it on to the next route. */
typealias StandInHandler = (RecordedRequest) -> MockResponse?

class StandInServer : Closeable {
    private val server = MockWebServer()
    private val routes = mutableListOf<Pair<String, StandInHandler>>()

    /** Requests received, in order, for checks in tests. */
    val received: MutableList<RecordedRequest> = java.util.Collections.synchronizedList(mutableListOf())

    /** Answers requests sent to [host] (as the app names it) with [handler]. */
    fun route(host: String, handler: StandInHandler): StandInServer = apply { routes += host to handler }

    /** Starts the server and points the app's HTTP client at it; returns the base address. */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                received += request
                val host = request.getHeader(SharedHttpClient.FORWARDED_HOST_HEADER) ?: "127.0.0.1"
                for ((h, handler) in routes) {
                    if (h == host) handler(request)?.let { return it }
                }
                return MockResponse().setResponseCode(404).setBody("no stand-in for $host ${request.path}")
            }
        }
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0)
        val base = "http://127.0.0.1:${server.port}"
        System.setProperty(SharedHttpClient.STAND_IN_PROPERTY, base)
        return base
    }

    override fun close() {
        System.clearProperty(SharedHttpClient.STAND_IN_PROPERTY)
        server.shutdown()
    }
}

fun json(body: String, code: Int = 200): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
