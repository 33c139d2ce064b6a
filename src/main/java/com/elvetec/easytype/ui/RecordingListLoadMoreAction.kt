/*
 * Wraps a load-more callback as a suspend invoke that calls it.
 */
package com.elvetec.easytype.ui

internal class _RecordingListLoadMoreAction(private val onLoadMore: () -> Unit) {
    suspend operator fun invoke() { onLoadMore() }
}
