/*
 * Suspends until the given settings drawer finishes its close animation.
 */
package com.elvetec.easytype.ui

import androidx.compose.material3.DrawerState

private suspend fun closeSettingsDrawer(settingsDrawerState: DrawerState) {
    settingsDrawerState.close()
}
