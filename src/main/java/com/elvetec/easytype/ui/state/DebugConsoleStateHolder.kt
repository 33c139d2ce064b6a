/*
 * Exposes the app logger's live entry list to the debug console, and forwards clearing to the
 * logger and copying to the session's text injector.
 */
package com.elvetec.easytype.ui.state

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.util.LogEntry
import kotlinx.coroutines.flow.StateFlow

class DebugConsoleStateHolder(private val app: EasyTypeApp) {
    val entries: StateFlow<List<LogEntry>> = app.logger.entries

    fun clear() = app.logger.clear()

    fun copyToClipboard(text: String) = app.sessionManager.textInjector.copyToClipboard(text)
}
