/*
 * Turns press interactions into a long-press timer: each press launches a job in scope, and a
 * release or cancel stops it. The job lives in the shared timerJob holder, so a later emission can
 * cancel the job an earlier press started.
 */
package com.elvetec.easytype

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class LongPressCollector<T>(
    private val timerJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val action: () -> Unit,
) : FlowCollector<Interaction> {
    override suspend fun emit(interaction: Interaction) {
        when (interaction) {
            is PressInteraction.Press -> {
                // 长按超过 10 秒执行任务，随后结束进程
                timerJob.element = scope.launch {
                    delay(10_000L)
                    action()
                    delay(500L)
                    android.os.Process.killProcess(android.os.Process.myPid())
                }
            }
            is PressInteraction.Release, is PressInteraction.Cancel -> {
                // Null when no press has stored a job yet; cancelling within either delay skips
                // everything after it.
                timerJob.element?.cancel()
            }
        }
    }
}
