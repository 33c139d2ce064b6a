/*
 * Merges field text taken around the cursor with optional screen OCR text into a FinalContext,
 * grading confidence as 5, 3 or 1 depending on how much input is usable. build chooses the context
 * text and the issue notes. withWindowOcr attaches fresh OCR text to an existing result, or to an
 * empty result when there is none.
 */
package com.elvetec.easytype.data.service.context

object FinalContextBuilder {

    /**
     * Limits each side of the cursor to 500 characters, and the fallback without a cursor to 1000.
     */
    private const val MAX_CONTEXT_LENGTH = 500
    /**
     * A cursor offset of 10 or less is treated as unusable.
     */
    private const val CURSOR_NEAR_START_THRESHOLD = 10

    fun build(text: TextContext, ocr: OCRResult?): FinalContext {
        val issues = mutableListOf<String>()
        // OCR text counts only when it is marked available and is non-empty; otherwise it is "".
        val ocrText = if (ocr != null && ocr.isAvailable && ocr.text.isNotEmpty()) ocr.text else ""

        val contextText: String
        val textSource: String
        val confidence: Int

        val fullText = text.fullText
        val cursorOffset = text.cursorOffset

        // Take text on both sides of the cursor, marking the cursor position
        if (!fullText.isNullOrEmpty() && cursorOffset != null && cursorOffset > CURSOR_NEAR_START_THRESHOLD) {
            // Clamping keeps substring from throwing. For example, with a 30-character text and an
            // offset of 80, before is all 30 characters and after is "".
            val offset = cursorOffset.coerceIn(0, fullText.length)
            // For example, an offset of 700 in a 1200-character text gives before = 200..700 and
            // after = 700..1200.
            val before = fullText.substring(maxOf(0, offset - MAX_CONTEXT_LENGTH), offset)
            val after = fullText.substring(offset, minOf(fullText.length, offset + MAX_CONTEXT_LENGTH))
            contextText = "$before[CURSOR]$after"
            textSource = "accessibility"
            confidence = 5
        } else if (!fullText.isNullOrEmpty()) {
            contextText = fullText.take(MAX_CONTEXT_LENGTH * 2)
            textSource = "accessibility"
            confidence = 3
            issues.add("无有效光标位置信息")
        } else {
            contextText = ""
            textSource = "none"
            confidence = 1
            issues.add("无可用输入框文本")
        }

        // OCR text is never merged into contextText; it is only flagged here and carried in
        // windowOCRText.
        if (ocrText.isNotEmpty()) {
            issues.add("附带屏幕 OCR 文本，可能存在识别误差，请谨慎参考")
        }

        return FinalContext(
            contextText = contextText,
            textSource = textSource,
            confidence = confidence,
            windowOCRText = ocrText,
            app = text.appName,
            packageName = text.packageName,
            window = text.windowTitle,
            injectionMethod = "axDirect",
            issues = issues,
        )
    }

    fun withWindowOcr(base: ContextResult?, ocrText: String?): ContextResult? {
        // Null or blank OCR text returns base unchanged, even when base is null.
        val trimmed = ocrText?.trim()?.takeIf { it.isNotEmpty() } ?: return base
        // Without a base, building from an empty TextContext yields source "none" with confidence
        // 1.
        val effectiveBase = base ?: run {
            val context = TextContext.empty()
            val ocr = OCRResult(text = trimmed, confidence = 1f, isAvailable = true)
            ContextResult(
                textContext = context,
                ocrResult = ocr,
                finalContext = build(context, ocr),
            )
        }
        // The existing issues and contextText are not recomputed; only the OCR fields are
        // replaced, with confidence set to 1f.
        return effectiveBase.copy(
            ocrResult = OCRResult(text = trimmed, confidence = 1f, isAvailable = true),
            finalContext = effectiveBase.finalContext.copy(windowOCRText = trimmed),
        )
    }
}
