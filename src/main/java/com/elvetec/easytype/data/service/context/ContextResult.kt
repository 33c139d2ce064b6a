/*
 * Bundles field text, optional OCR output and the merged FinalContext.
 */
package com.elvetec.easytype.data.service.context

data class ContextResult(
    val textContext: TextContext,
    val ocrResult: OCRResult?,
    val finalContext: FinalContext,
)
