/*
 * Orders slices ascending by sliceIndex, so index 2 sorts before 5, and equal indexes compare as
 * 0.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice

class SliceIndexComparator : Comparator<Slice> {
    override fun compare(o1: Slice, o2: Slice): Int = o1.sliceIndex.compareTo(o2.sliceIndex)
}
