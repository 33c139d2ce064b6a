/*
 * Holds the microphone, overlay and accessibility grants in three state flows and opens the system
 * pages where the user grants them. The constructor runs checkAll once, so the flows hold real
 * values before anyone collects them. After that they change only when checkAll or checkMicrophone
 * runs again, either from a direct call or from the loop that startPolling launches. The
 * accessibility check reads the secure setting that lists enabled services and looks for this
 * package's service component in it.
 */
package com.elvetec.easytype.platform

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The three grants the app runs on (microphone, overlay, accessibility service), as flows the UI and
 * the foreground service observe, plus the system pages where the user grants them.
 */
class PermissionManager(private val context: Context) {

    private val _microphoneGranted = MutableStateFlow(false)
    private val _overlayGranted = MutableStateFlow(false)
    private val _accessibilityGranted = MutableStateFlow(false)
    val microphoneGranted: StateFlow<Boolean> = _microphoneGranted.asStateFlow()
    val overlayGranted: StateFlow<Boolean> = _overlayGranted.asStateFlow()
    val accessibilityGranted: StateFlow<Boolean> = _accessibilityGranted.asStateFlow()

    /**
     * The running poll loop, kept so that a second startPolling call cancels it instead of running
     * two loops side by side.
     */
    private var pollJob: Job? = null

    init {
        checkAll()
    }

    fun checkMicrophone(): Boolean {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
            PackageManager.PERMISSION_GRANTED
        _microphoneGranted.value = granted
        return granted
    }

    fun checkAll() {
        checkMicrophone()
        _overlayGranted.value = Settings.canDrawOverlays(context)
        _accessibilityGranted.value = isAccessibilityServiceEnabled()
    }

    /** Re-checks once a second while [scope] lives, so grants made in system settings show up. */
    fun startPolling(scope: CoroutineScope) {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                checkAll()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private fun isAccessibilityServiceEnabled(): Boolean {
        // The setting is a colon-separated list of flattened component names. A null value counts
        // as not enabled.
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        ) ?: return false
        val self = ComponentName(context.packageName, ACCESSIBILITY_SERVICE_CLASS)
        // Parsing each entry to a ComponentName before comparing lets both the short and the fully
        // qualified class form match. An entry that fails to parse yields null and never matches.
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == self }
    }

    fun openAppSettings() = open(
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
    )

    fun openOverlaySettings() = open(
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")),
    )

    fun openAccessibilitySettings() = open(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))

    private fun open(intent: Intent) {
        // A context that is not an activity can only start an activity with
        // FLAG_ACTIVITY_NEW_TASK, so the flag lets any context be used here.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        private const val POLL_INTERVAL_MS = 1_000L
        /**
         * Must equal the fully qualified class name of the accessibility service, because
         * isAccessibilityServiceEnabled compares against this name under the app's own package.
         */
        const val ACCESSIBILITY_SERVICE_CLASS = "com.elvetec.easytype.platform.EasyTypeAccessibilityService"
    }
}
