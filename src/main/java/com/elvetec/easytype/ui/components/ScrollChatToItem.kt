/*
 * Animates the chat list to its last item, so a count of 3 scrolls to index 2.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollChatToItem(current: Pair<Int, String>, listState: LazyListState) {
    val (count, _) = current
    if (count > 0) listState.animateScrollToItem(count - 1)
}
