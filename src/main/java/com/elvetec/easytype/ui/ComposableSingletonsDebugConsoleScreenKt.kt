/*
 * Keeps the debug console's fixed titles, labels and toolbar icons as shared composable lambdas on
 * one object, each built once at initialization and reused on every read. All three toolbar icons
 * below share the EasyTypeDimens.icon size.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

object `ComposableSingletons$DebugConsoleScreenKt` {
    /**
     * The title takes the recordingStatus type style instead of the default text style.
     */
    internal val `lambda$877128896`: @Composable () -> Unit = {
        Text("调试", style = EasyTypeTheme.type.recordingStatus)
    }

    internal val `lambda$_697501050`: @Composable () -> Unit = {
        Icon(EasyTypeTheme.icons.menu, "菜单")
    }

    /**
     * With no style given, Text falls back to the enclosing LocalTextStyle.
     */
    internal val `lambda$394776232`: @Composable () -> Unit = {
        Text("折行")
    }

    /**
     * The content description labels this icon-only action for accessibility services.
     */
    internal val `lambda$144881106`: @Composable () -> Unit = {
        Icon(EasyTypeTheme.icons.copy, "复制全部", Modifier.size(EasyTypeDimens.icon))
    }

    internal val `lambda$_1273073655`: @Composable () -> Unit = {
        Icon(EasyTypeTheme.icons.delete, "清空", Modifier.size(EasyTypeDimens.icon))
    }

    internal val `lambda$1674665880`: @Composable () -> Unit = {
        Icon(EasyTypeTheme.icons.more, "更多", Modifier.size(EasyTypeDimens.icon))
    }

    internal val `lambda$915539856`: @Composable () -> Unit = {
        Text("实时转写测试")
    }

    /**
     * A null content description marks the icon decorative, so accessibility services skip it.
     */
    internal val `lambda$_330767059`: @Composable () -> Unit = {
        Icon(EasyTypeTheme.icons.record, null, Modifier.size(EasyTypeDimens.icon))
    }
}
