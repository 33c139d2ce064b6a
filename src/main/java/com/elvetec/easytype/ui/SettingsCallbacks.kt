package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.EdgeAsrConfig
import com.elvetec.easytype.data.model.EdgeAsrModelSpec
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.ModelRef

/**
 * 设置页面回调参数包。
 *
 * 将设置页面的各个 lambda 回调按功能分组收拢到一个对象中，
 * 减少顶层签名复杂度。所有回调默认为空操作。
 */
data class SettingsCallbacks(
    // ── 风格 ──
    val onSelectStyle: (String) -> Unit = {},
    // ── 数据统计 ──
    val onStatsLast7DaysChange: (Boolean) -> Unit = {},
    // ── 模型 Provider 配置 ──
    val onProviderKeyChange: (String, String) -> Unit = { _, _ -> },
    val onProviderBaseUrlChange: (String, String) -> Unit = { _, _ -> },
    val onAddProvider: () -> Unit = {},
    val onDeleteProvider: (String) -> Unit = {},
    val onAddModel: (String, String) -> Unit = { _, _ -> },
    val onToggleCapability: (String, String, ModelCapability) -> Unit = { _, _, _ -> },
    val onBindModel: (ModelCapability, ModelRef) -> Unit = { _, _ -> },
    val onTestProvider: (String) -> Unit = {},
    // ── Edge ASR ──
    val onEdgeDownload: (EdgeAsrModelSpec) -> Unit = {},
    val onEdgeCancelDownload: (EdgeAsrModelSpec) -> Unit = {},
    val onEdgeDelete: (EdgeAsrModelSpec) -> Unit = {},
    val onEdgeTestSample: (EdgeAsrModelSpec) -> Unit = {},
    val onEdgeToggleRecord: (EdgeAsrModelSpec) -> Unit = {},
    val onEdgeConfigChange: (EdgeAsrModelSpec, EdgeAsrConfig) -> Unit = { _, _ -> },
    // ── ASR 选择器 ──
    val onAsrProviderChange: (String) -> Unit = {},
    val onOpenaiApiKeyChange: (String) -> Unit = {},
    val onOpenaiAsrModelChange: (String) -> Unit = {},
    val onDashscopeApiKeyChange: (String) -> Unit = {},
    val onDashscopeAsrModelChange: (String) -> Unit = {},
    val onMistralApiKeyChange: (String) -> Unit = {},
    val onMistralAsrModelChange: (String) -> Unit = {},
    // ── 润色模型 ──
    val onPolishProviderChange: (String) -> Unit = {},
    val onPolishOpenaiApiKeyChange: (String) -> Unit = {},
    val onOpenaiPolishModelChange: (String) -> Unit = {},
    val onDeepseekApiKeyChange: (String) -> Unit = {},
    val onDeepseekPolishModelChange: (String) -> Unit = {},
    val onZhipuApiKeyChange: (String) -> Unit = {},
    val onZhipuPolishModelChange: (String) -> Unit = {},
    val onCustomPolishEndpointChange: (String) -> Unit = {},
    val onCustomPolishApiKeyChange: (String) -> Unit = {},
    val onCustomPolishModelChange: (String) -> Unit = {},
    // ── 录音 ──
    val onSliceDurationChange: (Int) -> Unit = {},
    val onContextEnabledChange: (Boolean) -> Unit = {},
    val onPostPromptChange: (String) -> Unit = {},
    val onEnhancedPostProcessChange: (Boolean) -> Unit = {},
    val onCleanUpEnabledChange: (Boolean) -> Unit = {},
    val onDebugModeChange: (Boolean) -> Unit = {},
    val onDismissKeyboardOnRecordChange: (Boolean) -> Unit = {},
    val onRecentTextInjectionChange: (Boolean) -> Unit = {},
    val onRealtimeTranscribeChange: (Boolean) -> Unit = {},
    val onAlwaysCopyToClipboardChange: (Boolean) -> Unit = {},
    val onShowConfirmOnPanelChange: (Boolean) -> Unit = {},
    val onConfirmAutoDismissSecondsChange: (Int) -> Unit = {},
    // ── 对话 ──
    val onChatMemoryEnabledChange: (Boolean) -> Unit = {},
    val onChatSystemPromptChange: (String) -> Unit = {},
    // ── OCR ──
    val onOcrEnabledChange: (Boolean) -> Unit = {},
    val onOcrModelChange: (String) -> Unit = {},
    val onInjectOcrIntoAsrChange: (Boolean) -> Unit = {},
    val onOcrPromptChange: (String) -> Unit = {},
    val onAsrSystemPromptChange: (String) -> Unit = {},
    // ── 授权与辅助 ──
    val onOverlayEnabledChange: (Boolean) -> Unit = {},
    val onBootStartEnabledChange: (Boolean) -> Unit = {},
    // ── 诊断与维护 ──
    val onResetBubblePosition: () -> Unit = {},
    val onRunTests: () -> Unit = {},
    // ── 权限跳转 ──
    val onOpenAppSettings: () -> Unit = {},
    val onOpenOverlaySettings: () -> Unit = {},
    val onOpenAccessibilitySettings: () -> Unit = {},
    // ── 更新与退出 ──
    val onCheckUpdate: () -> Unit = {},
    val onForceQuit: () -> Unit = {},
    // ── 账户 ──
    val onLogout: () -> Unit = {},
    val onShowLoginOptions: () -> Unit = {},
    val onCancelLogin: () -> Unit = {},
    val onSignInWithGoogle: () -> Unit = {},
    // ── 同步与备份 ──
    val onSyncNow: () -> Unit = {},
    val onToggleAutoSync: (Boolean) -> Unit = {},
    val onExportXlsx: () -> Unit = {},
    val onExportFullBackup: () -> Unit = {},
    val onImportToLocal: () -> Unit = {},
    val onImportBackup: () -> Unit = {},
    val onRequestDedup: () -> Unit = {},
    val onDismissDedup: () -> Unit = {},
    val onConfirmDedup: () -> Unit = {},
    val onRequestMirror: () -> Unit = {},
    val onDismissMirror: () -> Unit = {},
    val onConfirmMirror: () -> Unit = {},
    val onStopSync: () -> Unit = {}
)
