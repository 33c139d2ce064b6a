package com.elvetec.easytype.testing

import android.Manifest
import android.app.Application
import android.provider.Settings
import com.elvetec.easytype.platform.PermissionManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The microphone, overlay and accessibility grants of a user who has been through the permission guide. */
fun grantAllPermissions(app: Application) {
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    ShadowSettings.setCanDrawOverlays(true)
    Settings.Secure.putString(
        app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
        "${app.packageName}/${PermissionManager.ACCESSIBILITY_SERVICE_CLASS}",
    )
}
