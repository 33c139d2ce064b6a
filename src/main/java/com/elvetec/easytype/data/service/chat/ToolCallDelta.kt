/*
 * One streamed tool-call fragment; a null field means that part is absent.
 */
package com.elvetec.easytype.data.service.chat

internal data class ToolCallDelta(
    val index: Int,
    val id: String?,
    val name: String?,
    val arguments: String?,
)
