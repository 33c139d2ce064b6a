/*
 * A one-argument function that ignores its argument and always returns null.
 */
package com.elvetec.easytype.ui

import kotlin.jvm.internal.Lambda

private object _RecordingListNullKey : Lambda<Nothing?>(1), (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
