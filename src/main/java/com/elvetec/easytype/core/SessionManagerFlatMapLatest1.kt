package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Recording
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** liveTranscription 的 flatMapLatest lambda 体：无录音时输出空串，否则按录音的分片拼出实时文本。 */
internal suspend fun SessionManager.emitLiveTranscription(collector: FlowCollector<String>,
                                triple: Triple<Recording?, String, Int>)
{
            val (recording, sliceText, sliceCount) = triple
            // A null recording emits one empty string, so the live text clears instead of keeping
            // the previous recording's text.
            val flow = if (recording == null) {
                flowOf("")
            } else {
                db.sliceDao().observeByRecordingId(recording.id)
                    .mapLiveTranscription(sliceText, sliceCount)
            }
            collector.emitAll(flow)
        }
