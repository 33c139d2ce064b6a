/*
 * Turns each emitted slice list into one Boolean that is true if any slice has FAILED status; an
 * empty list gives false.
 */
package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus

import kotlinx.coroutines.flow.FlowCollector

class HasFailedSliceCollector(private val collector: FlowCollector<Boolean>) : kotlinx.coroutines.flow.FlowCollector<List<Slice>> {
            override suspend fun emit(slices: List<Slice>) {
                collector.emit(slices.any { it.status == SliceStatus.FAILED })
            }
        }
