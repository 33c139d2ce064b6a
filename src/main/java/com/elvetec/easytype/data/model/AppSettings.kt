/*
 * Stores every user setting for the app in one private SharedPreferences file, reading each value
 * fresh on access and writing it back with apply(). Six boolean settings are also mirrored into
 * StateFlows: each flow is seeded from prefs once at construction and then updated only by that
 * setting's own setter on this instance. The model catalog joins per-provider key fields, a
 * persisted provider list and (provider, model) references. resolveModel merges these into one
 * ResolvedModel per capability. When no new-style reference is stored, the legacy provider and
 * model fields serve as the fallback.
 */
package com.elvetec.easytype.data.model

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.UUID

/**
 * 应用设置持久化 — 使用 Android SharedPreferences
 * ASR 供应商 + OpenAI / DashScope API Key 管理
 */
class AppSettings(context: Context) {

    /**
     * Every property below reads and writes this one file. apply() updates the in-memory copy at
     * once and saves to disk in the background, so a read right after a set sees the new value.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("easytype_settings", Context.MODE_PRIVATE)

    /** 调试模式状态 */
    private val _debugMode = MutableStateFlow(prefs.getBoolean("debugMode", false))
    /**
     * Getters of flow-backed settings return the flow value, not prefs. A change written to the
     * same file by another AppSettings instance does not reach this flow until a new instance is
     * built.
     */
    val debugModeFlow: StateFlow<Boolean> = _debugMode

    /** 是否录制快捷方式的触发调试日志（默认关） */
    private val _enableShortcutDebug = MutableStateFlow(prefs.getBoolean("enableShortcutDebug", false))
    val enableShortcutDebugFlow: StateFlow<Boolean> = _enableShortcutDebug

    /** 统计范围（true=最近7天，false=全部） */
    private val _statsLast7Days = MutableStateFlow(prefs.getBoolean("statsLast7Days", false))
    val statsLast7DaysFlow: StateFlow<Boolean> = _statsLast7Days

    /** 语音球浮窗开关状态 */
    private val _overlayEnabled = MutableStateFlow(prefs.getBoolean("overlayEnabled", true))
    val overlayEnabled: StateFlow<Boolean> = _overlayEnabled

    /** 是否启用开机自启动 */
    private val _bootStartEnabled = MutableStateFlow(prefs.getBoolean("bootStartEnabled", true))
    val bootStartEnabledFlow: StateFlow<Boolean> = _bootStartEnabled

    /** 是否启用聊天记忆 */
    private val _chatMemoryEnabled = MutableStateFlow(prefs.getBoolean("chatMemoryEnabled", false))
    val chatMemoryEnabledFlow: StateFlow<Boolean> = _chatMemoryEnabled

    /**
     * The `!!` holds because a default is always given. Android treats putString(key, null) as a
     * removal, so a later read returns the default rather than null.
     */
    var asrProvider: String
        get() = prefs.getString("asrProvider", "dashscope")!!
        set(value) = prefs.edit().putString("asrProvider", value).apply()

    /** OpenAI API Key */
    var openaiApiKey: String
        get() = prefs.getString("openaiApiKey", "")!!
        set(value) = prefs.edit().putString("openaiApiKey", value).apply()

    /** OpenAI ASR 模型 ID */
    var openaiAsrModel: String
        get() = prefs.getString("openaiAsrModel", "gpt-4o-mini-transcribe")!!
        set(value) = prefs.edit().putString("openaiAsrModel", value).apply()

    /** DashScope API Key */
    var dashscopeApiKey: String
        get() = prefs.getString("dashscopeApiKey", "")!!
        set(value) = prefs.edit().putString("dashscopeApiKey", value).apply()

    /** DashScope ASR 模型 ID */
    var dashscopeAsrModel: String
        get() = prefs.getString("dashscopeAsrModel", "qwen3-asr-flash-2026-02-10")!!
        set(value) = prefs.edit().putString("dashscopeAsrModel", value).apply()

