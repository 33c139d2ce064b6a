/*
 * Holds seven shared Compose content blocks for the glossary screen: add, more, edit and delete
 * icons, plus the edit, delete and edit-term labels. Each block is built once, on first access of
 * the object, and every reader gets the same instance. Blocks that read the theme resolve those
 * values each time they are composed.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * 词库管理页使用的 @Composable lambda 单例。
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$GlossaryScreenKt` {

    /**
     * The key passed to composableLambdaInstance matches the number in the field name and
     * identifies this block's group in composition, and false marks the instance as not tracked.
     * The cast exposes the block as the function Compose invokes, taking a Composer and an Int of
     * flags.
     */
    internal val `lambda$707438264` =
        composableLambdaInstance(707438264, false) @Composable {
            Icon(imageVector = EasyTypeTheme.icons.add, contentDescription = "添加");
            // Unit is the block's explicit result and matches the Unit return type in the cast.
            Unit
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_1386919779` =
        composableLambdaInstance(-1386919779, false) @Composable {
            // The more icon is sized to EasyTypeDimens.iconMd and tinted onSurfaceVariant from the
            // active color scheme.
            Icon(
                imageVector = EasyTypeTheme.icons.more,
                contentDescription = "更多",
                modifier = Modifier.Companion.size(
                    EasyTypeDimens.iconMd
                ),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            );
            Unit
        } as Function2<Composer, Int, Unit>

    internal val `lambda$2118015637` =
        composableLambdaInstance(2118015637, false) @Composable {
            Text(text = "编辑");
            Unit
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_955869198` =
        composableLambdaInstance(-955869198, false) @Composable {
            // A null contentDescription keeps this icon out of accessibility services. In this
            // object, only the add and more icons carry spoken labels.
            Icon(imageVector = EasyTypeTheme.icons.edit, contentDescription = null);
            Unit
        } as Function2<Composer, Int, Unit>

    internal val `lambda$917158846` =
        composableLambdaInstance(917158846, false) @Composable {
            // The delete label and the delete icon below both take the theme's error color, so
            // they match.
            Text(
                text = "删除",
                color = MaterialTheme.colorScheme.error
            );
            Unit
        } as Function2<Composer, Int, Unit>

    internal val `lambda$1851332059` =
        composableLambdaInstance(1851332059, false) @Composable {
            Icon(
                imageVector = EasyTypeTheme.icons.delete,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error
            );
            Unit
        } as Function2<Composer, Int, Unit>

    internal val `lambda$2014032646` =
        composableLambdaInstance(2014032646, false) @Composable {
            Text(text = "编辑术语");
            Unit
        } as Function2<Composer, Int, Unit>
}
