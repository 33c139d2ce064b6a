/*
 * The four states an RtSeg can take.
 */
package com.elvetec.easytype.core.realtime

enum class RtSegState { REALTIME, PENDING, BATCH, FAILED }
