package com.elvetec.easytype.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.ui.state.AccountsStateHolder
import com.elvetec.easytype.ui.state.RecordingStateHolder

@Composable
fun RecordingScreen(app: EasyTypeApp) {
    val holder = remember { RecordingStateHolder(app) }
    val ocrUi by app.ocrState.collectAsState()
    // Loads the usage stats for the current user whenever the 7-day setting changes.
    // Errors are swallowed.
    val accountsHolder = remember { AccountsStateHolder(app) }
    var stats by remember { mutableStateOf<AccountsStateHolder.Stats?>(null) }
    val statsLast7Days by app.settings.statsLast7DaysFlow.collectAsState()
    // Keyed on the setting, so a change cancels any load still running and starts a new one; the
    // previous stats stay shown until it succeeds.
    LaunchedEffect(statsLast7Days) {
        runCatching {
            accountsHolder.loadStats(accountsHolder.settings.currentUserId, statsLast7Days)
        }.onSuccess { stats = it }
        // Failure keeps the old value / stays null.
    }
    // Stats stays null until a load succeeds, so the first composition always passes null here.
    RecordingScreen(holder, ocrUi, stats)
}
