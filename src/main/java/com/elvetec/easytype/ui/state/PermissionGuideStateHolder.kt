/*
 * Gives the permission guide three live flags from the permission manager, for microphone, overlay
 * and accessibility access, plus actions that open the matching system settings screens for the
 * user to grant them.
 */
package com.elvetec.easytype.ui.state

import com.elvetec.easytype.app.EasyTypeApp
import kotlinx.coroutines.flow.Flow

class PermissionGuideStateHolder(private val app: EasyTypeApp) {
    val microphoneGranted: Flow<Boolean> = app.permissionManager.microphoneGranted
    val overlayGranted: Flow<Boolean> = app.permissionManager.overlayGranted
    val accessibilityGranted: Flow<Boolean> = app.permissionManager.accessibilityGranted

    fun openOverlaySettings() = app.permissionManager.openOverlaySettings()
    fun openAccessibilitySettings() = app.permissionManager.openAccessibilitySettings()
    fun openAppSettings() = app.permissionManager.openAppSettings()
}
