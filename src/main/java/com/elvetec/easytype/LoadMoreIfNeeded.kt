/*
 * Calls onLoadMore once if shouldLoadMore currently reads true; otherwise does nothing.
 */
package com.elvetec.easytype

import androidx.compose.runtime.State

internal suspend fun loadMoreIfNeeded(
    onLoadMore: () -> Unit,
    shouldLoadMore: State<Boolean>,
) {
    if (shouldLoadMore.value) {
        onLoadMore()
    }
}
