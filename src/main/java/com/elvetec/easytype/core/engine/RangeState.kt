/*
 * Defines the four values that a Range's state field can hold.
 */
package com.elvetec.easytype.core.engine

enum class RangeState { PENDING, TRANSCRIBING, COMMITTED, FAILED }
