package com.elvetec.easytype.data.model

/**
 * Slice status enum
 */
enum class SliceStatus {
    /**
     * Default status for new slices, since Slice initialises status to PENDING.
     */
    PENDING,
    PROCESSING,
    COMPLETED,
    FAILED,
    LOST
}
