package com.elvetec.easytype.ui

/**
 * A piece of text with the byte offset where it ends.
 *
 * speechStartByte/speechEndByte locate the spoken range; -1 when not set.
 */
data class WhiteSent(
    val text: String,
    val endByte: Int,
    val speechStartByte: Int = -1,
    val speechEndByte: Int = -1,
)
