/*
 * Robolectric tests of the accessibility service: the key probe, text injection at the cursor of
 * the focused field, and the clipboard fallback when no service runs. The service is created by
 * Robolectric, and its non-public callbacks are invoked by reflection through call. tearDown
 * destroys any service instance a test leaves behind, so a later test can start with none, as the
 * last test requires.
 */
package com.elvetec.easytype.platform

import android.content.ClipboardManager
import android.content.Context
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessibilityJobsTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    /**
     * onServiceConnected is run by hand, as the system would run it, before a test uses the
     * service.
     */
    private fun connectedService(): EasyTypeAccessibilityService {
        val svc = Robolectric.setupService(EasyTypeAccessibilityService::class.java)
        call(svc, "onServiceConnected")
        return svc
    }

    private fun call(svc: EasyTypeAccessibilityService, name: String, vararg args: Any): Any? {
        // Takes the first declared method with that name, so an overloaded name would resolve to
        // whichever the JVM lists first.
        val m = EasyTypeAccessibilityService::class.java.declaredMethods.first { it.name == name }
        // Lifts the Java access check so protected or private callbacks can be invoked; the return
        // value comes back boxed.
        m.isAccessible = true
        return m.invoke(svc, *args)
    }

    @After
    fun tearDown() {
        EasyTypeAccessibilityService.instance?.onDestroy()
    }

    @Test
    fun keyProbeEventIsPublishedOnlyWhileTheProbeIsOn() {
        val svc = connectedService()
        app.settings.enableShortcutDebug = false
        val before = EasyTypeAccessibilityService.keyProbeEvents.value
        // onKeyEvent returns false, so the key is not consumed, and with the probe off nothing is
        // published.
        assertEquals(false, call(svc, "onKeyEvent", KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
        assertEquals(before, EasyTypeAccessibilityService.keyProbeEvents.value)

        app.settings.enableShortcutDebug = true
        // With the probe on, a key-up event is published, but the key is still not consumed.
        assertEquals(false, call(svc, "onKeyEvent", KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)))
        val e = EasyTypeAccessibilityService.keyProbeEvents.value!!
        assertEquals(KeyEvent.KEYCODE_VOLUME_UP, e.keyCode)
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_VOLUME_UP), e.keyName)
        assertFalse(e.down)
    }

    @Test
    fun injectInsertsAtTheCursorOfTheFocusedField() {
        val svc = connectedService()
        val root = AccessibilityNodeInfo.obtain()
        // An editable, focused field holding "Hello !" with the cursor at 6, between the space and
        // the "!".
        val field = AccessibilityNodeInfo.obtain().apply {
            isEditable = true
            isFocused = true
            text = "Hello !"
            setTextSelection(6, 6)
        }
        shadowOf(root).addChild(field)
        shadowOf(svc).setRootInActiveWindow(root)

        // captureTarget finds the focused field before inject writes to it.
        app.textInjector.captureTarget()
        assertTrue(app.textInjector.inject("world"))
        val setText = shadowOf(field).performedActionsWithArgs.first { it.first == AccessibilityNodeInfo.ACTION_SET_TEXT }
        // The field's whole new text comes in one ACTION_SET_TEXT: "Hello " + "world" + "!" gives
        // "Hello world!".
        assertEquals("Hello world!", setText.second.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
    }

    @Test
    fun withoutTheServiceInjectFailsButAlwaysCopyStillCopies() {
        assertNull(EasyTypeAccessibilityService.instance)
        app.settings.alwaysCopyToClipboard = true
        // inject returns false with no service, yet the alwaysCopyToClipboard setting still puts
        // the text on the clipboard.
        assertFalse(app.textInjector.inject("copied anyway"))
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("copied anyway", cm.primaryClip!!.getItemAt(0).text.toString())
    }
}
