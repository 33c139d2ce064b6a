/*
 * Turns each emitted slice list into one display string. The string is the confirmed text followed
 * by one labelled line for each slice whose index is above confirmedMaxIdx, in index order. The
 * confirmed text and the cutoff are fixed when the collector is built. Each upstream emission
 * produces exactly one downstream string.
 */
package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.data.model.SliceStatus

import kotlinx.coroutines.flow.FlowCollector

class LiveTranscriptionCollector(
                    private val collector: FlowCollector<String>,
                    private val confirmed: String,
                    private val confirmedMaxIdx: Int
                ) : kotlinx.coroutines.flow.FlowCollector<List<Slice>> {
                    override suspend fun emit(slices: List<Slice>) {
                        val segLines = slices
                            // ★ 只包含不在已确认范围内的切片，避免重复显示
                            .filter { it.sliceIndex > confirmedMaxIdx }
                            .sortedWith(LiveSliceIndexComparator())
                            .map { slice ->
                                // ★ 清晰区分空转写、失败、进行中等各种状态
                                when {
                                    // FAILED is checked first, so a failed slice shows its error,
                                    // or "unknown" when the error is null, whatever its rawText.
                                    slice.status == SliceStatus.FAILED -> {
                                        "[Segment ${slice.sliceIndex}] （转写失败：${slice.error ?: "unknown"}）"
                                    }
                                    // This case must come before the next one; otherwise a
                                    // completed slice with null or blank text would print an empty
                                    // segment line.
                                    slice.status == SliceStatus.COMPLETED && slice.rawText.isNullOrBlank() -> {
                                        // ★ 显示明确的空转写标识
                                        "[Segment ${slice.sliceIndex}] （无语音内容）"
                                    }
                                    slice.status == SliceStatus.COMPLETED -> {
                                        "[Segment ${slice.sliceIndex}] ${slice.rawText}"
                                    }
                                    slice.status == SliceStatus.PENDING || slice.status == SliceStatus.PROCESSING -> {
                                        "[Segment ${slice.sliceIndex}] （进行中...）"
                                    }
                                    else -> {
                                        "[Segment ${slice.sliceIndex}] （状态未知）"
                                    }
                                }
                            }
                            .joinToString("\n")

                        // For example, confirmed "abc" and segLines "[Segment 3] hi" give
                        // "abc\n[Segment 3] hi". A blank confirmed gives only the segment lines,
                        // with no leading newline. When both are blank, the result is an empty
                        // string.
                        val text = buildString {
                            if (confirmed.isNotBlank()) {
                                append(confirmed)
                            }
                            if (segLines.isNotBlank()) {
                                if (isNotEmpty()) append("\n")
                                append(segLines)
                            }
                        }
                        collector.emit(text)
                    }
                }
