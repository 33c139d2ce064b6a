/*
 * Orders ranges by ascending startByte, and ranges that share a start compare as equal.
 */
package com.elvetec.easytype.core.engine

private class RangeStartByteComparator : Comparator<Range> {
    override fun compare(left: Range, right: Range): Int = compareValues(left.startByte, right.startByte)
}
