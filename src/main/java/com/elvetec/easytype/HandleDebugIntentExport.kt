/*
 * Exports a full backup with FullBackupExporter, then logs and toasts its name, file count and
 * byte size; any Exception is caught, logged and toasted with its message rather than propagated
 * to the launching coroutine.
 */
package com.elvetec.easytype

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.util.FullBackupExporter

internal suspend fun MainActivity.handleDebugIntentExport(app: EasyTypeApp) {
    try {
        val result = FullBackupExporter(applicationContext)
            .exportToDocuments()
        app.logger.info("Backup", "导出完成 ${result.displayName} files=${result.fileCount} bytes=${result.bytes}")
        toastOnUi("备份完成: ${result.displayName} (${result.fileCount} files)")
    } catch (e: Exception) {
        app.logger.error("Backup", "导出失败: ${e.message}")
        toastOnUi("备份失败: ${e.message}")
    }
}
