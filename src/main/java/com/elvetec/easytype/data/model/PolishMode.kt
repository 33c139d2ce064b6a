package com.elvetec.easytype.data.model

/**
 * 润色模式。
 *
 *  - [NONE]        不润色，原文直出
 *  - [SIMPLE_RULE] 简单规则
 *  - [LLM]         调用大模型做文本润色
 */
enum class PolishMode { NONE, SIMPLE_RULE, LLM }
