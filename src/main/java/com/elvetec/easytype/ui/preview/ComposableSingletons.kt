/*
 * Keeps preview composables as lambdas in nested singleton objects, so each lambda is built once
 * and then reused. The menu button takes the menu icon lambda as its content. The two range-copy
 * lambdas render the same sheet, one with a shortened record list and one with the full list.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

import com.elvetec.easytype.ui.RangeCopySheetContent
import com.elvetec.easytype.ui.theme.EasyTypeTheme

object ComposableSingletons {
    object PreviewAppShellKt {
        internal val menuIcon: @Composable () -> Unit = @Composable {
            Icon(imageVector = EasyTypeTheme.icons.menu, contentDescription = "菜单")
        }

        internal val menuButton: @Composable () -> Unit = @Composable {
            IconButton(onClick = {}, content = menuIcon)
        }
    }

    object HistoryRangeCopyPreviewsKt {
        /**
         * 范围复制弹层 — 预览（仅前 3 条记录）。
         */
        internal val partialRangeCopy: @Composable () -> Unit = @Composable {
            // take(3) returns fewer items when sampleRecords is shorter, so it never throws.
            val partial = sampleRecords.take(3)
            // The copy callback ignores both arguments, so copying in the preview has no effect.
            RangeCopySheetContent(records = partial, onCopy = { _, _ -> })
        }

        internal val fullRangeCopy: @Composable () -> Unit = @Composable {
            RangeCopySheetContent(records = sampleRecords, onCopy = { _, _ -> })
        }
    }
}
