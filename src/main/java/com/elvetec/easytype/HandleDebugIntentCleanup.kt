/*
 * Stops periodic sync, runs ImportCleanup.cleanup for the current user, then toasts the counts of
 * kept and deleted recordings, deleted glossary entries and deleted audio.
 */
package com.elvetec.easytype

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.util.ImportCleanup

internal suspend fun MainActivity.handleDebugIntentCleanup(app: EasyTypeApp) {
    val userId = app.settings.currentUserId
    app.syncManager.stopPeriodicSync()
    val cleanup = ImportCleanup(app.db, app.fileManager, app.logger)
    val r = cleanup.cleanup(userId)
    toastOnUi("去重完成(本地) kept=${r.keptRecordings} 删=${r.deletedRecordings} 术语删=${r.deletedGlossary} 音频=${r.audioDeleted}")
}
