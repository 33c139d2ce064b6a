/*
 * Holds fixed chat-screen slot content as composable lambdas on one object, so each is built once
 * when the object initializes and every read returns that same instance. The lambdas take no
 * parameters and read only theme values.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.elvetec.easytype.ui.components.ChatThinkingRow
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

object `ComposableSingletons$ChatScreenKt` {
    /**
     * The content description is the only label screen readers get, since the icon has no visible
     * text.
     */
    internal val `lambda$_471398937`: @Composable () -> Unit = {
        Icon(EasyTypeTheme.icons.menu, "菜单")
    }

    internal val `lambda$26545016`: @Composable () -> Unit = {
        Icon(EasyTypeTheme.icons.add, "新会话")
    }

    // Banner shown while no DeepSeek API key is configured
    internal val `lambda$_377244580`: @Composable () -> Unit = {
        Text(
            "未配置 DeepSeek API Key。请到 设置 → 模型服务 → DeepSeek 填入 Key 后使用。",
            style = EasyTypeTheme.type.bodySmall,
            color = MaterialTheme.colorScheme.onErrorContainer,
            modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8)
        )
    }

    /**
     * The LazyItemScope receiver lets this be passed directly as lazy-list item content, though
     * the body never uses it.
     */
    internal val `lambda$1352391472`: @Composable LazyItemScope.() -> Unit = {
        ChatThinkingRow()
    }
}
