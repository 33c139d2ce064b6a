/*
 * Stateless Compose pieces for a chat screen: message bubbles, a composer bar, an empty state,
 * suggestion pills, and thinking, action and error rows. Every text, flag and callback comes from
 * the caller. The only internal state is the composer's remembered interaction source, which
 * tracks focus. ChatBubble is the one function that builds on the others: for assistant messages
 * it uses streamingText for the cursor and MessageActionsRow for the buttons. Both appear only
 * when its flags allow them.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// 聊天界面通用组件：消息气泡、输入区、空状态、建议条、思考行、操作行、错误行。
// 颜色、字号、间距均取自 EasyTypeTheme / EasyTypeDimens 与 MaterialTheme。

/** 聊天气泡：用户右对齐着色；助手左对齐 markdown，可选底部操作行与下方 slot。 */
@Composable
fun ChatBubble(
    text: String,
    isUser: Boolean,
    modifier: Modifier = Modifier,
    streaming: Boolean = false,
    showActions: Boolean = false,
    onCopy: (() -> Unit)? = null,
    onRegenerate: (() -> Unit)? = null,
    userBubbleColor: Color = MaterialTheme.colorScheme.surfaceContainerHighest,
    // 气泡文字样式（用户与助手两个分支共用）。
    assistantTextStyle: TextStyle = EasyTypeTheme.type.transcription,
    // 助手分支在操作行之后渲染的自定义内容。
    slotBelow: (@Composable () -> Unit)? = null,
) {
    // isUser picks one of two separate layouts. The streaming, showActions, onCopy, onRegenerate
    // and slotBelow parameters are read only in the assistant branch, so passing them for a user
    // message changes nothing.
    if (isUser) {
        // 用户：右对齐着色气泡
        Row(
            modifier = modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // fillMaxWidth(0.82f) fixes the bubble at 82% of the row width whatever the text
            // length. For example, in a 400dp row the bubble is about 328dp wide, pushed right by
            // Arrangement.End, which leaves a 72dp gap on the left.
            Surface(
                modifier = Modifier.fillMaxWidth(0.82f),
                shape = MaterialTheme.shapes.medium,
                color = userBubbleColor,
                contentColor = MaterialTheme.colorScheme.onSurface,
            ) {
                // 用户消息可选中文本。
                SelectionContainer {
                    // User text goes through plain Text rather than MarkdownText, so markdown
                    // characters typed by the user show up literally.
                    Text(
                        text = text,
                        modifier = Modifier.padding(
                            horizontal = EasyTypeDimens.space16,
                            vertical = EasyTypeDimens.space10,
                        ),
                        style = assistantTextStyle,
                    )
                }
            }
        }
    } else {
        // 助手：左对齐 markdown，含流式光标；showActions 且有 onCopy 时渲染操作行，
        // slotBelow 非 null 时始终渲染在其后。
        Column(
            modifier = modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 助手消息可选中文本。
            SelectionContainer {
                // When streaming is true, the cursor is added to the string before it reaches
                // MarkdownText, so the cursor is parsed along with the content. When streaming is
                // false, the text passes through unchanged.
                MarkdownText(
                    markdown = streamingText(text, streaming),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = assistantTextStyle,
                )
            }
            // Both conditions are required. showActions with a null onCopy renders no row, and
            // onRegenerate alone can never make the row appear.
            if (showActions && onCopy != null) {
                MessageActionsRow(onCopy = onCopy, onRegenerate = onRegenerate)
            }
            // The slot does not depend on showActions. When both are present it always comes after
            // the action row.
            slotBelow?.invoke()
        }
    }
}

/** 底部输入条：圆角描边、可选前置 slot、占位提示、发送/停止按钮。 */
@Composable
fun ChatComposer(
    value: String,
    onValueChange: (String) -> Unit,
    onSend: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    sending: Boolean = false,
    onStop: (() -> Unit)? = null,
    placeholder: String = "",
    maxLines: Int = 5,
    // 可选前置 slot，在输入框之前渲染。
    leading: (@Composable RowScope.() -> Unit)? = null,
) {
    // isNotBlank means whitespace-only input such as "   " keeps send disabled. A disabled
    // composer also blocks sending, even when it has text.
    val canSend = enabled && value.isNotBlank()

    // 输入框聚焦时描边换色
    val source = remember { MutableInteractionSource() }
    // Reading .value here subscribes this composable to focus changes, so it recomposes whenever
    // the TextField below gains or loses focus.
    val focused = source.collectIsFocusedAsState().value
    // The animation runs between primary and outlineVariant. Its current value is read in the
    // border modifier, so the stroke color fades instead of snapping.
    val borderColor = animateColorAsState(
        targetValue = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
        label = "composerBorder",
    )

    // Padding comes before border in the chain, so the stroke is drawn inside the outer margin.
    // The border uses the same shape as the Surface so the corners match. The fill is
    // surfaceVariant at half alpha.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = EasyTypeDimens.space12, vertical = EasyTypeDimens.space8)
            .border(EasyTypeDimens.space1, borderColor.value, MaterialTheme.shapes.medium),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        // Bottom alignment keeps the leading slot and the button level with the last line as the
        // TextField grows toward maxLines.
        Row(
            modifier = Modifier.padding(
                start = EasyTypeDimens.space8,
                top = EasyTypeDimens.space2,
                end = EasyTypeDimens.space4,
                bottom = EasyTypeDimens.space2,
            ),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.Start,
        ) {
            // 前置 slot 以 RowScope 调用，可使用 Row 作用域的修饰符。
            leading?.invoke(this)
            // weight(1f) gives the field all the width left after the leading slot and the button.
            // The shared interaction source drives the border color. All container and indicator
            // colors are transparent, so only the surrounding Surface and its stroke are visible.
            TextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.weight(1f),
                enabled = enabled,
                textStyle = EasyTypeTheme.type.body,
                placeholder = { Text(placeholder) },
                maxLines = maxLines,
                interactionSource = source,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    disabledContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    disabledIndicatorColor = Color.Transparent,
                ),
            )
            // The stop button needs both flags. If sending is true but onStop is null, the send
            // button is shown instead, and canSend alone decides whether it is enabled.
            if (sending && onStop != null) {
                IconButton(
                    onClick = onStop,
                    modifier = Modifier.padding(bottom = EasyTypeDimens.space4),
                ) {
                    // The stop icon is tinted with the error color to set it apart from the
                    // primary-colored send button.
                    Icon(Icons.Filled.Stop, contentDescription = "停止", tint = MaterialTheme.colorScheme.error)
                }
            } else {
                // onSend gets no arguments, so the caller must read the current text from its own
                // value state.
                FilledIconButton(
                    onClick = onSend,
                    modifier = Modifier.padding(bottom = EasyTypeDimens.space4),
                    enabled = canSend,
                    shape = MaterialTheme.shapes.small,
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = MaterialTheme.colorScheme.primary,
                        contentColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                ) {
                    // The auto-mirrored arrow flips direction in right-to-left layouts.
                    Icon(Icons.AutoMirrored.Rounded.ArrowForward, contentDescription = "发送")
                }
            }
        }
    }
}