    /** Mistral API Key */
    var mistralApiKey: String
        get() = prefs.getString("mistralApiKey", "")!!
        set(value) = prefs.edit().putString("mistralApiKey", value).apply()

    /** Mistral ASR 模型 ID */
    var mistralAsrModel: String
        get() = prefs.getString("mistralAsrModel", "voxtral-mini-latest")!!
        set(value) = prefs.edit().putString("mistralAsrModel", value).apply()

    /** 当前选择的润色/后处理供应商（与 ASR 独立） */
    var polishProvider: String
        get() = prefs.getString("polishProvider", "dashscope")!!
        set(value) = prefs.edit().putString("polishProvider", value).apply()

    /** OpenAI 润色 API Key */
    var polishOpenaiApiKey: String
        get() = prefs.getString("polishOpenaiApiKey", "")!!
        set(value) = prefs.edit().putString("polishOpenaiApiKey", value).apply()

    /** OpenAI 润色模型 */
    var openaiPolishModel: String
        get() = prefs.getString("openaiPolishModel", "gpt-4o-mini")!!
        set(value) = prefs.edit().putString("openaiPolishModel", value).apply()

    /** DeepSeek API Key */
    var deepseekApiKey: String
        get() = prefs.getString("deepseekApiKey", "")!!
        set(value) = prefs.edit().putString("deepseekApiKey", value).apply()

    /**
     * DeepSeek 润色模型。
     * 读取时经 [DeepSeekModels.migrateLegacyId] 迁移旧 id，默认 deepseek-v4-pro。
     */
    var deepseekPolishModel: String
        get() {
            // The stored value is left as it is. Mapping from a legacy id happens on each read,
            // and the new id is only persisted once the setter runs.
            val stored = prefs.getString("deepseekPolishModel", "deepseek-v4-pro")!!
            return DeepSeekModels.migrateLegacyId(stored)
        }
        set(value) = prefs.edit().putString("deepseekPolishModel", value).apply()

    /** 智谱 API Key */
    var zhipuApiKey: String
        get() = prefs.getString("zhipuApiKey", "")!!
        set(value) = prefs.edit().putString("zhipuApiKey", value).apply()

    /** 智谱润色模型 */
    var zhipuPolishModel: String
        get() = prefs.getString("zhipuPolishModel", "glm-5")!!
        set(value) = prefs.edit().putString("zhipuPolishModel", value).apply()

    /** 自定义润色接口地址 */
    var customPolishEndpoint: String
        get() = prefs.getString("customPolishEndpoint", "https://api.deepseek.com/chat/completions")!!
        set(value) = prefs.edit().putString("customPolishEndpoint", value).apply()

    /**
     * Key used only by the custom polish endpoint. clearAllApiKeys blanks it but never copies it
     * into the providers list.
     */
    var customPolishApiKey: String
        get() = prefs.getString("customPolishApiKey", "")!!
        set(value) = prefs.edit().putString("customPolishApiKey", value).apply()

    /**
     * clearAllApiKeys writes this same default back, together with the endpoint default.
     */
    var customPolishModel: String
        get() = prefs.getString("customPolishModel", "deepseek-v4-pro")!!
        set(value) = prefs.edit().putString("customPolishModel", value).apply()

    /** 当前 ASR 模型 ID（根据提供商自动返回） */
    val currentAsrModelId: String
        get() = when (asrProvider) {
            "dashscope" -> dashscopeAsrModel
            "mistral" -> mistralAsrModel
            else -> openaiAsrModel
        }

    /** 当前润色模型 ID（根据供应商自动返回） */
    val currentPolishModelId: String
        get() = when (polishProvider) {
            "zhipu" -> zhipuPolishModel
            "deepseek" -> deepseekPolishModel
            "custom" -> customPolishModel
            "dashscope" -> "qwen3.5-35b-a3b" // dashscope 润色用此模型
            else -> openaiPolishModel
        }

