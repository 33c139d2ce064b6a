/*
 * Holds two text-only button labels for the shortcut probe screen as shared lambda instances, both
 * in the default text style.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ShortcutProbeScreenSingletons {
    val copyResultButtonContent: @Composable RowScope.() -> Unit = { Text("复制结果") }

    val clearButtonContent: @Composable RowScope.() -> Unit = { Text("清空") }
}
