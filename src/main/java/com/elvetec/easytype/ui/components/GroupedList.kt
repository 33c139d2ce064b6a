/*
 * Composables for settings screens: a page title, section headers, rounded cards of rows, and an
 * editable text field. SettingsGroup wraps a list of row lambdas in SettingsGroupContainer and
 * puts a SettingsDivider between neighbours, so callers supply only the rows. SettingsRow lays out
 * an icon, text and a trailing slot or chevron, and becomes clickable only when given onClick.
 * EditableField builds its input once as a `field` lambda and places it inside a `frame` lambda
 * chosen by the container style. One remembered interaction source is shared by the inner
 * BasicTextField and its decoration, so the focus it reports drives the line colour, the border
 * colour and the commit callback together. SettingsFlatField forwards to EditableField with the
 * Flat container fixed.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp

import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * A full-width hairline in onSurface at 12% alpha, so it stays faint on any surface colour;
 * SettingsGroup inserts it between rows, and callers of SettingsGroupContainer can add it
 * themselves.
 */
@Composable
fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.fillMaxWidth(),
        thickness = EasyTypeDimens.hairline,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f),
    )
}

/** Section label (above a [SettingsGroup]). */
@Composable
fun SettingsSectionHeader(text: String, modifier: Modifier = Modifier) {
    // The padding is chained after the caller's modifier, so a caller's background or click area
    // also covers the padding.
    Text(
        text = text,
        modifier = modifier.padding(
            start = EasyTypeDimens.screenH,
            end = EasyTypeDimens.screenH,
            top = EasyTypeDimens.space20,
            bottom = EasyTypeDimens.space8,
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = EasyTypeTheme.type.sectionHeader,
    )
}

/**
 * A rounded `surfaceContainer` card grouping rows, separated by hairline
 * dividers.
 */
@Composable
fun SettingsGroup(
    rows: List<@Composable () -> Unit>,
    modifier: Modifier = Modifier,
) {
    SettingsGroupContainer(modifier) {
        // A divider goes only before rows with index above zero, so three rows get two dividers
        // and none sits at the top or bottom edge; an empty list still emits the card with nothing
        // inside.
        rows.forEachIndexed { i, row ->
            if (i > 0) SettingsDivider()
            row()
        }
    }
}

/**
 * The grouped-card surface, for rows that aren't simple [SettingsRow]s.
 * Provides the rounded `surfaceContainer` card; the caller's content goes as
 * children of the [ColumnScope].
 */
@Composable
fun SettingsGroupContainer(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Padding comes after fillMaxWidth and outside the surface's own background, so the card is
    // inset by space16 on each side rather than touching the screen edges.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = EasyTypeDimens.space16),
        shape = EasyTypeShapeTokens.card,
        color = MaterialTheme.colorScheme.surfaceContainer,
        tonalElevation = EasyTypeDimens.none,
    ) {
        // The caller's ColumnScope lambda becomes the column's children directly; no dividers or
        // spacing are added here, unlike SettingsGroup.
        Column(content = content)
    }
}

/**
 * One row inside a [SettingsGroup]: optional leading icon, title + optional
 * subtitle, and a trailing slot. Give it an [onClick] and a trailing slot
 * omitted → shows a chevron. [danger] renders the title and icon in the
 * danger accent for destructive actions.
 */
@Composable
fun SettingsRow(
    icon: ImageVector? = null,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    danger: Boolean = false,
    showChevron: Boolean = true,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // A danger row recolours the title and icon only; the subtitle keeps onSurfaceVariant.
    val titleColor = if (danger) EasyTypeTheme.colors.danger else MaterialTheme.colorScheme.onSurface
    val iconColor = if (danger) EasyTypeTheme.colors.danger else MaterialTheme.colorScheme.onSurfaceVariant
    // clickable is applied before heightIn and padding, so the whole padded row takes the click
    // and ripple; a row with a subtitle gets the spinnerLg minimum height instead of
    // actionButtonHeight.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .heightIn(min = if (subtitle != null) EasyTypeDimens.spinnerLg else EasyTypeDimens.actionButtonHeight)
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space12),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description, and its spacer exists only with the icon, so rows
        // without one start their text at the padding edge.
        if (icon != null) {
            Icon(icon, null, tint = iconColor, modifier = Modifier.size(EasyTypeDimens.iconLg))
            Spacer(Modifier.width(EasyTypeDimens.space16))
        }
        // weight(1f) gives the text column all width the icon and trailing content leave, which
        // keeps the trailing content at the end; the title is cut to one line and the subtitle to
        // three, both with an ellipsis.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = titleColor,
                style = EasyTypeTheme.type.listItemTitle,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = EasyTypeTheme.type.listItemSubtitle,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // A trailing slot wins over the chevron: with trailing and onClick both set, only trailing
        // shows; the chevron needs no trailing, showChevron true and a non-null onClick.
        if (trailing != null) {
            Spacer(Modifier.width(EasyTypeDimens.space8))
            trailing()
        } else if (showChevron && onClick != null) {
            Spacer(Modifier.width(EasyTypeDimens.space8))
            Icon(
                imageVector = EasyTypeTheme.icons.chevron,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                modifier = Modifier.size(EasyTypeDimens.iconMd),
            )
        }
    }
}

