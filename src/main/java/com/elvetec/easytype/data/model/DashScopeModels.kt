/*
 * Holds a recommended model's id and name. Thinking is turned off only for provider "dashscope"
 * with model ids beginning "qwen3.".
 */
package com.elvetec.easytype.data.model

object DashScopeModels {
    const val QWEN3_5_35B_A3B_ID = "qwen3.5-35b-a3b"
    const val QWEN3_5_35B_A3B_NAME = "Qwen3.5 35B-A3B（推荐润色）"

    /**
     * DashScope 上的 qwen3.x 模型需关闭思考模式。
     */
    fun shouldDisableThinking(providerId: String, modelId: String): Boolean =
        providerId == "dashscope" && modelId.startsWith("qwen3.")
}
