/*
 * Walks app.llmConnectivity through three outcomes with openai as the polish provider: online with
 * the right key, offline with an auth message for a wrong key, and offline with a network message
 * when nothing answers. Each step changes the key or address, asks for an immediate check and
 * waits for the expected message. SharedHttpClient.STAND_IN_PROPERTY points requests at port 9 for
 * the last step. It is cleared in finally so later tests see no leftover address.
 */
package com.elvetec.easytype.data.service

import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.util.SharedHttpClient
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.PolishStandIn
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
class ConnectivityMonitorTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    @After
    fun tearDown() = app.appScope.cancel() // the app's connectivity probes stop with it

    /**
     * Waits on the message, not the status, because both failure cases share OFFLINE. On timeout
     * it returns the current state, so the assertion shows what was actually reported.
     */
    private fun awaitLlm(message: String): LlmConnectivityState {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until && app.llmConnectivity.state.value.message != message) Thread.sleep(20)
        return app.llmConnectivity.state.value
    }

    @Test
    fun llmMonitorReportsOnlineAuthFailedAndOffline() {
        app.settings.polishProvider = "openai"
        StandInServer().use { server ->
            PolishStandIn("sk-right").register(server)
            server.start()
            app.settings.openaiApiKey = "sk-right"
            app.llmConnectivity.requestImmediateCheck()
            assertEquals(LlmConnectivity.ONLINE, awaitLlm("畅通").status)

            app.settings.openaiApiKey = "sk-wrong"
            app.llmConnectivity.requestImmediateCheck()
            assertEquals(LlmConnectivity.OFFLINE, awaitLlm("认证失败——请检查 API 密钥").status)
        }
        // Nothing listens at the stand-in address any more.
        System.setProperty(SharedHttpClient.STAND_IN_PROPERTY, "http://127.0.0.1:9")
        try {
            app.llmConnectivity.requestImmediateCheck()
            assertEquals(LlmConnectivity.OFFLINE, awaitLlm("连接超时/网络不可达").status)
        } finally {
            System.clearProperty(SharedHttpClient.STAND_IN_PROPERTY)
        }
    }
}
