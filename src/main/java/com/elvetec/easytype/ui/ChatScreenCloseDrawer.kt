/*
 * Suspends until the Material3 drawer finishes animating closed.
 */
package com.elvetec.easytype.ui

import androidx.compose.material3.DrawerState

internal suspend fun ChatScreenCloseDrawer(drawerState: DrawerState) = drawerState.close()
