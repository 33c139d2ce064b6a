package com.elvetec.easytype.ui

import androidx.compose.material3.DrawerState

/**
 * Suspends until the drawer has finished opening, so it must run in a coroutine.
 */
private suspend fun openSettingsDrawer(settingsDrawerState: DrawerState) {
    settingsDrawerState.open()
}
