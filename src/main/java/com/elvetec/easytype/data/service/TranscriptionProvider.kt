package com.elvetec.easytype.data.service

/**
 * Interface for transcription providers.
 */
interface TranscriptionProvider {
    /**
     * Every hint defaults to null and the result is nullable, so callers must handle no
     * transcript.
     */
    suspend fun transcribe(
        audioData: ByteArray,
        language: String? = null,
        prompt: String? = null,
        screenOcr: String? = null
    ): String?

    val name: String

    /**
     * Returns debug information about the most recent transcribe() call.
     * Providers that don't track this can leave the default (null).
     */
    fun lastDebugInfo(): String? = null
}
