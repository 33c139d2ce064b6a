package com.elvetec.easytype.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.core.SessionState
import com.elvetec.easytype.data.service.AsrConnectivityState
import com.elvetec.easytype.data.service.LlmConnectivityState
import com.elvetec.easytype.data.service.OcrConnectivityState
import com.elvetec.easytype.ui.state.AccountsStateHolder
import kotlin.Pair

// Small helpers that read and write the Compose state values the recording screen observes.

private fun readOcrState(state: State<OcrUiState>): OcrUiState = state.value

/**
 * Assigning value notifies the snapshot system, so every composable that read these stats is
 * scheduled to recompose.
 */
private fun setStats(state: MutableState<AccountsStateHolder.Stats>, stats: AccountsStateHolder.Stats) { state.value = stats }

/**
 * Each reader returns state.value. Called during composition, it subscribes the caller, which
 * recomposes whenever that state changes. Called from a click handler or coroutine, it reads the
 * current value once with no subscription.
 */
private fun readEnabledState(state: State<Boolean>): Boolean = state.value
private fun readSessionState(state: State<SessionState>): SessionState = state.value
private fun readDoubleState(state: State<Double>): Double = state.value
private fun readTranscriptState(state: State<String>): String = state.value
private fun readDraftState(state: State<String>): String = state.value
private fun readProgressPairState(state: State<Pair<Int, Int>>): Pair<Int, Int> = state.value
private fun readCorrectionState(state: State<String>): String = state.value
private fun readPausedState(state: State<Boolean>): Boolean = state.value
private fun readConfirmingState(state: State<Boolean>): Boolean = state.value
private fun readAsrState(state: State<AsrConnectivityState>): AsrConnectivityState = state.value
private fun readLlmState(state: State<LlmConnectivityState>): LlmConnectivityState = state.value
private fun readOcrConnectivityState(state: State<OcrConnectivityState>): OcrConnectivityState = state.value
private fun readPressedState(state: State<Boolean>): Boolean = state.value
private fun readProgressState(state: State<Float>): Float = state.value

/**
 * These setters replace the whole string rather than appending to it.
 */
private fun setPausedNote(state: MutableState<String>, text: String) { state.value = text }
private fun setConfirmingText(state: MutableState<String>, text: String) { state.value = text }
private fun setCorrectionText(state: MutableState<String>, text: String) { state.value = text }
