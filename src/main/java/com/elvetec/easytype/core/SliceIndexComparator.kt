/*
 * Orders slices by ascending sliceIndex using Int.compareTo, matching LiveSliceIndexComparator's
 * ordering.
 */
package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice

class SliceIndexComparator : Comparator<Slice> {
                                override fun compare(a: Slice, b: Slice): Int =
                                    a.sliceIndex.compareTo(b.sliceIndex)
                            }
