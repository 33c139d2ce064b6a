/*
 * Holds one chat message whose text and bench are Compose snapshot state, so composables reading
 * them recompose when reassigned.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * isUser is a plain val and cannot change after construction.
 */
class ChatMsg(val isUser: Boolean, text: String, bench: String? = null) {
    var text by mutableStateOf(text)
    var bench by mutableStateOf(bench)
}
