package com.elvetec.easytype.data.model

/** 本地 Gemma 模型支持的模态 */
enum class GemmaModality { TEXT, IMAGE, AUDIO }