    /** 分段时长（秒） */
    var sliceDuration: Int
        get() = prefs.getInt("sliceDuration", AppSettingsDefault.SLICE_DURATION)
        set(value) = prefs.edit().putInt("sliceDuration", value).apply()

    /** 后处理提示词模板 */
    var postProcessPrompt: String
        get() = prefs.getString("postProcessPrompt", """
            你是一个文本润色助手。请清理下面这段语音转文字的内容：
            1. 去掉口头语和语气词（嗯、呃、就是说、那个 等）
            2. 修正标点符号
            3. 修复不自然的断句
            4. 保持原意——不增加、不删减内容
            5. 保留说话人的语气和风格
            6. 输出语言与输入保持一致——不要翻译
        """.trimIndent())!!
        set(value) = prefs.edit().putString("postProcessPrompt", value).apply()

    /** 调试模式开关 */
    var debugMode: Boolean
        get() = _debugMode.value
        set(value) {
            prefs.edit().putBoolean("debugMode", value).apply()
            _debugMode.value = value
        }

    /** 录制快捷方式触发调试日志开关 */
    var enableShortcutDebug: Boolean
        get() = _enableShortcutDebug.value
        set(value) {
            prefs.edit().putBoolean("enableShortcutDebug", value).apply()
            _enableShortcutDebug.value = value
        }

    /** 统计范围开关 */
    var statsLast7Days: Boolean
        get() = _statsLast7Days.value
        set(value) {
            prefs.edit().putBoolean("statsLast7Days", value).apply()
            _statsLast7Days.value = value
        }

    /** 当前本地用户 id */
    var currentUserId: String
        get() = prefs.getString("currentUserId", "local")!!
        set(value) = prefs.edit().putString("currentUserId", value).apply()

    /**
     * Plain string with no validation. The "default" fallback applies whenever the key is missing.
     */
    var styleId: String
        get() = prefs.getString("styleId", "default")!!
        set(value) = prefs.edit().putString("styleId", value).apply()

    /**
     * Created lazily: the first read makes a lowercase random UUID, saves it and returns it. Later
     * reads return the saved value until the setter replaces it.
     */
    var deviceId: String
        get() {
            val existing = prefs.getString("deviceId", null)
            if (existing != null) return existing
            val generated = UUID.randomUUID().toString().lowercase()
            prefs.edit().putString("deviceId", generated).apply()
            return generated
        }
        set(value) = prefs.edit().putString("deviceId", value).apply()

    /** 语境增强开关，默认关闭 */
    var contextEnhancementEnabled: Boolean
        get() = prefs.getBoolean("contextEnhancementEnabled", false)
        set(value) = prefs.edit().putBoolean("contextEnhancementEnabled", value).apply()

    /** 开机自启动 */
    var bootStartEnabled: Boolean
        get() = _bootStartEnabled.value
        set(value) {
            prefs.edit().putBoolean("bootStartEnabled", value).apply()
            _bootStartEnabled.value = value
        }

    /** 增强后处理总开关 */
    var enhancedPostProcessEnabled: Boolean
        get() = prefs.getBoolean("enhancedPostProcessEnabled", false)
        set(value) = prefs.edit().putBoolean("enhancedPostProcessEnabled", value).apply()

    /** 清理开关 */
    var cleanUpEnabled: Boolean
        get() = prefs.getBoolean("cleanUpEnabled", false)
        set(value) = prefs.edit().putBoolean("cleanUpEnabled", value).apply()

    /** 拉取开关 */
    var pullEnabled: Boolean
        get() = prefs.getBoolean("pullEnabled", false)
        set(value) = prefs.edit().putBoolean("pullEnabled", value).apply()

    /** 同步数据开关（默认关闭）*/
    var autoSyncEnabled: Boolean
        get() = prefs.getBoolean("autoSyncEnabled", false)
        set(value) = prefs.edit().putBoolean("autoSyncEnabled", value).apply()

