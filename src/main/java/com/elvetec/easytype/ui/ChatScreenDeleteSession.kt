/*
 * Passes a session id to the holder's deleteSession from coroutine code.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.ui.state.ChatStateHolder

internal suspend fun ChatScreenDeleteSession(holder: ChatStateHolder, id: String) {
    holder.deleteSession(id)
}
