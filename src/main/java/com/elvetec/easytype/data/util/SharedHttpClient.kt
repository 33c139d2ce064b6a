package com.elvetec.easytype.data.util

import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * The app's one HTTP stack: every request (REST, SSE, WebSocket, downloads) goes through these
 * clients, which share one connection pool.
 *
 * When the system property [STAND_IN_PROPERTY] holds a base address (set only by the run command and
 * the tests), every request to an outside host is sent to that address instead, with the original
 * host in [FORWARDED_HOST_HEADER], so the stand-ins in stubs/ answer it.
 */
object SharedHttpClient {
    const val STAND_IN_PROPERTY = "easytype.standin"
    const val FORWARDED_HOST_HEADER = "X-Forwarded-Host"

    private val standInInterceptor = Interceptor { chain ->
        val request = chain.request()
        val standIn = System.getProperty(STAND_IN_PROPERTY)
        val host = request.url.host
        if (standIn.isNullOrBlank() || host == "127.0.0.1" || host == "localhost") {
            chain.proceed(request)
        } else {
            val target = standIn.toHttpUrl()
            val url = request.url.newBuilder().scheme(target.scheme).host(target.host).port(target.port).build()
            chain.proceed(request.newBuilder().url(url).header(FORWARDED_HOST_HEADER, host).build())
        }
    }

    /** General client: no overall call timeout, so large model and update downloads can finish. */
    @get:JvmName("sharedInstance")
    val instance: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(standInInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    fun getInstance(): OkHttpClient = instance

    /** Speech requests: bounded below the 52 s slice deadline so a stuck call fails in time to retry. */
    val asr: OkHttpClient = instance.newBuilder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(50, TimeUnit.SECONDS)
        .build()

    /**
     * Executes [request] on [client] without blocking a thread; cancelling the coroutine cancels
     * the call. The caller closes the returned response.
     */
    suspend fun executeCancellable(client: OkHttpClient, request: Request): Response =
        suspendCancellableCoroutine { cont ->
            val call = client.newCall(request)
            cont.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    if (cont.isActive) cont.resume(response) else response.close()
                }

                override fun onFailure(call: Call, e: IOException) {
                    if (cont.isActive) cont.resumeWithException(e)
                }
            })
        }
}
