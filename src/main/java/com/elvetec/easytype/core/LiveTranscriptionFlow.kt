/*
 * Maps an upstream slice-list flow to a string flow. Each collection wraps the downstream
 * collector in a LiveTranscriptionCollector with the same confirmed text and cutoff index, so
 * every slice list becomes one rendered transcript.
 */
package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LiveTranscriptionFlow(
                private val upstream: Flow<List<Slice>>,
                private val confirmed: String,
                private val confirmedMaxIdx: Int
            ) : kotlinx.coroutines.flow.Flow<String> {
                override suspend fun collect(collector: FlowCollector<String>) {
                    upstream.collect(LiveTranscriptionCollector(collector, confirmed, confirmedMaxIdx))
                }
            }
