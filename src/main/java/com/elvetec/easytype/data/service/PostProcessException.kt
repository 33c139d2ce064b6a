package com.elvetec.easytype.data.service

/**
 * Post-processing failure carrying a [debugInfo] text alongside the message
 * and optional cause.
 */
class PostProcessException(
    message: String,
    val debugInfo: String,
    cause: Throwable? = null,
) : Exception(message, cause)
