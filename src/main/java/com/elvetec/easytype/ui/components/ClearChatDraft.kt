/*
 * Resets a chat by closing any open session, setting the shared session state to null and emptying
 * the message list.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvetec.easytype.data.service.GemmaChatSession

suspend fun clearChatDraft(messages: SnapshotStateList<ChatMsg>, currentSession: MutableState<GemmaChatSession?>) {
    currentSession.value?.close()
    currentSession.value = null
    messages.clear()
}
