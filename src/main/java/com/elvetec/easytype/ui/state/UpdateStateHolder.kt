/*
 * Passes the app updater's three flows and its UI actions through unchanged. The flows are
 * captured once when the holder is built.
 */
package com.elvetec.easytype.ui.state

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.service.AppUpdater
import kotlinx.coroutines.flow.StateFlow

/**
 * 检查更新 UI 状态。
 *
 * 把 [AppUpdater.availableUpdate] / [downloadProgress] / [manualCheckMessage] 三个
 * 流原样透传，并把 UI 操作（关闭更新提示/清除提示/安装 apk/打开未知来源设置）封装成函数，
 * 让 UI 不直接碰 [AppUpdater]。
 */
class UpdateStateHolder(private val app: EasyTypeApp) {

    private val updater: AppUpdater = app.appUpdater

    val availableUpdate: StateFlow<AppUpdater.RemoteVersion?> = updater.availableUpdate
    val downloadProgress: StateFlow<Int?> = updater.downloadProgress
    val manualCheckMessage: StateFlow<String?> = updater.manualCheckMessage

    fun dismissUpdate() = updater.dismissUpdate()
    fun clearManualCheckMessage() = updater.clearManualCheckMessage()
    /**
     * Returns the updater's answer as is. The UI can use it to decide whether to offer
     * openUnknownSourcesSettings before installing.
     */
    fun canInstallPackages(): Boolean = updater.canInstallPackages()
    fun openUnknownSourcesSettings() = updater.openUnknownSourcesSettings()

    /**
     * onMessage is handed to the updater unchanged, and the updater decides when, and how often,
     * it is called.
     */
    fun downloadAndInstall(remote: AppUpdater.RemoteVersion, onMessage: (String) -> Unit) {
        updater.downloadAndInstall(remote, onMessage)
    }
}
