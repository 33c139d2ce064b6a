/*
 * Defines the built-in catalog of five providers, each with an id, a label, a URL and models
 * tagged with ASR, OCR or POLISH capabilities. withKeys returns copies of that list with apiKey
 * set by calling keyOf once per provider id, in list order, leaving providers itself unchanged;
 * for example, keyOf = { "K-" + it } gives the zhipu entry apiKey "K-zhipu".
 */
package com.elvetec.easytype.data.model

/**
 * 内置 provider + model 目录
 */
object BuiltinModels {

    /**
     * Provider ids are the values passed to keyOf, and "dashscope" matches the default ASR and
     * polish provider. Models such as qwen-vl-plus and gpt-4o carry several capabilities instead
     * of being listed once per role.
     */
    val providers = listOf(
        ProviderDef("dashscope", "DashScope", "https://dashscope.aliyuncs.com/compatible-mode/v1", builtin = true,
            models = listOf(
                createModel("qwen3-asr-flash-2026-02-10", arrayOf(ModelCapability.ASR)),
                createModel("qwen3-asr-flash", arrayOf(ModelCapability.ASR)),
                createModel("qwen-vl-ocr", arrayOf(ModelCapability.OCR)),
                createModel("qwen-vl-plus", arrayOf(ModelCapability.OCR, ModelCapability.POLISH)),
                createModel("qwen-vl-max", arrayOf(ModelCapability.OCR, ModelCapability.POLISH)),
                createModel("qwen3.5-35b-a3b", arrayOf(ModelCapability.POLISH), "Qwen3.5 35B-A3B（推荐润色）"),
                createModel("qwen-plus", arrayOf(ModelCapability.POLISH)),
                createModel("qwen-max", arrayOf(ModelCapability.POLISH)),
            )),
        ProviderDef("deepseek", "DeepSeek", "https://api.deepseek.com", builtin = true,
            models = listOf(
                createModel("deepseek-v4-pro", arrayOf(ModelCapability.POLISH), "DeepSeek V4 Pro"),
            )),
        ProviderDef("openai", "OpenAI", "https://api.openai.com/v1", builtin = true,
            models = listOf(
                createModel("gpt-4o-mini-transcribe", arrayOf(ModelCapability.ASR)),
                createModel("gpt-4o-transcribe", arrayOf(ModelCapability.ASR)),
                createModel("whisper-1", arrayOf(ModelCapability.ASR)),
                createModel("gpt-4o-mini", arrayOf(ModelCapability.POLISH)),
                createModel("gpt-4o", arrayOf(ModelCapability.POLISH, ModelCapability.OCR)),
            )),
        ProviderDef("zhipu", "Zhipu", "https://open.bigmodel.cn/api/paas/v4", builtin = true,
            models = listOf(
                createModel("glm-5", arrayOf(ModelCapability.POLISH)),
                createModel("glm-4v", arrayOf(ModelCapability.OCR, ModelCapability.POLISH)),
            )),
        ProviderDef("mistral", "Mistral", "https://api.mistral.ai/v1", builtin = true,
            models = listOf(
                createModel("voxtral-mini-latest", arrayOf(ModelCapability.ASR)),
                createModel("mistral-large-latest", arrayOf(ModelCapability.POLISH)),
            )),
    )

    /**
     * The name falls back to the id, so createModel("glm-5", arrayOf(ModelCapability.POLISH))
     * yields id and name "glm-5"; toSet collapses any repeated capability, and the last argument
     * is always true here.
     */
    private fun createModel(
        id: String,
        caps: Array<ModelCapability>,
        name: String = id,
    ): ModelDef = ModelDef(id, name, caps.toSet(), true)

    /** 按 provider id 填入 API Key 后的 providers 列表 */
    fun withKeys(keyOf: (id: String) -> String): List<ProviderDef> = providers.map { def ->
        def.copy(apiKey = keyOf(def.id))
    }
}
