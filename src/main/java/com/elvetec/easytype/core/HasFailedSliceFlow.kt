/*
 * Each collection wraps the downstream collector in a HasFailedSliceCollector, so every upstream
 * slice list becomes one failure flag.
 */
package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HasFailedSliceFlow(private val upstream: Flow<List<Slice>>) : kotlinx.coroutines.flow.Flow<Boolean> {
        override suspend fun collect(collector: FlowCollector<Boolean>) {
            upstream.collect(HasFailedSliceCollector(collector))
        }
    }
