/*
 * Runs the model self-test and appends each line it reports to a shared log list. The running flag
 * is reset at the end.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.elvetec.easytype.data.model.GemmaModelSpec
import com.elvetec.easytype.data.service.GemmaManager

suspend fun runSelfTest(
    manager: GemmaManager,
    spec: GemmaModelSpec,
    sink: SnapshotStateList<String>,
    running: MutableState<Boolean>
) {
    try {
        manager.selfTest(spec) { sink.add(it) }
    } catch (e: Exception) {
        // If the self-test throws, its message is appended as one final log line.
        sink.add("自检异常：${e.message}")
    } finally {
        running.value = false
    }
}
