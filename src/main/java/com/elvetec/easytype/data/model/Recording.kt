/*
 * Holds one recording's state: a fixed id, owner, device and creation time, plus mutable status,
 * duration, slice count, raw, cleaned and human-corrected text, polish settings, error and
 * deletion time.
 */
package com.elvetec.easytype.data.model

import java.util.UUID

/**
 * Defaults give a new instance a lowercase random UUID, userId "local", createdAt and updatedAt
 * from the clock in milliseconds, status RECORDING, polishMode NONE and dirty true.
 */
data class Recording(
    val id: String = UUID.randomUUID().toString().lowercase(),
    val userId: String = "local",
    val createdAt: Long = System.currentTimeMillis(),
    var duration: Double? = null,
    var status: RecordingStatus = RecordingStatus.RECORDING,
    var sliceCount: Int = 0,
    var rawText: String? = null,
    var cleanedText: String? = null,
    var provider: String? = null,
    val deviceId: String? = null,
    var error: String? = null,
    var deletedAt: Long? = null,
    var updatedAt: Long = System.currentTimeMillis(),
    var dirty: Boolean = true,
    var contextText: String? = null,
    var postProcessRawOutput: String? = null,
    var humanCorrectedText: String? = null,
    var polishMode: com.elvetec.easytype.data.model.PolishMode = com.elvetec.easytype.data.model.PolishMode.NONE,
    var polishModelRef: String? = null,
    var debugInfo: String? = null,
)
