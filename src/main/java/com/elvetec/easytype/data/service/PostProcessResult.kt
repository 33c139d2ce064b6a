package com.elvetec.easytype.data.service

/** One polish run: the text to keep, the model that wrote it, the context it was given and its raw answer. */
data class PostProcessResult(
    val cleanedText: String,
    val model: String,
    val contextText: String?,
    val rawOutput: String,
    val debugInfo: String,
)
