/*
 * Four states a Seg can hold; ordinals follow declaration order.
 */
package com.elvetec.easytype.ui

internal enum class SegState { REALTIME, PENDING, BATCH, FAILED }
