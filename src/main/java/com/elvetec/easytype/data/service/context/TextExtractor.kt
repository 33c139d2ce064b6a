package com.elvetec.easytype.data.service.context

import com.elvetec.easytype.platform.EasyTypeAccessibilityService
import com.elvetec.easytype.platform.findFocusedEditable

/** Reads the focused input field and its window through the accessibility service; empty while it is off. */
class TextExtractor {

    fun extract(): TextContext {
        val service = EasyTypeAccessibilityService.instance ?: return TextContext.empty()
        val root = service.rootInActiveWindow ?: return TextContext.empty()
        val packageName = root.packageName?.toString()
        val appName = packageName?.let { pkg ->
            runCatching {
                val pm = service.packageManager
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }.getOrDefault(pkg)
        }
        val windowTitle = service.windows.firstOrNull { it.isActive }?.title?.toString()
        val focused = findFocusedEditable(root)
        // A field showing only its hint holds no typed text.
        val fullText = focused?.takeUnless { it.isShowingHintText }?.text?.toString()
        return TextContext(
            appName = appName,
            packageName = packageName,
            windowTitle = windowTitle,
            fullText = fullText,
            cursorOffset = focused?.textSelectionStart?.takeIf { it >= 0 },
            elementRole = focused?.className?.toString(),
        )
    }
}
