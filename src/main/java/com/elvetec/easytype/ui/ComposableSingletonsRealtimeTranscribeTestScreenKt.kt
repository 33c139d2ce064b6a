/*
 * Holds three shared Compose content blocks for the real-time transcription test screen: its title
 * text, a back icon and a copy icon. Each block is built once, on first access of the object, and
 * every reader gets the same instance.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * 实时转写测试页使用的 @Composable lambda 单例。
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$RealtimeTranscribeTestScreenKt` {

    internal val `lambda$643065965` = composableLambdaInstance(643065965, false) @Composable {
        // The title uses the theme's recordingStatus text style instead of the default Text style.
        Text(
            text = "实时转写测试",
            style = EasyTypeTheme.type.recordingStatus
        );
        Unit
    } as Function2<Composer, Int, Unit>

    /**
     * A leading underscore in the field name stands for a minus sign, so this field holds key
     * -467455634.
     */
    internal val `lambda$_467455634` = composableLambdaInstance(-467455634, false) @Composable {
        Icon(imageVector = EasyTypeTheme.icons.back, contentDescription = "返回");
        Unit
    } as Function2<Composer, Int, Unit>

    internal val `lambda$_815767462` = composableLambdaInstance(-815767462, false) @Composable {
        // The copy icon is sized to EasyTypeDimens.icon, not the iconMd size that the sized icons
        // in the glossary and permission guide blocks use.
        Icon(
            imageVector = EasyTypeTheme.icons.copy,
            contentDescription = "复制",
            modifier = Modifier.Companion.size(
                EasyTypeDimens.icon
            )
        );
        Unit
    } as Function2<Composer, Int, Unit>
}
