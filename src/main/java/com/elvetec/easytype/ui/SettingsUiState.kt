/*
 * Holds, as one immutable value, every setting and status the settings UI shows: recognition,
 * polish and OCR choices, feature toggles, permission flags, API test output, on-device model
 * status and account state. Each property has a default, so SettingsUiState() builds a complete
 * state with no arguments. A change is made by producing a new instance, not by mutating this one.
 * The test, edge and Gemma fields hold values of types nested in APITester, EdgeAsrManager and
 * GemmaManager. The account field nests an AccountsUiState with its own defaults.
 */
package com.elvetec.easytype.ui

import com.elvetec.easytype.data.model.EdgeAsrConfig
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.ProviderDef
import com.elvetec.easytype.data.service.APITester
import com.elvetec.easytype.data.service.EdgeAsrManager
import com.elvetec.easytype.data.service.GemmaManager

/**
 * As a data class it compares by value and gets copy(), so state.copy(isTestRunning = true) yields
 * a new object equal to the old one except in that field. The edge and Gemma maps are keyed by a
 * String id. edgeTestingId, edgeRecordingId and the three model references default to null, and
 * every collection defaults to empty, so a fresh state holds no results or statuses until some are
 * supplied. The numeric defaults are 60 for sliceDuration and 10 for confirmAutoDismissSeconds,
 * and bootStartEnabled is the only Boolean that defaults to true.
 */
data class SettingsUiState(
    val styleId: String = "default",
    val statsLast7Days: Boolean = false,

    // ── ASR ───────────────────────────────────────────────────────────────────────────────────────
    val asrProvider: String = "openai",
    val openaiApiKey: String = "",
    val openaiAsrModel: String = "gpt-4o-mini-transcribe",
    val dashscopeApiKey: String = "",
    val dashscopeAsrModel: String = "qwen3-asr-flash",
    val mistralApiKey: String = "",
    val mistralAsrModel: String = "voxtral-mini-latest",

    // Polish
    val polishProvider: String = "openai",
    val polishOpenaiApiKey: String = "",
    val openaiPolishModel: String = "gpt-4o-mini",
    val deepseekApiKey: String = "",
    val deepseekPolishModel: String = "deepseek-v4-pro",
    val zhipuApiKey: String = "",
    val zhipuPolishModel: String = "glm-5",
    val customPolishEndpoint: String = "",
    val customPolishApiKey: String = "",
    val customPolishModel: String = "",

    // ── Advanced sections ─────────────────────────────────────────────────────────────────────────
    val sliceDuration: Int = 60,
    val contextEnabled: Boolean = false,
    val postPrompt: String = "",
    val enhancedPostProcess: Boolean = false,
    val cleanUpEnabled: Boolean = false,

    val debugMode: Boolean = false,
    val dismissKeyboardOnRecord: Boolean = false,
    val recentTextInjection: Boolean = false,
    val realtimeTranscribe: Boolean = false,
    val alwaysCopyToClipboard: Boolean = false,
    val showConfirmOnPanel: Boolean = false,
    val confirmAutoDismissSeconds: Int = 10,
    val chatMemoryEnabled: Boolean = false,
    val chatSystemPrompt: String = "",

    // OCR
    val ocrEnabled: Boolean = false,
    val ocrModel: String = "qwen-vl-ocr",
    val ocrPrompt: String = "",
    val injectOcrIntoAsr: Boolean = false,
    val asrSystemPrompt: String = "",

    // ── System ────────────────────────────────────────────────────────────────────────────────────
    val overlayEnabled: Boolean = false,
    val bootStartEnabled: Boolean = true,
    val micGranted: Boolean = false,
    val overlayGranted: Boolean = false,
    val accessibilityGranted: Boolean = false,

    // ── Test results ─────────────────────────────────────────────────────────────────────────────
    val testResults: List<APITester.TestResult> = emptyList(),
    val isTestRunning: Boolean = false,

    // ── Edge model state ─────────────────────────────────────────────────────────────────────────
    val edgeStatuses: Map<String, EdgeAsrManager.Status> = emptyMap(),
    val edgeTestingId: String? = null,
    val edgeRecordingId: String? = null,
    val edgeTestResults: Map<String, EdgeAsrManager.TestResult> = emptyMap(),
    val edgeTestErrors: Map<String, String> = emptyMap(),
    val edgeConfigs: Map<String, EdgeAsrConfig> = emptyMap(),
    val gemmaStatuses: Map<String, GemmaManager.Status> = emptyMap(),

    // ── Providers and model references ────────────────────────────────────────────────────────────
    val providers: List<ProviderDef> = emptyList(),
    val asrModelRef: ModelRef? = null,
    val ocrModelRef: ModelRef? = null,
    val polishModelRef: ModelRef? = null,

    // ── Account ──────────────────────────────────────────────────────────────────────────────────
    val account: AccountsUiState = AccountsUiState(),
)
