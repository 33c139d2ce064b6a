package com.elvetec.easytype.platform

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.elvetec.easytype.data.model.AppSettings
import com.elvetec.easytype.data.util.Logger

/**
 * Puts a session's text into the input field the user was typing in (through the accessibility
 * service), or on the clipboard.
 */
class TextInjector(
    private val context: Context,
    private val settings: AppSettings,
    private val logger: Logger,
) {
    /** The editable field that had input focus when the session started. */
    private var target: AccessibilityNodeInfo? = null

    /** Remembers the focused editable field of the foreground app, before the panel takes focus. */
    fun captureTarget() {
        target = EasyTypeAccessibilityService.instance?.rootInActiveWindow?.let(::findFocusedEditable)
        logger.debug(TAG, "captureTarget: ${if (target != null) "field found" else "none"}")
    }

    /**
     * Inserts [text] at the cursor of the captured field (or of the field focused now). With
     * settings.alwaysCopyToClipboard the text is copied as well. Returns whether the field took it.
     */
    fun inject(text: String): Boolean {
        if (settings.alwaysCopyToClipboard) copyToClipboard(text)
        val svc = EasyTypeAccessibilityService.instance
        if (svc == null) {
            logger.error(TAG, "无障碍服务未连接，注入失败")
            return false
        }
        val node = target?.takeIf { it.refresh() && it.isEditable }
            ?: svc.rootInActiveWindow?.let(::findFocusedEditable)
        if (node == null) {
            logger.warn(TAG, "no focused input field, not injected")
            return false
        }
        // The hint shows as the node's text while the field is empty; it is not kept.
        val current = if (node.isShowingHintText) "" else node.text?.toString().orEmpty()
        val start = node.textSelectionStart.takeIf { it in 0..current.length } ?: current.length
        val end = node.textSelectionEnd.takeIf { it in start..current.length } ?: start
        val newText = current.substring(0, start) + text + current.substring(end)
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, newText)
        }
        val ok = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        if (ok) {
            val cursor = start + text.length
            node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, cursor)
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, cursor)
            })
        }
        logger.info(TAG, "inject ${text.length} chars: ${if (ok) "ok" else "refused"}")
        return ok
    }

    /** Puts [text] on the clipboard; returns false when the system refuses. */
    fun copyToClipboard(text: String): Boolean = try {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("EasyType", text))
        true
    } catch (e: Exception) {
        logger.warn(TAG, "copy failed: ${e.message}")
        false
    }

    private companion object {
        const val TAG = "TextInjector"
    }
}

/** Depth-first search for the editable node that holds input focus. */
internal fun findFocusedEditable(node: AccessibilityNodeInfo): AccessibilityNodeInfo? {
    if (node.isEditable && node.isFocused) return node
    for (i in 0 until node.childCount) {
        val found = node.getChild(i)?.let(::findFocusedEditable)
        if (found != null) return found
    }
    return null
}
