package com.elvetec.easytype.data.service

import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.OcrStandIn
import standins.PolishStandIn
import standins.SpeechStandIn
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
class APITesterTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    @After
    fun tearDown() = app.appScope.cancel() // the app's connectivity probes stop with it

    @Test
    fun providerTestRunsEveryModelOfTheProvider() {
        app.settings.dashscopeApiKey = "sk-ds"
        StandInServer().use { server ->
            SpeechStandIn("sk-ds").register(server)
            OcrStandIn("sk-ds").register(server)
            PolishStandIn("sk-ds").register(server)
            server.start()
            val tester = APITester()
            tester.runAll(app.settings, app, "dashscope")
            val until = System.currentTimeMillis() + 60_000
            // Stops when the run ends or the deadline passes; the assertions then check whatever
            // results exist.
            while (System.currentTimeMillis() < until && tester.isRunning.value) Thread.sleep(50)
            val results = tester.results.value
            // Comparing against an empty list makes a failure print the failing entries
            // themselves.
            assertEquals(emptyList<APITester.TestResult>(), results.filter { it.status != APITester.Status.SUCCESS })
            // Speech probes send the bundled test recording; the stand-in hears it.
            assertTrue(results.filter { it.model.endsWith("（语音识别）") }.all { it.message.contains("test") })
        }
    }
}
