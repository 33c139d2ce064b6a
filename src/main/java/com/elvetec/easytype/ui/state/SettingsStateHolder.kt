/*
 * Gives the settings page the settings object, permission and toggle flows, and system-settings
 * shortcuts, forwarding each to the app object. Most actions are single-line delegations.
 * resetBubblePosition changes a shared counter instead of calling a method, and forceQuit runs a
 * fixed shutdown sequence that ends the process.
 */
package com.elvetec.easytype.ui.state

import android.content.Context
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.app.EasyTypeService
import com.elvetec.easytype.data.model.AppSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * 全局设置 + 权限状态 + 服务开关 + 系统跳转动作。
 *
 * 集中管理所有"用户可改/可触发"的项，让 SettingsPage 不直接碰 [EasyTypeApp]。
 * [forceQuit] 会结束当前进程（killProcess）；UI 端不应在调用之后做任何动作。
 */
class SettingsStateHolder(private val app: EasyTypeApp) {

    // ── 设置 + 权限 Flow ──
    val settings: AppSettings = app.settings
    /**
     * The three permission values are plain Flows with no current value, unlike the two StateFlow
     * toggles below them.
     */
    val microphoneGranted: Flow<Boolean> = app.permissionManager.microphoneGranted
    val overlayGranted: Flow<Boolean> = app.permissionManager.overlayGranted
    val accessibilityGranted: Flow<Boolean> = app.permissionManager.accessibilityGranted
    val overlayEnabled: StateFlow<Boolean> = app.settings.overlayEnabled
    val bootStartEnabled: StateFlow<Boolean> = app.settings.bootStartEnabledFlow

    // ── 动作 ── 全部透传 ──
    fun setOverlayEnabled(value: Boolean) = app.settings.setOverlayEnabled(value)
    /**
     * Assigns the settings property directly, while overlay uses a setter method.
     */
    fun setBootStartEnabled(value: Boolean) { app.settings.bootStartEnabled = value }
    /** 触发 bubble 位置重置（递增 requestBubbleReset） */
    fun resetBubblePosition() { app.requestBubbleReset.value += 1 }

    fun openAppSettings() = app.permissionManager.openAppSettings()
    fun openOverlaySettings() = app.permissionManager.openOverlaySettings()
    fun openAccessibilitySettings() = app.permissionManager.openAccessibilitySettings()

    fun checkUpdateManually() = app.appUpdater.checkManually()

    /**
     * 强制退出全部：停止定时同步 → 关前台服务 → 销毁进程。
     */
    fun forceQuit(context: Context) {
        // Steps run top to bottom. Periodic sync and the foreground service are stopped while the
        // process is still alive to do it.
        app.syncManager.stopPeriodicSync()
        EasyTypeService.stop(context)
        // Kills this app's own process, so no code after this line, in this method or in the
        // caller, runs.
        android.os.Process.killProcess(android.os.Process.myPid())
    }
}
