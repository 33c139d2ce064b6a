/*
 * Runs ImportCleanup.analyze for the current user and toasts the counts it reports; unlike the
 * cleanup handler, it neither stops sync nor calls cleanup.
 */
package com.elvetec.easytype

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.util.ImportCleanup

internal suspend fun MainActivity.handleDebugIntentDryRun(app: EasyTypeApp) {
    val userId = app.settings.currentUserId
    val cleanup = ImportCleanup(app.db, app.fileManager, app.logger)
    val r = cleanup.analyze(userId)
    toastOnUi("DRYRUN kept=${r.keptRecordings} delRec=${r.deletedRecordings} delSlices=${r.deletedSlices} delGloss=${r.deletedGlossary}")
}
