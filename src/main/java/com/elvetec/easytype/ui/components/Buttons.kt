/*
 * Provides the app's button set as wrappers over Material 3 buttons that swap in the action-button
 * shape. PrimaryButton and SecondaryButton build on EasyTypeButton and EasyTypeOutlinedButton.
 * They add a minimum height from EasyTypeDimens and the theme's button text style.
 * TextActionButton picks its text colour from its flags and dims that colour itself when disabled.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.BorderStroke

import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/** The app's filled button (M3 [Button] with the action shape). */
@Composable
fun EasyTypeButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = EasyTypeShapeTokens.actionButton,
    colors: ButtonColors = ButtonDefaults.buttonColors(),
    border: BorderStroke? = null,
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The first five arguments are positional and match Button's own parameter order. Border and
    // contentPadding are named because Button's next positional parameter is elevation.
    Button(onClick, modifier, enabled, shape, colors, border = border, contentPadding = contentPadding, content = content)
}

/** The app's outlined button (M3 [OutlinedButton] with the action shape). */
@Composable
fun EasyTypeOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    shape: Shape = EasyTypeShapeTokens.actionButton,
    colors: ButtonColors = ButtonDefaults.outlinedButtonColors(),
    border: BorderStroke? = ButtonDefaults.outlinedButtonBorder(enabled),
    contentPadding: PaddingValues = ButtonDefaults.ContentPadding,
    content: @Composable RowScope.() -> Unit,
) {
    // The default border is built from the caller's enabled value, so it follows the disabled
    // state. Passing a custom border replaces that behaviour.
    OutlinedButton(onClick, modifier, enabled, shape, colors, border = border, contentPadding = contentPadding, content = content)
}

/** Main call to action: filled, full action height, optional leading [icon]. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null,
) {
    // Only a minimum height is applied, after the caller's modifier, so larger text can still make
    // the button grow past actionButtonHeight.
    EasyTypeButton(onClick, modifier.heightIn(min = EasyTypeDimens.actionButtonHeight), enabled) {
        // Without an icon, no spacer is emitted either, so the text is not pushed right by space8.
        if (icon != null) {
            // The description is null because the Text next to the icon already carries the label
            // for accessibility.
            Icon(icon, contentDescription = null, modifier = Modifier.size(EasyTypeDimens.icon))
            Spacer(Modifier.width(EasyTypeDimens.space8))
        }
        Text(text, style = EasyTypeTheme.type.button)
    }
}

/** Second-rank action: outlined, same height as [PrimaryButton]. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Uses the same minimum height as PrimaryButton, so the two line up when placed side by side.
    EasyTypeOutlinedButton(onClick, modifier.heightIn(min = EasyTypeDimens.actionButtonHeight), enabled) {
        Text(text, style = EasyTypeTheme.type.button)
    }
}

/**
 * Text-only action. [compact] uses the small label; [danger]/[destructive] colour it as destructive,
 * [secondary] mutes it, [primary] uses the brand colour (the default).
 */
@Composable
fun TextActionButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    secondary: Boolean = false,
    compact: Boolean = false,
    danger: Boolean = false,
    destructive: Boolean = false,
    primary: Boolean = false,
) {
    // Order decides conflicts. danger or destructive wins over everything else. secondary mutes
    // only while primary is false, so secondary=true with primary=true gives the brand colour.
    // danger=true with secondary=true gives the danger colour.
    val color = when {
        danger || destructive -> EasyTypeTheme.colors.danger
        secondary && !primary -> MaterialTheme.colorScheme.onSurfaceVariant
        else -> MaterialTheme.colorScheme.primary
    }
    // The explicit Text colour overrides the content colour that TextButton supplies. That is why
    // the disabled look is applied by hand below.
    TextButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        // An explicit colour bypasses the button's disabled colour, so disabled text is drawn at
        // 0.38 alpha, the Material disabled-content level.
        Text(
            text,
            color = if (enabled) color else color.copy(alpha = 0.38f),
            style = if (compact) EasyTypeTheme.type.buttonSmall else EasyTypeTheme.type.button,
        )
    }
}
