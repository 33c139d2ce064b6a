/*
 * Checks AppUpdater.checkManually against an UpdateStandIn that serves a version code, name and
 * changelog. A higher code fills availableUpdate with that name and changelog. An equal code sets
 * manualCheckMessage and leaves availableUpdate null. Results arrive asynchronously, so await
 * polls every 20 ms for up to 10 s.
 */
package com.elvetec.easytype.data.service

import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.BuildConfig
import com.elvetec.easytype.app.EasyTypeApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standins.StandInServer
import standins.UpdateStandIn

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    /**
     * Returns null on timeout instead of throwing, so the assertions that follow report what was
     * missing.
     */
    private fun <T> await(read: () -> T?): T? {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            read()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    @Test
    fun newerVersionIsOffered() {
        StandInServer().use { server ->
            UpdateStandIn(BuildConfig.VERSION_CODE + 1, "9.9.9", "- 修复崩溃\n- 更快").register(server)
            server.start()
            val updater = AppUpdater(app, app.logger)
            updater.checkManually()
            val remote = await { updater.availableUpdate.value }
            assertEquals("9.9.9", remote?.versionName)
            assertEquals("- 修复崩溃\n- 更快", remote?.changelog)
        }
    }

    @Test
    fun sameVersionIsNotOfferedAndSaysSo() {
        StandInServer().use { server ->
            UpdateStandIn(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME, "").register(server)
            server.start()
            val updater = AppUpdater(app, app.logger)
            updater.checkManually()
            val message = await { updater.manualCheckMessage.value }
            assertEquals("已是最新版本（${BuildConfig.VERSION_NAME}）", message)
            // Checked after the message has appeared, so the check has already finished.
            assertNull(updater.availableUpdate.value)
        }
    }
}
