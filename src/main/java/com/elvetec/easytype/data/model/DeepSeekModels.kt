package com.elvetec.easytype.data.model

/**
 * DeepSeek V4 系列模型常量与 ID 迁移。
 */
object DeepSeekModels {
    /** 旧 ID，运行时一律归一化到 [V4_PRO_ID]。 */
    const val LEGACY_CHAT_ID = "deepseek-chat"

    /** DeepSeek V4 Pro。 */
    const val V4_PRO_ID = "deepseek-v4-pro"

    /** 展示名（与 [V4_PRO_ID] 配对）。 */
    const val V4_PRO_NAME = "DeepSeek V4 Pro"

    /** 将旧 ID [DeepSeekModels.LEGACY_CHAT_ID] 归一化为 [DeepSeekModels.V4_PRO_ID]，其它 ID 原样返回。 */
    fun migrateLegacyId(id: String): String =
        if (id == LEGACY_CHAT_ID) V4_PRO_ID else id
}
