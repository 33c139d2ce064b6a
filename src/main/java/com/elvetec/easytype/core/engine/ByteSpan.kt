package com.elvetec.easytype.core.engine

/** A byte range inside an [AudioBuffer]. */
data class ByteSpan(val start: Int, val end: Int)