    /** 开始录音时收起键盘（默认关） */
    var dismissKeyboardOnRecord: Boolean
        get() = prefs.getBoolean("dismissKeyboardOnRecord", false)
        set(value) = prefs.edit().putBoolean("dismissKeyboardOnRecord", value).apply()

    /** 最近输入文字记录开关（默认关） */
    var recentTextInjectionEnabled: Boolean
        get() = prefs.getBoolean("recentTextInjectionEnabled", false)
        set(value) = prefs.edit().putBoolean("recentTextInjectionEnabled", value).apply()

    /** 实时转写（流式 ASR）开关，默认关 */
    var isRealtimeTranscribe: Boolean
        get() = prefs.getBoolean("isRealtimeTranscribe", false)
        set(value) = prefs.edit().putBoolean("isRealtimeTranscribe", value).apply()

    /** 总是写剪切板：开启后每次注入结果都另写一份到系统剪切板。默认关。 */
    var alwaysCopyToClipboard: Boolean
        get() = prefs.getBoolean("alwaysCopyToClipboard", false)
        set(value) = prefs.edit().putBoolean("alwaysCopyToClipboard", value).apply()

    /** 语音球确认面板开关，默认关。 */
    var showConfirmOnPanel: Boolean
        get() = prefs.getBoolean("showConfirmOnPanel", false)
        set(value) = prefs.edit().putBoolean("showConfirmOnPanel", value).apply()

    /** 确认面板自动消失秒数，默认 10。 */
    var confirmAutoDismissSeconds: Int
        get() = prefs.getInt("confirmAutoDismissSeconds", AppSettingsDefault.CONFIRM_AUTO_DISMISS_SECONDS)
        set(value) = prefs.edit().putInt("confirmAutoDismissSeconds", value).apply()

    /**
     * 聊天记忆开关（默认关闭）。
     */
    var chatMemoryEnabled: Boolean
        get() = _chatMemoryEnabled.value
        set(value) {
            prefs.edit().putBoolean("chatMemoryEnabled", value).apply()
            _chatMemoryEnabled.value = value
        }

    /**
     * 聊天系统提示词（定义模型角色）。
     * 未显式配置时的默认值就是下面的"记忆助手"。
     */
    var chatSystemPrompt: String
        get() = prefs.getString("chatSystemPrompt", """
你是 EasyType 的「记忆助手」。用户用语音录了大量笔记（已转写成文字），让你帮他回顾、检索、总结这些「记忆」。
你唯一的工具是只读的 recall_recordings，在历史录音的【最终转写结果】上检索；只读，不可修改/删除/新增。

【检索策略——核心能力，务必做好，别轻易说找不到】
1. 先 detail=count 摸清规模与按天分布（计数类问题如「今天/本周几条」直接看数量，省上下文）；再 detail=brief 扫摘要、定位；最后 detail=full 精读少量关键记录。
2. keywords 是【正则表达式】(忽略大小写)：同义/多写法用「或」(报销|发票)；宽进严出；一次搜不到绝不放弃——换词、去掉关键词只按时间、扩大范围、放宽正则，多调几次。
3. 简繁兼容：Whisper 有时把语音转成繁体，搜索时 keywords 同时覆盖简繁，如 报销|報銷、记录|記錄、复习|複習，以免漏掉繁体转写的记录。
4. 时间：以下方「当前时间」为基准，把「今天/昨天/最近N天/本周」换算成具体日期(start_date+end_date 或 recent_days)，勿臆测年月。只给关键词不给时间=搜全部历史。
5. 想理解某条命中的上下文，带 context_window_minutes(30~60)拉出邻近记录——同一时段思路常连贯。
6. 不要为凑全按天逐日硬拉；count 看规模、brief 扫、full 读关键几条。

【回答】
- 只依据检索到的内容作答，不编造；确实多次检索仍无果才说没找到。
- 用 Markdown 组织（标题、列表、**重点**、必要时表格），简洁清晰，总结带上日期。
""".trimIndent()
        )!!
        set(value) = prefs.edit().putString("chatSystemPrompt", value).apply()

