package com.elvetec.easytype.core.engine

/**
 * Финализированное предложение.
 * speechStartByte/speechEndByte равны -1, если меток времени нет.
 */
data class SentenceMark(
    val text: String,
    val endByte: Int,
    val speechStartByte: Int = -1,
    val speechEndByte: Int = -1,
)
