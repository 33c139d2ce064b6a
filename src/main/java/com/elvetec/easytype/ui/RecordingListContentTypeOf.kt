/*
 * Adapts a per-recording content-type function into one keyed by index, so each call looks up
 * items[index] and returns that recording's content type.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.Recording

import kotlin.jvm.internal.Lambda

private class _RecordingListContentTypeOf(private val contentType: (Recording) -> Any, private val items: List<Recording>) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
