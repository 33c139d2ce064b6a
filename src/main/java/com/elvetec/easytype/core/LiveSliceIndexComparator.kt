/*
 * Orders slices by ascending sliceIndex; LiveTranscriptionCollector sorts unconfirmed slices with
 * it.
 */
package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice

class LiveSliceIndexComparator : Comparator<Slice> {
                    override fun compare(a: Slice, b: Slice): Int =
                        a.sliceIndex.compareTo(b.sliceIndex)
                }