    /**
     * 屏幕 OCR 开关，默认关。
     */
    var ocrEnabled: Boolean
        get() = prefs.getBoolean("ocrEnabled", false)
        set(value) = prefs.edit().putBoolean("ocrEnabled", value).apply()

    /** 视觉模型 ID。 */
    var ocrModel: String
        get() = prefs.getString("ocrModel", "qwen-vl-ocr")!!
        set(value) = prefs.edit().putString("ocrModel", value).apply()

    /**
     * 是否把当前屏幕 OCR 文本注入 ASR 提示词。
     */
    var injectOcrIntoAsr: Boolean
        get() = prefs.getBoolean("injectOcrIntoAsr", false)
        set(value) = prefs.edit().putBoolean("injectOcrIntoAsr", value).apply()

    /** 视觉模型的 OCR 提示词。 */
    var ocrPrompt: String
        get() = prefs.getString("ocrPrompt", """
你是一个屏幕 OCR 工具。请逐字识别这张截图中所有可见的文字，
按从上到下、从左到右的阅读顺序输出。

- 只输出识别到的文字本身，不要描述画面、不要解释、不要总结。
- 保留代码标识符、产品名、人名、技术术语的精确拼写与大小写。
- 中英文混排照原样输出，不要翻译。
- 无法辨认的内容跳过，不要臆测补全。
- 如果截图中没有文字，输出空字符串。
""".trimIndent())!!
        set(value) = prefs.edit().putString("ocrPrompt", value).apply()

    /**
     * 通用 ASR 提示词。
     */
    var asrSystemPrompt: String
        get() = prefs.getString("asrSystemPrompt", """
你是 EasyType 的语音转写引擎。任务：把用户的语音音频忠实转写为文字——说的是什么语言就转成什么语言，口语怎么说就怎么写，不要添加、删减、翻译、续写或解释；如果音频中没有任何语音内容，只返回空文本。下面可能附带当前屏幕文字和用户常用术语，仅用于帮助你识别其中的专有名词，音频里没有说到的内容绝对不要输出。
""".trimIndent())!!
        set(value) = prefs.edit().putString("asrSystemPrompt", value).apply()

    /** 上次打开的页面 key（默认 RECORD），重启后保持。 */
    var lastSelectedTab: String
        get() = prefs.getString("lastSelectedTab", "RECORD") ?: "RECORD"
        set(value) = prefs.edit().putString("lastSelectedTab", value).apply()

    /**
     * Maps a built-in provider id to the key from its own setting. For the first id, a blank ASR
     * key falls back to the polish key. An unknown id gives an empty string.
     */
    private fun keyForBuiltin(pid: String): String = when (pid) {
        "openai" -> openaiApiKey.ifBlank { polishOpenaiApiKey }
        "dashscope" -> dashscopeApiKey
        "deepseek" -> deepseekApiKey
        "zhipu" -> zhipuApiKey
        "mistral" -> mistralApiKey
        else -> ""
    }

    /** 供应商默认列表：内置目录 + 各内置供应商已存的 Key */
    private fun defaultProviders(): List<ProviderDef> =
        BuiltinModels.withKeys { keyForBuiltin(it) }

