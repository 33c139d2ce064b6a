/*
 * Orders slices by ascending sliceIndex; index 0 sorts before index 3.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice

class RetranscribeSliceComparator : Comparator<Slice> {
    override fun compare(a: Slice, b: Slice): Int = a.sliceIndex.compareTo(b.sliceIndex)
}
