package com.elvetec.easytype.data.model

/**
 * 模型能力标签，用于判断模型能否完成某类任务。
 */
enum class ModelCapability {
    /** 音频转写 */
    ASR,

    /** 视觉 OCR */
    OCR,

    /** 文本润色 */
    POLISH,
}
