/*
 * Handles requested detail ids: each non-null id opens that recording's detail through the holder.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.ui.state.RecordingListStateHolder

import kotlinx.coroutines.flow.FlowCollector

internal class _RecordingListDetailCollector(private val holder: RecordingListStateHolder, private val app: EasyTypeApp) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        if (value != null) {
            holder.openDetailById(value)
            // The id is reset after opening; the collector skips null, so this consumes the
            // request.
            app.requestedDetailId.value = null
        }
    }
}
