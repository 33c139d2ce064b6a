/*
 * Orders slices by ascending sliceIndex; index 2 sorts before index 5.
 */
package com.elvetec.easytype.data.service

import com.elvetec.easytype.data.model.Slice

class FinalizeRecordingSliceComparator : Comparator<Slice> {
    override fun compare(a: Slice, b: Slice): Int = a.sliceIndex.compareTo(b.sliceIndex)
}