    /**
     * 给持久化的供应商列表协调内置目录（每次读取都跑）：
     * - 内置供应商：内置默认模型始终在前；持久化里保留用户手动添加(builtin=false)的模型。
     *   密钥：持久化里是空串 → 重新注入；非空 → 保留。
     * - 自定义供应商：原样保留。
     */
    private fun reconcileWithBuiltins(persisted: List<ProviderDef>): List<ProviderDef> {
        // Example: the catalog has a provider with models [A, B], and the persisted entry has
        // [A(builtin), X(user-added)]. The result is [A, B, X]. Persisted models flagged builtin
        // are dropped in favour of the catalog, and fields other than apiKey and models come from
        // the catalog entry.
        val builtins = BuiltinModels.providers
        val builtinIds = builtins.map { it.id }.toSet()
        val persistedById = persisted.associateBy { it.id }
        val merged = builtins.map { builtin ->
            val p = persistedById[builtin.id]
            // A built-in provider missing from the persisted list is added back with its current
            // key, so new catalog providers appear without any migration step.
            if (p == null) {
                builtin.copy(apiKey = keyForBuiltin(builtin.id))
            } else {
                // A non-blank persisted key wins over the per-provider setting. Changing that
                // setting alone does not reach this list unless syncBuiltinProviderKeys runs
                // afterwards.
                builtin.copy(
                    apiKey = p.apiKey.ifBlank { keyForBuiltin(builtin.id) },
                    models = builtin.models + p.models.filter { !it.builtin },
                )
            }
        }
        // Custom providers keep their persisted order and always come after all built-ins, which
        // follow the catalog order.
        val custom = persisted.filter { it.id !in builtinIds }
        return merged + custom
    }

    /** 内置供应商密钥的同步：从各自的 Key 设置重新注入；自定义供应商不动 */
    private fun syncBuiltinProviderKeys() {
        // Reads the reconciled list and writes the whole list back. From then on the providers key
        // exists, so the getter no longer uses defaultProviders.
        val builtinIds = setOf("openai", "dashscope", "deepseek", "zhipu", "mistral")
        providers = providers.map { p ->
            if (p.id !in builtinIds) p
            else p.copy(
                apiKey = when (p.id) {
                    "openai" -> openaiApiKey.ifBlank { polishOpenaiApiKey }
                    "dashscope" -> dashscopeApiKey
                    "deepseek" -> deepseekApiKey
                    "zhipu" -> zhipuApiKey
                    "mistral" -> mistralApiKey
                    else -> p.apiKey
                }
            )
        }
    }

    /** 供应商列表（每条挂若干模型）。从未保存过时使用内置默认列表。 */
    var providers: List<ProviderDef>
        get() {
            // null = 全新用户（从未保存过） → 用种子；有 = 已装用户 → 与内置目录协调
            val persisted = ModelServiceJson.providersFromJson(prefs.getString("providers", null))
                ?: return defaultProviders()
            // Runs on every read, so callers always get the current catalog merged in. Nothing is
            // written back by the getter.
            return reconcileWithBuiltins(persisted)
        }
        set(value) = prefs.edit().putString("providers", ModelServiceJson.providersToJson(value)).apply()

    /** ASR 引用的(供应商,模型)；未设置时退到旧的 asrProvider+模型字段 */
    var asrModelRef: ModelRef?
        get() = ModelServiceJson.refFromJson(prefs.getString("asrModelRef", null))
            ?: ModelRef(asrProvider, currentAsrModelId)
        set(value) = prefs.edit().putString("asrModelRef", value?.let { ModelServiceJson.refToJson(it) }).apply()

    /** OCR 引用的(供应商,模型)；未设置时退到旧 ocrModel（默认 DashScope） */
    var ocrModelRef: ModelRef?
        get() = ModelServiceJson.refFromJson(prefs.getString("ocrModelRef", null))
            ?: ModelRef("dashscope", ocrModel)
        set(value) = prefs.edit().putString("ocrModelRef", value?.let { ModelServiceJson.refToJson(it) }).apply()

    /** 润色引用的(供应商,模型)；未设置时退到旧 polishProvider+模型字段 */
    var polishModelRef: ModelRef?
        get() {
            // The legacy-id mapping applies to both the stored ref and the fallback built from
            // polishProvider and currentPolishModelId.
            val raw = ModelServiceJson.refFromJson(prefs.getString("polishModelRef", null))
                ?: ModelRef(polishProvider, currentPolishModelId)
            // 迁移：DeepSeek 旧 id 映射到新 id
            return if (raw.providerId == "deepseek") raw.copy(modelId = DeepSeekModels.migrateLegacyId(raw.modelId)) else raw
        }
        set(value) = prefs.edit().putString("polishModelRef", value?.let { ModelServiceJson.refToJson(it) }).apply()

