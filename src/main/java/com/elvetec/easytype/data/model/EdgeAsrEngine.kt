package com.elvetec.easytype.data.model

/** 本地 ASR 引擎类型。 */
enum class EdgeAsrEngine {
    /** SenseVoice：非自回归模型。 */
    SENSE_VOICE,
    /** FireRedASR：AED 编解码，自回归解码。 */
    FIRE_RED_ASR,
}
