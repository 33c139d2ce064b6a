/*
 * Suspends the caller until this drawer has finished animating shut.
 */
package com.elvetec.easytype.ui

import androidx.compose.material3.DrawerState

private suspend fun ChatScreenCloseDrawer3(drawerState: DrawerState) = drawerState.close()