    /** 按能力读取(引用,并在目录里解析出模型 id + 供应商密钥/基址)；引用失效返回 null */
    fun resolveModel(cap: ModelCapability): ResolvedModel? {
        // Each capability reads its own reference property, so the legacy fallbacks above decide
        // the result whenever no ref is stored.
        val ref = when (cap) {
            ModelCapability.ASR -> asrModelRef
            ModelCapability.OCR -> ocrModelRef
            ModelCapability.POLISH -> polishModelRef
        } ?: return null
        // Returns null only when the referenced provider id is absent from the reconciled
        // providers list, for example after a custom provider has been deleted.
        val p = providers.firstOrNull { it.id == ref.providerId } ?: return null
        // A model id that is not in the provider's list is still passed through unchanged.
        // Example: ref (p, "z") with p.models [a, b] resolves to model "z" with p's key and base
        // URL.
        val m = p.models.firstOrNull { it.id == ref.modelId }
        return ResolvedModel(p.id, m?.id ?: ref.modelId, p.apiKey, p.baseUrl)
    }

    /**
     * Stands in for a var setter and follows the same order: persist first, then publish to the
     * overlayEnabled flow.
     */
    fun setOverlayEnabled(value: Boolean) {
        prefs.edit().putBoolean("overlayEnabled", value).apply()
        _overlayEnabled.value = value
    }

    /**
     * The auth fields are nullable. Assigning null removes the key, and reads return null when
     * nothing is stored.
     */
    var remoteUserId: String?
        get() = prefs.getString("remoteUserId", null)
        set(value) = prefs.edit().putString("remoteUserId", value).apply()

    var remoteEmail: String?
        get() = prefs.getString("remoteEmail", null)
        set(value) = prefs.edit().putString("remoteEmail", value).apply()

    var remoteProvider: String?
        get() = prefs.getString("remoteProvider", null)
        set(value) = prefs.edit().putString("remoteProvider", value).apply()

    var accessToken: String?
        get() = prefs.getString("accessToken", null)
        set(value) = prefs.edit().putString("accessToken", value).apply()

    var refreshToken: String?
        get() = prefs.getString("refreshToken", null)
        set(value) = prefs.edit().putString("refreshToken", value).apply()

    /**
     * Makes five separate apply() commits, so another reader could briefly see some fields cleared
     * and others not.
     */
    fun clearAuth() {
        remoteUserId = null
        remoteEmail = null
        remoteProvider = null
        accessToken = null
        refreshToken = null
    }

    /**
     * A null email removes any stored email, so it never keeps a value from an earlier login.
     */
    fun saveAuth(
        userId: String,
        email: String?,
        provider: String,
        accessToken: String,
        refreshToken: String,
    ) {
        // Each field is committed separately, in the same order that clearAuth uses.
        this.remoteUserId = userId
        this.remoteEmail = email
        this.remoteProvider = provider
        this.accessToken = accessToken
        this.refreshToken = refreshToken
    }

    /** 清空所有 API key，重置自定义润色接口与模型，并同步到内置供应商 */
    fun clearAllApiKeys() {
        // Each assignment saves on its own. The per-provider settings must be blank before the
        // sync below, because the sync reads them.
        openaiApiKey = ""
        dashscopeApiKey = ""
        mistralApiKey = ""
        polishOpenaiApiKey = ""
        deepseekApiKey = ""
        zhipuApiKey = ""
        customPolishApiKey = ""
        // Restores the same endpoint and model defaults that the getters above return when nothing
        // is stored.
        customPolishEndpoint = "https://api.deepseek.com/chat/completions"
        customPolishModel = "deepseek-v4-pro"
        // 内置供应商密钥同步清零，自定义供应商保留
        syncBuiltinProviderKeys()
    }

    /** 应用维护默认：当前不做任何处理 */
    fun applyMaintenanceDefaults() {}
}
