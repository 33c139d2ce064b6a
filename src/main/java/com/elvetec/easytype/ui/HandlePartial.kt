/*
 * Replaces the shown in-progress text with the latest partial recognition result.
 */
package com.elvetec.easytype.ui

import androidx.compose.runtime.MutableState

fun handlePartial(text: String, partial: MutableState<String>) { setPartial(partial, text) }
