/*
 * Renders the settings screen in Compose previews from fixed demo data, so each view can be
 * inspected without a running app. The default preview passes a partly filled SettingsUiState to
 * SettingsContent and sets no page. The subpage previews all build their state from
 * richSettingsState, which takes its provider list from sampleProviders and its test rows from
 * sampleTestResults, and they differ only in the page string. The sync preview skips
 * SettingsContent and calls SyncBackupSubpage directly, with a hand-built AccountsUiState and a
 * default SettingsCallbacks.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.ModelDef
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.ProviderDef
import com.elvetec.easytype.data.service.APITester
import com.elvetec.easytype.data.util.SyncManager
import com.elvetec.easytype.ui.AccountsUiState
import com.elvetec.easytype.ui.SettingsCallbacks
import com.elvetec.easytype.ui.SettingsContent
import com.elvetec.easytype.ui.SettingsUiState
import com.elvetec.easytype.ui.SyncBackupSubpage

// ---------- helpers ----------

private fun sampleTestResults(): List<APITester.TestResult> = listOf(
    APITester.TestResult(
        "OpenAI · gpt-4o-mini-transcribe", APITester.Status.SUCCESS, "连接成功", 0.83,
    ),
    APITester.TestResult(
        "DeepSeek · DeepSeek V4 Pro", APITester.Status.FAILURE, "401 Unauthorized：API Key 无效", 0.21,
    ),
    APITester.TestResult(
        "DashScope · qwen3-asr-flash", APITester.Status.PENDING,
    ),
)

// ---------- 默认设置项 ----------

@Preview(name = "Settings · default", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsDefaultPreview() {
    // 有一份“部分配置的 demo 数据”，这样 test results 有内容可看
    val demo = SettingsUiState(
        asrProvider = "openai",
        openaiKey = "sk-demo-openai-key",
        polishKey = "sk-demo-polish-key",
        polishProvider = "openai",
        testResults = sampleTestResults(),
        historySize = 60,
        systemPrompt = "你是一个转写润色助手。",
        sameUsesASRProvider = true,
        capGlobe = true,
        capDoubleShift = true,
    )
    // No page argument is passed, so the page parameter's default in SettingsContent decides which
    // view this preview shows. That view is shown with only the fields set above, and every other
    // field takes its default.
    SettingsContent(
        state = demo,
    )
}

// ---------- 丰富状态（多个 provider 已填 key） ----------

private fun sampleProviders(): List<ProviderDef> = listOf(
    ProviderDef(
        id = "cloud",
        name = "EasyType Cloud",
        baseURL = "https://api.voiceapp.example/v1",
        apiKey = "et-cloud-demo-key",
        needsAPIKey = true,
        models = listOf(
            ModelDef("qwen3-asr-flash", "Qwen3 ASR Flash",
                setOf(ModelCapability.ASR), builtin = true),
            ModelDef("qwen-vl-ocr", "Qwen-VL OCR",
                setOf(ModelCapability.OCR), builtin = true),
            ModelDef("deepseek-v4-pro", "DeepSeek V4 Pro",
                setOf(ModelCapability.POLISH), builtin = true),
        ),
    ),
    ProviderDef(
        id = "dashscope",
        name = "通义千问 DashScope",
        baseURL = "https://dashscope.aliyuncs.com",
        apiKey = "sk-demo-dashscope-key",
        needsAPIKey = true,
        models = listOf(
            ModelDef("qwen3-asr-flash", "qwen3-asr-flash",
                setOf(ModelCapability.ASR), builtin = true),
            ModelDef("qwen-vl-max", "qwen-vl-max",
                setOf(ModelCapability.OCR, ModelCapability.POLISH), builtin = true),
        ),
    ),
    ProviderDef(
        id = "openai",
        name = "OpenAI",
        baseURL = "https://api.openai.com/v1",
        apiKey = "sk-demo-openai-key",
        needsAPIKey = true,
        models = listOf(
            ModelDef("gpt-4o-mini-transcribe", "gpt-4o-mini-transcribe",
                setOf(ModelCapability.ASR), builtin = true),
            ModelDef("gpt-4o-mini", "gpt-4o-mini",
                setOf(ModelCapability.POLISH, ModelCapability.OCR), builtin = true),
        ),
    ),
    ProviderDef(
        id = "custom-1",
        name = "我的自建网关",
        baseURL = "https://llm.selfhosted.example/v1",
        apiKey = "",
        needsAPIKey = false,
        models = listOf(
            ModelDef("local-whisper", "local-whisper", setOf(ModelCapability.ASR)),
        ),
    ),
)

/**
 * The fields here are kept consistent with sampleProviders. asrKey and polishKey equal the apiKey
 * of the providers named by asrProvider and polishProvider. Each ModelRef pairs a provider id with
 * a model id that this list contains, and that model's capability set holds the role the ref
 * fills. If a provider or model id changes in sampleProviders, these refs must change with it, or
 * they will point at nothing.
 */
