/*
 * Suspends until the Material3 drawer finishes its opening animation.
 */
package com.elvetec.easytype.ui

import androidx.compose.material3.DrawerState

internal suspend fun ChatScreenOpenDrawer(drawerState: DrawerState) = drawerState.open()
