/*
 * Builds a one-field accessibility tree under Robolectric, connects EasyTypeAccessibilityService
 * and runs app.contextExtractor.extract. It checks the cursor marker in the context text, the
 * package name, and the app line PostProcessor builds. The extraction runs on appScope while the
 * test idles the main looper, because part of it runs on that thread.
 */
package com.elvetec.easytype.data.service

import android.os.Looper
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.platform.EasyTypeAccessibilityService
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ContextExtractorTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    @After
    fun tearDown() {
        // Tears down the service the test connected, reached through its static instance.
        EasyTypeAccessibilityService.instance?.onDestroy()
        app.appScope.cancel() // the app's connectivity probes stop with it
    }

    @Test
    fun focusedFieldIsReadIntoThePolishContext() {
        val svc = Robolectric.setupService(EasyTypeAccessibilityService::class.java)
        // Called through reflection because it is not callable from here.
        EasyTypeAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(svc)
        val root = AccessibilityNodeInfo.obtain().apply { packageName = app.packageName }
        val field = AccessibilityNodeInfo.obtain().apply {
            isEditable = true
            isFocused = true
            text = "Dear team, the build is green"
            // Offset 24 is right after "Dear team, the build is ", so the marker should land
            // before "green".
            setTextSelection(24, 24)
        }
        shadowOf(root).addChild(field)
        shadowOf(svc).setRootInActiveWindow(root)
        // The screenshot callback runs on the service's main thread.
        val job = app.appScope.async { app.contextExtractor.extract() }
        // Idles the main looper in 20 ms steps until the extraction completes, so awaiting
        // afterwards does not block.
        while (!job.isCompleted) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val context = runBlocking { job.await() }
        assertEquals("Dear team, the build is [CURSOR]green", context.finalContext.contextText)
        assertEquals(app.packageName, context.textContext.packageName)
        // The first line of the final context text, without its "App: " prefix, names the app and
        // its package.
        assertEquals("EasyType (${app.packageName})", PostProcessor.buildFinalContextText(context.finalContext).lines()[0].removePrefix("App: "))
    }
}
