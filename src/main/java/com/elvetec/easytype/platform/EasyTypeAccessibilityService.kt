package com.elvetec.easytype.platform

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import com.elvetec.easytype.app.EasyTypeApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The app's accessibility service (declared in the manifest with xml/accessibility_service_config).
 * While connected it is reachable as [instance]: TextInjector writes into the focused field through
 * it, the session hides the keyboard with it, and the shortcut probe listens to its key events.
 */
class EasyTypeAccessibilityService : AccessibilityService() {

    private var seq = 0L

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    /** Publishes the key to the probe when the probe is on; never consumes it. */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        val settings = (application as? EasyTypeApp)?.settings ?: return false
        if (settings.enableShortcutDebug) {
            _keyProbeEvents.value = KeyProbeEvent(
                keyCode = event.keyCode,
                keyName = KeyEvent.keyCodeToString(event.keyCode),
                down = event.action == KeyEvent.ACTION_DOWN,
                repeatCount = event.repeatCount,
                seq = ++seq,
            )
        }
        return false
    }

    override fun onUnbind(intent: Intent?): Boolean {
        if (instance === this) instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        /** The connected service, or null while the user has not enabled it. */
        @Volatile
        var instance: EasyTypeAccessibilityService? = null
            private set

        private val _keyProbeEvents = MutableStateFlow<KeyProbeEvent?>(null)
        val keyProbeEvents: StateFlow<KeyProbeEvent?> = _keyProbeEvents

        /** Whether the user has switched the service on in the system accessibility settings. */
        fun isEnabled(context: Context): Boolean {
            val enabled = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ) ?: return false
            val self = ComponentName(context, EasyTypeAccessibilityService::class.java)
            return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
        }
    }
}