/** 空状态：图标 + 标题 + 可选副标题 + 可选内容 slot。 */
@Composable
fun ChatEmptyState(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // The vertical bias of -0.4 places the content 30% of the way down the free space, where -1 is
    // top and 0 is center. For example, 1000dp of free height puts the column's top 300dp down,
    // while it stays centered horizontally.
    Box(
        modifier = modifier.fillMaxSize().padding(EasyTypeDimens.space24),
        contentAlignment = BiasAlignment(0f, -0.4f),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // The icon has a null contentDescription, so it is decorative; the title carries the
            // meaning for accessibility.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(EasyTypeDimens.iconXl),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(EasyTypeDimens.space16))
            Text(text = title, style = EasyTypeTheme.type.title)
            // Each spacer is added only together with its optional part, so a missing subtitle or
            // content leaves no extra gap.
            if (subtitle != null) {
                Spacer(Modifier.height(EasyTypeDimens.space6))
                Text(text = subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.bodySmall)
            }
            if (content != null) {
                Spacer(Modifier.height(EasyTypeDimens.space24))
                // Content runs with the Column as receiver, so it inherits the center alignment
                // and can use ColumnScope modifiers.
                content.invoke(this)
            }
        }
    }
}

/** 建议条：描边圆角条，图标 + 单行文字，整体可点击。 */
@Composable
fun SuggestionPill(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // 可点击 Surface 提供按压反馈；底色透明，只保留描边。
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .border(EasyTypeDimens.space1, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.large),
        shape = MaterialTheme.shapes.large,
        color = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space12),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The pill icon is decorative too; the label text is what accessibility services read.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(EasyTypeDimens.iconSm),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.width(EasyTypeDimens.space12))
            // The label is limited to one line with an ellipsis, so long suggestions keep every
            // pill the same height.
            Text(text = text, style = EasyTypeTheme.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 思考中：BusySpinner + 文字。 */
@Composable
fun ChatThinkingRow(
    label: String = "思考中…",
    modifier: Modifier = Modifier,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The spinner is sized by spinnerSm and drawn with the thin stroke so it matches the small
        // label text.
        BusySpinner(modifier = Modifier.size(EasyTypeDimens.spinnerSm), strokeWidth = EasyTypeDimens.strokeThin)
        Spacer(Modifier.width(EasyTypeDimens.space8))
        Text(text = label, style = EasyTypeTheme.type.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** 消息操作行：复制，及可选的重新生成按钮。 */
@Composable
fun MessageActionsRow(
    onCopy: () -> Unit,
    onRegenerate: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The top padding is added after the caller's modifier, so it applies inside whatever the
    // caller set.
    Row(
        modifier = modifier.padding(top = EasyTypeDimens.space2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // minimumInteractiveComponentSize keeps each touch target at least the Material minimum of
        // 48dp, even if the icon is smaller.
        IconButton(onClick = onCopy, modifier = Modifier.minimumInteractiveComponentSize()) {
            Icon(Icons.Filled.ContentCopy, contentDescription = "复制")
        }
        // Without onRegenerate, only the copy button is shown.
        if (onRegenerate != null) {
            IconButton(onClick = onRegenerate, modifier = Modifier.minimumInteractiveComponentSize()) {
                Icon(Icons.Filled.Refresh, contentDescription = "重新生成")
            }
        }
    }
}

/** 错误行（bodySmall、error 色）。null 时不渲染。 */
@Composable
fun ChatErrorRow(
    error: String?,
    modifier: Modifier = Modifier,
) {
    // Only null hides the row. An empty string still renders a padded, empty Text that takes up
    // vertical space.
    if (error != null) {
        Text(
            text = error,
            modifier = modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space4),
            color = MaterialTheme.colorScheme.error,
            style = EasyTypeTheme.type.bodySmall,
        )
    }
}

/** 流式输出时在文本末尾追加光标字符。 */
fun streamingText(text: String, streaming: Boolean): String =
    if (streaming) "$text ▍" else text
