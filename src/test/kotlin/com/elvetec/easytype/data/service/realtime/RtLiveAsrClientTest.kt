/*
 * Streams speech and silence through RtLiveAsrClient to a RealtimeAsrStandIn on a local
 * StandInServer and checks what reaches the listener. Callbacks fill thread-safe lists and release
 * latches; audio is sent only after onReady, then stop is called, and the test waits for onClosed
 * or onError before asserting.
 */
package com.elvetec.easytype.data.service.realtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.RealtimeAsrStandIn
import standins.StandInServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RtLiveAsrClientTest {
    @Test
    fun partialAndFinalSentencesReachTheListener() {
        StandInServer().use { server ->
            RealtimeAsrStandIn("sk-test").register(server)
            server.start()
            val speech = javaClass.getResource("/speech/hello_16k_s16le.raw")!!.readBytes()
            // Each clip is followed by 32,000 zero bytes, one second of silence, so at least two
            // final sentences are expected.
            val pcm = speech + ByteArray(32_000) + speech + ByteArray(32_000)
            val partials = CopyOnWriteArrayList<String>()
            val finals = CopyOnWriteArrayList<Triple<String, Int, Int>>()
            val errors = CopyOnWriteArrayList<String>()
            val ready = CountDownLatch(1)
            val closed = CountDownLatch(1)
            val client = RtLiveAsrClient("sk-test")
            client.start(object : RtLiveAsrClient.Listener {
                override fun onReady() = ready.countDown()
                override fun onPartial(text: String) { partials += text }
                override fun onFinalSentence(text: String, beginMs: Int, endMs: Int) { finals += Triple(text, beginMs, endMs) }
                override fun onClosed() = closed.countDown()
                // onError also releases closed, so a failed session ends the wait at once.
                override fun onError(message: String) { errors += message; closed.countDown() }
            })
            assertTrue(ready.await(10, TimeUnit.SECONDS))
            // 3,200-byte chunks are 100 ms each; the last may be shorter, and its true length is
            // passed.
            for (i in pcm.indices step 3200) client.sendAudio(pcm.copyOfRange(i, minOf(i + 3200, pcm.size)), minOf(3200, pcm.size - i))
            client.stop()
            assertTrue(closed.await(60, TimeUnit.SECONDS))

            assertEquals(emptyList<String>(), errors)
            assertTrue(partials.isNotEmpty())
            assertTrue(finals.size >= 2)
            val audioMs = pcm.size / 32
            assertTrue(finals.all { (text, b, e) -> text.isNotBlank() && b in 0 until e && e <= audioMs })
            // Consecutive finals never overlap: each ends no later than the next one begins.
            assertTrue(finals.zipWithNext().all { (a, b) -> a.third <= b.second })
            val request = server.received.first()
            assertEquals("bearer sk-test", request.getHeader("Authorization"))
        }
    }
}
