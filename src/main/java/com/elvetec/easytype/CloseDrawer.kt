/*
 * Closes the Material 3 drawer, suspending until its close call returns.
 */
package com.elvetec.easytype

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