/**
 * A [BasicTextField] framed by the chosen [container]:
 * [EditableContainer.Flat] (no decoration, just a hairline bottom line) or
 * [EditableContainer.Outlined] (tonal container + outline border).
 * [onCommit] fires when the field loses focus.
 */
@Composable
fun EditableField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    readOnly: Boolean = false,
    minLines: Int = 1,
    textStyle: TextStyle = EasyTypeTheme.type.body,
    container: EditableContainer = EditableContainer.Flat,
    isError: Boolean = false,
    supportingText: String? = null,
    onCommit: (() -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    topPad: Dp = EasyTypeDimens.space8,
    bottomPad: Dp = EasyTypeDimens.space8,
    bare: Boolean = false,
    shape: Shape = EasyTypeShapeTokens.card,
    outlinedContentPadding: PaddingValues =
        PaddingValues(horizontal = EasyTypeDimens.space12, vertical = EasyTypeDimens.space4),
) {
    // Remembered so one source lives across recompositions; both BasicTextField and DecorationBox
    // receive it, so `focused` reflects the real input's focus.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()

    val errorColor = MaterialTheme.colorScheme.error
    val primary = MaterialTheme.colorScheme.primary
    // Flat bottom line: invisible at rest, coloured while focused or in error.
    val flatLineColor = when {
        // Error is checked first, so a focused field in error shows the error colour, not primary;
        // the outline below follows the same order.
        isError -> errorColor
        focused -> primary
        else -> Color.Transparent
    }
    // Outlined border: outlineVariant at rest.
    val outlineColor = when {
        isError -> errorColor
        focused -> primary
        else -> MaterialTheme.colorScheme.outlineVariant
    }

    // Transparent container/indicators: the frame draws its own border or
    // line instead of M3's filled pill. Cursor and focused label pick up
    // `accent`; error keeps the M3 `error` role.
    val colors = TextFieldDefaults.colors(
        focusedContainerColor = Color.Transparent,
        unfocusedContainerColor = Color.Transparent,
        disabledContainerColor = Color.Transparent,
        errorContainerColor = Color.Transparent,
        focusedIndicatorColor = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
        disabledIndicatorColor = Color.Transparent,
        errorIndicatorColor = Color.Transparent,
        cursorColor = EasyTypeTheme.colors.accent,
        focusedLabelColor = EasyTypeTheme.colors.accent,
        errorLabelColor = errorColor,
        errorCursorColor = errorColor,
    )

    // Commit fires once on the focused → unfocused edge.
    val focusCommitModifier = if (onCommit != null) {
        // A remembered one-slot array holds the previous focus state; writing to it does not
        // trigger recomposition. Trace: first callback unfocused gives false and false, so nothing
        // fires; gaining focus stores true; losing it sees true and not focused and calls
        // onCommit, then stores false.
        val wasFocused = remember { BooleanArray(1) }
        Modifier.onFocusChanged { state ->
            if (wasFocused[0] && !state.isFocused) onCommit()
            wasFocused[0] = state.isFocused
        }
    } else {
        // Without onCommit no focus listener is attached at all.
        Modifier
    }

    // The input text is always drawn in `onSurface`, whatever colour the
    // textStyle carries.
    val field: @Composable () -> Unit = {
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .then(focusCommitModifier),
            textStyle = textStyle.copy(color = MaterialTheme.colorScheme.onSurface),
            singleLine = singleLine,
            readOnly = readOnly,
            minLines = minLines,
            interactionSource = interactionSource,
            // accent, not the M3 `primary`
            cursorBrush = SolidColor(EasyTypeTheme.colors.accent),
            decorationBox = { innerTextField ->
        val placeholderSlot: (@Composable () -> Unit)? = placeholder?.let {
            {
                // This slot is used only by the DecorationBox branch, where the placeholder keeps
                // the default text style; the bare branch draws its own placeholder with
                // textStyle.
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        if (bare) {
            // No chrome: just the placeholder and the input, skipping
            // DecorationBox so no indicator line gets drawn.
            Box(
                modifier = Modifier.padding(top = topPad, bottom = bottomPad),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder shows only while the value is empty, and shares the TopStart
                // position with the input so the cursor sits over the placeholder text.
                if (value.isEmpty() && placeholder != null) {
                    Text(
                        text = placeholder,
                        style = textStyle,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                innerTextField()
            }
        } else {
            // Label, placeholder and trailingIcon are placed by DecorationBox; leadingIcon is not
            // passed here and is laid out by the Outlined frame instead. The colour set makes
            // container and indicator transparent so only the frame's own line or border is seen.
            TextFieldDefaults.DecorationBox(
                value = value,
                innerTextField = innerTextField,
                enabled = true,
                singleLine = singleLine,
                visualTransformation = VisualTransformation.None,
                interactionSource = interactionSource,
                isError = isError,
                placeholder = placeholderSlot,
                label = label?.let { { Text(it) } },
                trailingIcon = trailingIcon,
                colors = colors,
                // no horizontal inset; vertical padding from topPad/bottomPad
                contentPadding = PaddingValues(
                    start = EasyTypeDimens.none,
                    end = EasyTypeDimens.none,
                    top = topPad,
                    bottom = bottomPad,
                ),
            )
        }
            },
        )
    }

    // The frame takes a modifier parameter so the caller's modifier can go either on the frame
    // itself or on the outer column that adds supporting text.
    val frame: @Composable (Modifier) -> Unit = { frameModifier ->
        when (container) {
            EditableContainer.Outlined -> {
                // The border uses the same shape as the surface, so it follows the rounded
                // corners, with a space1 width and the focus/error-driven outlineColor over a
                // half-transparent surfaceVariant fill.
                Surface(
                    modifier = frameModifier
                        .fillMaxWidth()
                        .border(EasyTypeDimens.space1, outlineColor, shape),
                    shape = shape,
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    tonalElevation = EasyTypeDimens.none,
                ) {
                    // With a leading icon the field sits in a weighted Box in a row, so the icon
                    // keeps its size and the input takes the remaining width.
                    if (leadingIcon != null) {
                        Row(
                            modifier = Modifier.padding(outlinedContentPadding),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            leadingIcon()
                            androidx.compose.foundation.layout.Spacer(
                                Modifier.width(EasyTypeDimens.space8),
                            )
                            Box(modifier = Modifier.weight(1f)) { field() }
                        }
                    } else {
                        Box(
                            modifier = Modifier.padding(outlinedContentPadding),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            field()
                        }
                    }
                }
            }
            // Flat puts the field above a hairline whose colour is transparent at rest, so the
            // line keeps its space and the layout does not jump when focus or error colours it.
            EditableContainer.Flat -> {
                Column(modifier = frameModifier) {
                    field()
                    HorizontalDivider(
                        modifier = Modifier.fillMaxWidth(),
                        thickness = EasyTypeDimens.hairline,
                        color = flatLineColor,
                    )
                }
            }
        }
    }

    // With supporting text, the caller's modifier goes on the outer column and the frame gets a
    // bare Modifier, so sizing and padding apply to frame and caption together.
    if (supportingText != null) {
        Column(modifier = modifier) {
            frame(Modifier)
            // The caption's start padding of space12 for Outlined matches the default horizontal
            // outlinedContentPadding, lining it up with the input text; Flat has no inset.
            Text(
                text = supportingText,
                style = EasyTypeTheme.type.captionSmall,
                color =
                    if (isError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(
                    start = if (container == EditableContainer.Outlined) EasyTypeDimens.space12 else EasyTypeDimens.none,
                    top = EasyTypeDimens.space4,
                ),
            )
        }
    } else {
        // Without supporting text the caller's modifier is applied straight to the frame.
        frame(modifier)
    }
}

/**
 * An [EditableField] in the [EditableContainer.Flat] style: the input above a
 * thin bottom line.
 */
@Composable
fun SettingsFlatField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    singleLine: Boolean = true,
    readOnly: Boolean = false,
    minLines: Int = 1,
    textStyle: TextStyle = EasyTypeTheme.type.body,
    trailingIcon: (@Composable () -> Unit)? = null,
    topPad: Dp = EasyTypeDimens.space8,
    bottomPad: Dp = EasyTypeDimens.space8,
    bare: Boolean = false,
    isError: Boolean = false,
    supportingText: String? = null,
) = EditableField(
    value = value,
    onValueChange = onValueChange,
    modifier = modifier,
    label = label,
    placeholder = placeholder,
    singleLine = singleLine,
    readOnly = readOnly,
    minLines = minLines,
    textStyle = textStyle,
    container = EditableContainer.Flat,
    isError = isError,
    supportingText = supportingText,
    trailingIcon = trailingIcon,
    topPad = topPad,
    bottomPad = bottomPad,
    bare = bare,
)

/** Screen title. */
@Composable
fun PageTitle(text: String, modifier: Modifier = Modifier) {
    // Same horizontal screen inset as the section headers, with a smaller top gap of space8 and a
    // bottom gap of space12 before the content below.
    Text(
        text = text,
        modifier = modifier.padding(
            start = EasyTypeDimens.screenH,
            end = EasyTypeDimens.screenH,
            top = EasyTypeDimens.space8,
            bottom = EasyTypeDimens.space12,
        ),
        color = MaterialTheme.colorScheme.onSurface,
        style = EasyTypeTheme.type.pageTitle,
    )
}
