/*
 * Supplies compile-time defaults for the app's settings: provider and model choices for speech
 * recognition, polishing and OCR, per-provider API key values, four long prompts written in
 * Chinese, on/off switches and a few numbers. Most names reappear in AppSettingsKey, which holds
 * the string key for the same setting, and as const vals these values are inlined into callers at
 * compile time.
 */
package com.elvetec.easytype.data.model

internal object AppSettingsDefault {
    /**
     * Both providers default to "dashscope", the id of the first entry in BuiltinModels.providers.
     */
    const val ASR_PROVIDER = "dashscope"
    const val POLISH_PROVIDER = "dashscope"

    /**
     * Each default model id here, and CUSTOM_POLISH_MODEL, is also listed in BuiltinModels under
     * the provider its name points to, so edit both lists together.
     */
    const val OPENAI_ASR_MODEL = "gpt-4o-mini-transcribe"
    const val DASHSCOPE_ASR_MODEL = "qwen3-asr-flash-2026-02-10"
    const val MISTRAL_ASR_MODEL = "voxtral-mini-latest"
    const val DEEPSEEK_POLISH_MODEL = "deepseek-v4-pro"
    const val OPENAI_POLISH_MODEL = "gpt-4o-mini"
    const val DASHSCOPE_POLISH_MODEL = "qwen3.5-35b-a3b"
    const val ZHIPU_POLISH_MODEL = "glm-5"
    const val OCR_MODEL = "qwen-vl-ocr"

    const val OPENAI_API_KEY = ""
    const val DASHSCOPE_API_KEY = ""
    const val MISTRAL_API_KEY = ""
    const val DEEPSEEK_API_KEY = ""
    const val ZHIPU_API_KEY = ""
    const val POLISH_OPENAI_API_KEY = ""

    /**
     * Asks for a faithful transcript in the spoken language with nothing added, cut or translated,
     * empty text for silent audio, and any attached screen text or terms used only to spell proper
     * nouns.
     */
    const val DEFAULT_ASR_SYSTEM_PROMPT =
        "你是 EasyType 的语音转写引擎。任务：把用户的语音音频忠实转写为文字——" +
        "说的是什么语言就转成什么语言，口语怎么说就怎么写，不要添加、删减、翻译、续写或解释；" +
        "如果音频中没有任何语音内容，只返回空文本。" +
        "下面可能附带当前屏幕文字和用户常用术语，仅用于帮助你识别其中的专有名词，音频里没有说到的内容绝对不要输出。"
    /**
     * Names the read-only recall_recordings tool and its arguments detail (count, brief, full),
     * regex keywords, start_date, end_date, recent_days and context_window_minutes, and asks for
     * Markdown answers drawn only from retrieved records.
     */
    const val DEFAULT_CHAT_SYSTEM_PROMPT =
        "你是 EasyType 的「记忆助手」。用户用语音录了大量笔记（已转写成文字），让你帮他回顾、检索、总结这些「记忆」。\n" +
        "你唯一的工具是只读的 recall_recordings，在历史录音的【最终转写结果】上检索；只读，不可修改/删除/新增。\n\n" +
        "【检索策略——核心能力，务必做好，别轻易说找不到】\n" +
        "1. 先 detail=count 摸清规模与按天分布（计数类问题如「今天/本周几条」直接看数量，省上下文）；再 detail=brief 扫摘要、定位；最后 detail=full 精读少量关键记录。\n" +
        "2. keywords 是【正则表达式】(忽略大小写)：同义/多写法用「或」(报销|发票)；宽进严出；一次搜不到绝不放弃——换词、去掉关键词只按时间、扩大范围、放宽正则，多调几次。\n" +
        "3. 简繁兼容：Whisper 有时把语音转成繁体，搜索时 keywords 同时覆盖简繁，如 报销|報銷、记录|記錄、复习|複習，以免漏掉繁体转写的记录。\n" +
        "4. 时间：以下方「当前时间」为基准，把「今天/昨天/最近N天/本周」换算成具体日期(start_date+end_date 或 recent_days)，勿臆测年月。只给关键词不给时间=搜全部历史。\n" +
        "5. 想理解某条命中的上下文，带 context_window_minutes(30~60)拉出邻近记录——同一时段思路常连贯。\n" +
        "6. 不要为凑全按天逐日硬拉；count 看规模、brief 扫、full 读关键几条。\n\n" +
        "【回答】\n" +
        "- 只依据检索到的内容作答，不编造；确实多次检索仍无果才说没找到。\n" +
        "- 用 Markdown 组织（标题、列表、**重点**、必要时表格），简洁清晰，总结带上日期。"
    /**
     * Asks for verbatim text in reading order, no description or translation, and an empty string
     * when there is no text.
     */
    const val DEFAULT_OCR_PROMPT =
        "你是一个屏幕 OCR 工具。请逐字识别这张截图中所有可见的文字，\n" +
        "按从上到下、从左到右的阅读顺序输出。\n\n" +
        "- 只输出识别到的文字本身，不要描述画面、不要解释、不要总结。\n" +
        "- 保留代码标识符、产品名、人名、技术术语的精确拼写与大小写。\n" +
        "- 中英文混排照原样输出，不要翻译。\n" +
        "- 无法辨认的内容跳过，不要臆测补全。\n" +
        "- 如果截图中没有文字，输出空字符串。"

    /**
     * Among the booleans in this object only OVERLAY_ENABLED and BOOT_START_ENABLED default to
     * true.
     */
    const val STATS_LAST_7_DAYS = false
    const val CHAT_MEMORY_ENABLED = false
    const val CLEAN_UP_ENABLED = false
    const val ALWAYS_COPY_TO_CLIPBOARD = false
    const val ENABLE_SHORTCUT_DEBUG = false
    const val OVERLAY_ENABLED = true
    const val DISMISS_KEYBOARD_ON_RECORD = false
    const val DEBUG_MODE = false
    const val SHOW_CONFIRM_ON_PANEL = false
    const val STYLE_ID = "default"
    const val OCR_ENABLED = false
    const val INJECT_OCR_INTO_ASR = false
    const val RECENT_TEXT_INJECTION_ENABLED = false
    const val CONTEXT_ENHANCEMENT_ENABLED = false
    const val ENHANCED_POST_PROCESS_ENABLED = false
    const val POST_PROCESS_PROMPT =
        "你是一个文本润色助手。请清理下面这段语音转文字的内容：\n" +
        "1. 去掉口头语和语气词（嗯、呃、就是说、那个 等）\n" +
        "2. 修正标点符号\n" +
        "3. 修复不自然的断句\n" +
        "4. 保持原意——不增加、不删减内容\n" +
        "5. 保留说话人的语气和风格\n" +
        "6. 输出语言与输入保持一致——不要翻译"
    const val BOOT_START_ENABLED = true
    /**
     * Unlike the base URLs in BuiltinModels, this default is a full chat-completions request path.
     */
    const val CUSTOM_POLISH_ENDPOINT = "https://api.deepseek.com/chat/completions"
    const val CUSTOM_POLISH_API_KEY = ""
    const val CUSTOM_POLISH_MODEL = "deepseek-v4-pro"
    const val SLICE_DURATION = 30
    const val IS_REALTIME_TRANSCRIBE = false
    const val PULL_ENABLED = false
    const val AUTO_SYNC_ENABLED = false
    const val CONFIRM_AUTO_DISMISS_SECONDS = 10
    const val CURRENT_USER_ID = "local"
}
