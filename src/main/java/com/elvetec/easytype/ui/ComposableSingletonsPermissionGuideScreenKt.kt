/*
 * Holds one shared Compose content block for the permission guide screen: a settings icon whose
 * accessibility label reads as opening system settings. The block is built once, on first access
 * of the object, and reused by every reader.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * 权限引导页使用的 @Composable lambda 单例。
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$PermissionGuideScreenKt` {

    internal val `lambda$1900006320` =
        composableLambdaInstance(1900006320, false) @Composable {
            // Size and tint come from EasyTypeDimens.iconMd and the active color scheme, resolved
            // each time the block is composed.
            Icon(
                imageVector = EasyTypeTheme.icons.settings,
                contentDescription = "打开系统设置",
                modifier = Modifier.Companion.size(
                    EasyTypeDimens.iconMd
                ),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            );
            Unit
        } as Function2<Composer, Int, Unit>
}
