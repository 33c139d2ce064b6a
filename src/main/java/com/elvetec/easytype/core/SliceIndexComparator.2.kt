package com.elvetec.easytype.core

import com.elvetec.easytype.data.model.Slice

internal class SliceIndexComparator : Comparator<Slice> {
    /**
     * Sorts slices by ascending sliceIndex; equal indexes compare as zero.
     */
    override fun compare(a: Slice, b: Slice): Int = compareValues(a.sliceIndex, b.sliceIndex)
}
