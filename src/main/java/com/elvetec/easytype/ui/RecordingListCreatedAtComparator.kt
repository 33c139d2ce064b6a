/*
 * Orders recordings oldest-first by createdAt; compareValues places a null createdAt before any
 * value.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.Recording

internal class _RecordingListCreatedAtComparator : Comparator<Recording> {
    override fun compare(a: Recording, b: Recording): Int = compareValues(a.createdAt, b.createdAt)
}
