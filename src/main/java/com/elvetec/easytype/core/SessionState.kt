/*
 * Lists five session states; declaration order fixes each constant's ordinal and comparison order.
 */
package com.elvetec.easytype.core

enum class SessionState {
    IDLE,
    RECORDING,
    PAUSED,
    PROCESSING,
    CONFIRMING,
}
