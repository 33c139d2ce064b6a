/*
 * Maps each setting to its string key, grouped as model choice, API keys, prompts, switches,
 * custom polish endpoint, recording options and auth/sync state. The string value, not the
 * constant name, identifies a setting, so a constant can be renamed freely but altering its string
 * makes it a different setting. Most names match a default in AppSettingsDefault; the model refs,
 * LAST_SELECTED_TAB, PROVIDERS, tokens and device id have none there.
 */
package com.elvetec.easytype.data.model

internal object AppSettingsKey {
    const val OCR_MODEL_REF = "ocrModelRef"
    const val POLISH_MODEL_REF = "polishModelRef"
    const val ASR_MODEL_REF = "asrModelRef"
    const val ASR_PROVIDER = "asrProvider"
    const val POLISH_PROVIDER = "polishProvider"

    const val OPENAI_ASR_MODEL = "openaiAsrModel"
    const val DASHSCOPE_ASR_MODEL = "dashscopeAsrModel"
    const val MISTRAL_ASR_MODEL = "mistralAsrModel"
    const val DEEPSEEK_POLISH_MODEL = "deepseekPolishModel"
    const val OPENAI_POLISH_MODEL = "openaiPolishModel"
    const val ZHIPU_POLISH_MODEL = "zhipuPolishModel"
    const val OCR_MODEL = "ocrModel"

    const val OPENAI_API_KEY = "openaiApiKey"
    const val DASHSCOPE_API_KEY = "dashscopeApiKey"
    const val MISTRAL_API_KEY = "mistralApiKey"
    const val DEEPSEEK_API_KEY = "deepseekApiKey"
    const val ZHIPU_API_KEY = "zhipuApiKey"
    /**
     * Kept apart from OPENAI_API_KEY under its own string, so the two entries can hold different
     * values.
     */
    const val POLISH_OPENAI_API_KEY = "polishOpenaiApiKey"

    /**
     * Three of these prompt keys drop the DEFAULT_ prefix their counterparts carry in
     * AppSettingsDefault; POST_PROCESS_PROMPT keeps the same name in both.
     */
    const val ASR_SYSTEM_PROMPT = "asrSystemPrompt"
    const val CHAT_SYSTEM_PROMPT = "chatSystemPrompt"
    const val POST_PROCESS_PROMPT = "postProcessPrompt"
    const val OCR_PROMPT = "ocrPrompt"

    const val OCR_ENABLED = "ocrEnabled"
    const val CHAT_MEMORY_ENABLED = "chatMemoryEnabled"
    const val INJECT_OCR_INTO_ASR = "injectOcrIntoAsr"
    const val RECENT_TEXT_INJECTION_ENABLED = "recentTextInjectionEnabled"
    const val CONTEXT_ENHANCEMENT_ENABLED = "contextEnhancementEnabled"
    const val ENHANCED_POST_PROCESS_ENABLED = "enhancedPostProcessEnabled"

    const val BOOT_START_ENABLED = "bootStartEnabled"
    const val CLEAN_UP_ENABLED = "cleanUpEnabled"
    const val ALWAYS_COPY_TO_CLIPBOARD = "alwaysCopyToClipboard"
    const val ENABLE_SHORTCUT_DEBUG = "enableShortcutDebug"
    const val OVERLAY_ENABLED = "overlayEnabled"
    const val DISMISS_KEYBOARD_ON_RECORD = "dismissKeyboardOnRecord"
    const val DEBUG_MODE = "debugMode"
    const val SHOW_CONFIRM_ON_PANEL = "showConfirmOnPanel"
    const val STYLE_ID = "styleId"
    const val STATS_LAST_7_DAYS = "statsLast7Days"
    const val LAST_SELECTED_TAB = "lastSelectedTab"

    const val CUSTOM_POLISH_ENDPOINT = "customPolishEndpoint"
    const val CUSTOM_POLISH_API_KEY = "customPolishApiKey"
    const val CUSTOM_POLISH_MODEL = "customPolishModel"

    const val SLICE_DURATION = "sliceDuration"
    const val IS_REALTIME_TRANSCRIBE = "isRealtimeTranscribe"

    // Auth / sync switches
    const val PROVIDERS = "providers"
    /**
     * CURRENT_USER_ID defaults to "local" in AppSettingsDefault, whereas the remote id, email,
     * provider and tokens below have no defaults there.
     */
    const val CURRENT_USER_ID = "currentUserId"
    const val REMOTE_USER_ID = "remoteUserId"
    const val REMOTE_EMAIL = "remoteEmail"
    const val REMOTE_PROVIDER = "remoteProvider"
    const val ACCESS_TOKEN = "accessToken"
    const val REFRESH_TOKEN = "refreshToken"
    const val DEVICE_ID = "deviceId"
    const val PULL_ENABLED = "pullEnabled"
    const val AUTO_SYNC_ENABLED = "autoSyncEnabled"
    const val CONFIRM_AUTO_DISMISS_SECONDS = "confirmAutoDismissSeconds"
}
