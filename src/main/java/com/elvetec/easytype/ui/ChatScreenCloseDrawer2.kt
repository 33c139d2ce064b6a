/*
 * Closes the given drawer, suspending until its closing animation ends.
 */
package com.elvetec.easytype.ui

import androidx.compose.material3.DrawerState

private suspend fun ChatScreenCloseDrawer2(drawerState: DrawerState) = drawerState.close()
