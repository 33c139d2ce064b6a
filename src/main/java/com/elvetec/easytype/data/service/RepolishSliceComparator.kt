/*
 * Sorts slices by ascending sliceIndex, so index 1 precedes index 4.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice

class RepolishSliceComparator : Comparator<Slice> {
    override fun compare(a: Slice, b: Slice): Int = a.sliceIndex.compareTo(b.sliceIndex)
}
