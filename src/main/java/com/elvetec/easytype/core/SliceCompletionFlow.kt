/*
 * Turns each emitted slice list into one boolean, true when no slice is PENDING or PROCESSING.
 */
package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SliceCompletionFlow(
    private val source: Flow<List<Slice>>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect call starts a new collection of source, wrapped in a fresh
        // SliceCompletionCollector.
        source.collect(SliceCompletionCollector(collector))
    }
}
