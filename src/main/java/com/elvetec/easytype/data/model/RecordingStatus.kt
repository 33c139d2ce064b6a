/*
 * Lists the six values a recording's status field can take.
 */
package com.elvetec.easytype.data.model

enum class RecordingStatus {
    RECORDING,
    PAUSED,
    RECORDED,
    TRANSCRIBED,
    COMPLETED,
    FAILED
}
