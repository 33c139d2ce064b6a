/*
 * Adapts a per-recording key function into one keyed by index that reads items[index].
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.Recording

import kotlin.jvm.internal.Lambda

internal class _RecordingListKeyOf(private val key: (Recording) -> Any, private val items: List<Recording>) : Lambda<Any>(1), (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
