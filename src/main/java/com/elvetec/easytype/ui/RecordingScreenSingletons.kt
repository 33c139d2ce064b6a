/*
 * Keeps the button and title contents of the recording screen as values of one object, so callers
 * reuse the same lambda instances rather than creating new ones on each recomposition. Button
 * lambdas take a RowScope receiver, fitting row-based slots, and the icon ones lay out icon,
 * spacer, then label.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

internal object RecordingScreenSingletons {
    /**
     * Label only, with no icon, in the smaller button style.
     */
    val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("重试", style = EasyTypeTheme.type.buttonSmall)
    }

    /**
     * Uses the narrower space4 gap and bodySmall text, unlike the space6 gap and button style of
     * the other icon buttons.
     */
    val correctButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            EasyTypeTheme.icons.spellcheck,
            contentDescription = null,
            modifier = Modifier.size(EasyTypeDimens.iconSm)
        )
        Spacer(Modifier.width(EasyTypeDimens.space4))
        Text("纠正", style = EasyTypeTheme.type.bodySmall)
    }

    /**
     * Its icon, like each icon here, has a null description, so the label is the accessible name.
     */
    val saveButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            EasyTypeTheme.icons.save,
            contentDescription = null,
            modifier = Modifier.size(EasyTypeDimens.iconSm)
        )
        Spacer(Modifier.width(EasyTypeDimens.space6))
        Text("保存", style = EasyTypeTheme.type.button)
    }

    val copyButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            EasyTypeTheme.icons.copy,
            contentDescription = null,
            modifier = Modifier.size(EasyTypeDimens.iconSm)
        )
        Spacer(Modifier.width(EasyTypeDimens.space6))
        Text("复制", style = EasyTypeTheme.type.button)
    }

    val deleteButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            EasyTypeTheme.icons.delete,
            contentDescription = null,
            modifier = Modifier.size(EasyTypeDimens.iconSm)
        )
        Spacer(Modifier.width(EasyTypeDimens.space6))
        Text("删除", style = EasyTypeTheme.type.button)
    }

    val closeButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            EasyTypeTheme.icons.close,
            contentDescription = null,
            modifier = Modifier.size(EasyTypeDimens.iconSm)
        )
        Spacer(Modifier.width(EasyTypeDimens.space6))
        Text("关闭", style = EasyTypeTheme.type.button)
    }

    /**
     * Lacks the RowScope receiver, so it fits slots that are not rows.
     */
    val spellingTitleContent: @Composable () -> Unit = {
        Text("拼写纠正", style = EasyTypeTheme.type.titleSmall)
    }
}
