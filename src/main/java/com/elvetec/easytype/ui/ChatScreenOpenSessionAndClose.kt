/*
 * Switches the holder to the chosen session, then closes the drawer; the order keeps the drawer
 * open until openSession returns.
 */
package com.elvetec.easytype.ui

import androidx.compose.material3.DrawerState
import com.elvetec.easytype.ui.state.ChatStateHolder

internal suspend fun ChatScreenOpenSessionAndClose(
    holder: ChatStateHolder,
    id: String,
    drawerState: DrawerState,
) {
    holder.openSession(id)
    drawerState.close()
}
