/*
 * Gathers the current text context and a screenshot, then builds the final context from that text
 * plus a default-constructed OCRResult. When a dismiss callback is given, the steps run in order:
 * extract text, dismiss the keyboard, capture. Otherwise extraction and capture run concurrently.
 * Before the screenshot is recycled, a copy may be handed to a background LLM OCR job, which
 * reports its start and result only through onOcrEvent.
 */
package com.elvetec.easytype.data.service.context

import android.graphics.Bitmap
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.service.LlmOcrService
import com.elvetec.easytype.data.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class ContextExtractor(
    private val logger: Logger,
    private val settings: AppSettings? = null,
    private val appScope: CoroutineScope? = null,
    private val llmOcrService: LlmOcrService? = null,
    private val onOcrEvent: ((isProcessing: Boolean, text: String?) -> Unit)? = null
) {

    private val textExtractor = TextExtractor()

    private val screenCapture = ScreenCapture(logger)

    /**
     * 并发执行文本提取和截屏
     * 当 dismissKeyboard 提供时，串行执行：先提取文字，再收键盘，最后截屏
     * OCR 异步启动但不阻塞主流程
     */
    suspend fun extract(dismissKeyboard: (suspend () -> Unit)? = null): ContextResult = coroutineScope {
        logger.info("ContextExtractor", "开始提取上下文 sequential=${dismissKeyboard != null}")

        val textContext: TextContext
        val screenshot: Bitmap?

        if (dismissKeyboard != null) {
            // 串行模式：先提取文字，再收键盘，最后截屏
            textContext = textExtractor.extract()
            // Text is read while the keyboard is still up, and the capture happens only after the
            // dismiss callback returns.
            dismissKeyboard()
            screenshot = screenCapture.capture()
        } else {
            // 并发模式
            val textDeferred = async { textExtractor.extract() }
            val screenshotDeferred = async { screenCapture.capture() }
            // If either async child fails, the coroutineScope cancels the other and the failure
            // propagates out of extract.
            textContext = textDeferred.await()
            screenshot = screenshotDeferred.await()
        }

        // LLM OCR 后台并发执行，不影响主流程
        maybeLaunchLlmOcr(screenshot)

        // 回收截图
        if (screenshot != null && !screenshot.isRecycled) {
            screenshot.recycle()
        }

        // The LLM OCR text never reaches this result; callers receive it only via onOcrEvent.
        val ocrResult = OCRResult()

        val finalContext = FinalContextBuilder.build(textContext, ocrResult)

        logger.info("ContextExtractor", "上下文提取完成: source=${finalContext.textSource}, confidence=${finalContext.confidence}")

        return@coroutineScope ContextResult(
            textContext = textContext,
            ocrResult = ocrResult,
            finalContext = finalContext
        )
    }

    /**
     * 如果启用了 LLM OCR，在后台执行识别，结果通过回调通知外部。
     * 不阻塞文本输出。finally 块确保 Bitmap 在任何情况下都被安全回收。
     */
    private fun maybeLaunchLlmOcr(screenshot: Bitmap?) {
        // A missing dependency skips OCR without firing any event.
        val s = settings ?: return
        val scope = appScope ?: return
        val ocr = llmOcrService ?: return
        if (!s.ocrEnabled || screenshot == null || screenshot.isRecycled) return
        // 立即复制 Bitmap，防止原图被回收后后台协程访问已回收的 Bitmap
        val bitmapCopy = try {
            screenshot.copy(Bitmap.Config.ARGB_8888, false)
        } catch (e: Exception) {
            logger.warn("LlmOcr", "复制截图失败，跳过 LLM OCR: ${e.message}")
            return
        }
        // Every path in the launched coroutine ends with a (false, …) call.
        onOcrEvent?.invoke(true, null)
        scope.launch {
            try {
            // The setting is checked again when the coroutine runs; if it is now off, null is
            // reported.
            if (s.ocrEnabled) {
                    // A timeout throws TimeoutCancellationException, which is caught below and
                    // reported as null.
                    val text = withTimeout(20_000) {
                        ocr.recognize(bitmapCopy)
                    }
                    onOcrEvent?.invoke(false, text)
                } else {
                    onOcrEvent?.invoke(false, null)
                }
            } catch (e: Exception) {
                logger.warn("LlmOcr", "LLM OCR 钩子失败（不影响主流程）: ${e.message}")
                onOcrEvent?.invoke(false, null)
            } finally {
                // The copy is recycled after success, failure or timeout.
                if (!bitmapCopy.isRecycled) bitmapCopy.recycle()
            }
        }
    }
}