private fun richSettingsState(): SettingsUiState = SettingsUiState(
    asrProvider = "dashscope",
    asrKey = "sk-demo-dashscope-key",
    polishProvider = "openai",
    polishKey = "sk-demo-openai-key",
    hotkeySecondaryEnabled = true,
    historySize = 60,
    systemPrompt = "你是一个转写润色助手，请在不改变原意的前提下修正口语化表达、补全标点。",
    includeClipboard = true,
    includeAppName = true,
    autoCapitalize = true,
    alwaysConfirmScreenShare = true,
    screenUserPrompt = "提取图片中的全部文字，按阅读顺序输出，不要额外解释。",

    verifyPrompt = "下面是一段语音，请逐字转写为简体中文。",
    sameUsesHotkeyProvider = true,
    sameUsesASRProvider = false,
    capGlobe = true,
    capDoubleShift = true,

    testResults = sampleTestResults(),
    providers = sampleProviders(),
    asrModel = ModelRef("dashscope", "qwen3-asr-flash"),
    ocrModel = ModelRef("cloud", "qwen-vl-ocr"),
    polishModel = ModelRef("openai", "gpt-4o-mini"),
)

/**
 * Every subpage preview uses a 360 by 800 dp canvas with a background, so the pages can be
 * compared side by side at the same size.
 */
@Preview(name = "Settings · appearance subpage", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsAppearanceSubpagePreview() {
    // page is a plain String, so the compiler does not catch a misspelled page key. A wrong key
    // only shows up when the preview renders.
    SettingsContent(
        state = richSettingsState(),
        page = "appearance",
    )
}

@Preview(name = "Settings · general subpage", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsGeneralSubpagePreview() {
    // richSettingsState() is called again for each preview, so each one gets its own fresh state
    // instance. No mutable objects are shared between previews.
    SettingsContent(
        state = richSettingsState(),
        page = "general",
    )
}

@Preview(name = "Settings · models subpage", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsModelsSubpagePreview() {
    // The models page is the one that shows the full provider catalogue, including the last
    // provider, which has needsAPIKey false and an empty apiKey.
    SettingsContent(
        state = richSettingsState(),
        page = "models",
    )
}

@Preview(name = "Settings · asr subpage", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsAsrSubpagePreview() {
    // The ASR refs in the shared state point at the second provider's first model, whose only
    // capability is ASR.
    SettingsContent(
        state = richSettingsState(),
        page = "asr",
    )
}

@Preview(name = "Settings · polish subpage", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsPolishSubpagePreview() {
    // The polish ref points at a model that has both POLISH and OCR capabilities, so that model
    // qualifies for more than one role.
    SettingsContent(
        state = richSettingsState(),
        page = "polish",
    )
}

@Preview(name = "Settings · screen subpage", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsScreenSubpagePreview() {
    // screenUserPrompt and alwaysConfirmScreenShare are set in the shared state, so this page
    // renders with those values filled in.
    SettingsContent(
        state = richSettingsState(),
        page = "screen",
    )
}

@Preview(name = "Settings · permissions subpage", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsPermissionsSubpagePreview() {
    // The permissions page gets the same rich state as the other pages. Only the page key differs.
    SettingsContent(
        state = richSettingsState(),
        page = "permissions",
    )
}

@Preview(name = "Settings · about subpage", widthDp = 360, heightDp = 800, showBackground = true)
@Composable
fun SettingsAboutSubpagePreview() {
    // The about page completes the set of eight subpage keys given to SettingsContent in this
    // file.
    SettingsContent(
        state = richSettingsState(),
        page = "about",
    )
}

// ---------- 同步与备份 ----------

@Preview(name = "设置 · 同步与备份", widthDp = 393, heightDp = 852)
@Composable
fun SettingsSyncBackupPreview() {
    // This preview uses a 393 by 852 dp canvas and no background, unlike the 360 by 800 settings
    // previews. lastSyncAt is a fixed Long literal, so the rendered sync time stays the same on
    // every run. SettingsCallbacks() is built with no arguments, so every callback takes its
    // declared default.
    SyncBackupSubpage(
        accounts = AccountsUiState(
            userId               = "remote-uid",
            userEmail            = "demo.user@mail.example",
            authProvider         = "google",
            lastSyncStatus       = SyncManager.SyncStatus.SUCCESS,
            lastSyncAt           = 1_718_000_000_000L,
            historyInserted      = 128,
            historySkipped       = 12,
            isSyncWired          = true,
        ),
        callbacks = SettingsCallbacks(),
    )
}
