/*
 * Carries encoded audio with its MIME type, format, byte sizes and preprocessing time.
 */
package com.elvetec.easytype.data.service

data class DashScopeAudioPayload(
    val bytes: ByteArray,
    val mimeType: String,
    val format: String,
    val sourceBytes: Int,
    val wireAudioBytes: Int,
    val preprocessMs: Long
)
