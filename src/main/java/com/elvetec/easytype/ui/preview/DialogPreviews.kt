/*
 * Draws static Compose previews of the app's modal dialogs, with no real dialog state or actions
 * behind them. Each preview wraps its content in DialogStage, which paints a surface-variant
 * backdrop under a 35% black scrim and centers an ETDialog card on it. ETDialog stacks the title,
 * the body the caller passes in, and a right-aligned button row. That row shows a dismiss button
 * only when a label is given, and DialogConfirmButton chooses normal or danger colors. Text
 * fields, progress bars and scroll thumbs are drawn as fixed-size Boxes, so nothing here reacts to
 * input.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Dialog previews. Each renders a self-contained replica of one full-app modal,
 * dimmed over a mock background.
 */

// Dimmed backdrop that centers the dialog content.
@Composable
private fun DialogStage(content: @Composable () -> Unit) {
    // The outer Box fills the whole preview canvas and stands in for the app screen behind the
    // modal.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // The scrim is a child of the backdrop, so it is drawn on top of it. Its own Center
        // alignment is what places the dialog card in the middle.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.35f)),
            contentAlignment = Alignment.Center,
        ) {
            // The content is drawn last, above the scrim, so the dialog itself is not dimmed.
            content()
        }
    }
}

/**
 * ETDialog gives every preview a card fixed at 312dp wide with 24dp padding. That leaves 264dp for
 * the title, the body and the buttons. The body runs in ColumnScope, so callers can stack several
 * children without adding their own Column.
 */
@Composable
private fun ETDialog(
    title: String,
    confirm: String,
    dismiss: String? = null,
    danger: Boolean = false,
    body: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.width(312.dp),
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
        tonalElevation = 6.dp,
        shadowElevation = 6.dp,
    ) {
        Column(Modifier.padding(horizontal = 24.dp, vertical = 24.dp)) {
            Text(title, style = EasyTypeTheme.type.dialogTitle)
            // There is 16dp between the title and the body, and 24dp between the body and the
            // buttons. Every preview shares this spacing.
            Spacer(Modifier.height(16.dp))
            body()
            Spacer(Modifier.height(24.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // When dismiss is null, only the confirm button is shown. The 8dp gap is skipped
                // too, so confirm still sits flush against the end edge.
                if (dismiss != null) {
                    // The click handler is empty because a preview has nothing to dismiss.
                    TextButton(onClick = {}) {
                        Text(dismiss, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    Spacer(Modifier.width(8.dp))
                }
                // The confirm button is always last in the row, so Arrangement.End keeps it in the
                // bottom-right corner.
                DialogConfirmButton(confirm, danger)
            }
        }
    }
}

/**
 * Draws the confirm action as a colored Surface, not a Button, so it has no click handling and
 * looks the same in every preview.
 */
@Composable
private fun DialogConfirmButton(label: String, danger: Boolean) {
    // Background and foreground switch together on the same flag, so the text and icon colors
    // always pair with the matching fill.
    val background = if (danger) EasyTypeTheme.colors.danger else MaterialTheme.colorScheme.primary
    val foreground = if (danger) EasyTypeTheme.colors.onStatus else MaterialTheme.colorScheme.onPrimary
    Surface(shape = MaterialTheme.shapes.small, color = background) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only danger buttons get the 16dp warning icon and its 6dp gap. It has no content
            // description because the label already states the action.
            if (danger) {
                Icon(
                    imageVector = EasyTypeTheme.icons.warning,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = foreground,
                )
                Spacer(Modifier.width(6.dp))
            }
            Text(label, color = foreground, style = EasyTypeTheme.type.button)
        }
    }
}

/**
 * A shared helper that gives all dialog body copy the same muted color and body style.
 */
@Composable
private fun BodyText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.body)
}

/**
 * Every preview uses the same 360 by 760 dp canvas. The 312dp card therefore leaves 24dp of scrim
 * on each side.
 */
@Preview(name = "Dialog 1 — 关于 + 传感器(默认关闭)", widthDp = 360, heightDp = 760)
@Composable
fun DialogContextInfoPreview() = DialogStage {
    // No dismiss label is passed, so this dialog shows a single confirm button.
    ETDialog(title = "关于 EasyType", confirm = "我知道了") {
        BodyText("App 仅抓取屏幕文字，不抓取截图。")
        Spacer(Modifier.height(12.dp))
        BodyText("传感计数器默认关闭。开启后由 APP 写入对应计数。")
    }
}

@Preview(name = "Dialog 2 — 键盘上限警告", widthDp = 360, heightDp = 760)
@Composable
fun DialogKeyboardWarnPreview() = DialogStage {
    ETDialog(
        title = "添加键盘", confirm = "继续添加", dismiss = "取消",
    ) {
        // The limit in this text is fixed copy. Nothing in this file counts keyboards.
        BodyText("已达键盘上限 20 个。继续添加将超出限制。")
        Spacer(Modifier.height(8.dp))
        BodyText("确定继续吗？")
    }
}

@Preview(name = "Dialog 3 — 新建文件夹", widthDp = 360, heightDp = 760)
@Composable
fun DialogFolderPreview() = DialogStage {
    // The mock input field is 48dp tall with 14dp of vertical padding, which leaves 20dp for the
    // placeholder line.
    ETDialog(
        title = "新建文件夹", confirm = "创建", dismiss = "取消",
    ) {
        // Input placeholder
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) { Text("文件夹名称", color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Preview(name = "Dialog 4 — 修正热词", widthDp = 360, heightDp = 760)
@Composable
fun DialogCorrectionPreview() = DialogStage {
    ETDialog(
        title = "修正热词", confirm = "保存", dismiss = "取消",
    ) {
        BodyText("热词")
        Spacer(Modifier.height(6.dp))
        // This repeats the 48dp field styling of the folder preview inline. A style change has to
        // be copied to each such Box.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) { Text("EasyType", color = MaterialTheme.colorScheme.onSurface) }
        Spacer(Modifier.height(8.dp))
        BodyText("常听成")
        Spacer(Modifier.height(6.dp))
        // The second field uses onSurface rather than onSurfaceVariant, so it reads as entered
        // text instead of a placeholder.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            contentAlignment = Alignment.CenterStart,
        ) { Text("e c type", color = MaterialTheme.colorScheme.onSurface) }
    }
}

@Preview(name = "Dialog 5 — 编辑记录(转写 + 修正记录)", widthDp = 360, heightDp = 760)
@Composable
fun DialogEditRecordingPreview() = DialogStage {
    // The 74dp field with TopStart alignment mimics a multi-line text field. The cut-off is typed
    // into the string itself; nothing here truncates it.
    ETDialog(title = "编辑记录", confirm = "保存", dismiss = "取消") {
        // TextField with truncated content
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(74.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                "EasyType 是一款 Android 语音输入法，主打离线转写，所有识别在设备..…",
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        Spacer(Modifier.height(16.dp))
        BodyText("修正记录")
        Spacer(Modifier.height(6.dp))
        // History card
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.surface,
            shape = MaterialTheme.shapes.extraSmall,
        ) {
            Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                // The history entry shows the old text, an arrow, and the new text. The new text
                // gets the stronger onSurface color.
                Row {
                    Text("EasyType 是一款 Android", color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.body)
                    Spacer(Modifier.width(4.dp))
                    Text("→", color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.body)
                    Spacer(Modifier.width(4.dp))
                    Text("离线主语音输入法", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.body)
                }
                Spacer(Modifier.height(4.dp))
                // The timestamp and summary are literal text; no date formatting happens here.
                Text(
                    "2026-07-10 12:00 · 6 天内 / 共 3 天",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = EasyTypeTheme.type.body,
                )
            }
        }
    }
}

@Preview(name = "Dialog 6 — 镜像拉取仓库确认", widthDp = 360, heightDp = 760)
@Composable
fun DialogMirrorConfirmPreview() = DialogStage {
    ETDialog(title = "镜像拉取仓库", confirm = "继续拉取", dismiss = "取消") {
        BodyText("确定要从「GitCode」镜像 下载所有未安装的转写模型吗？")
        Spacer(Modifier.height(8.dp))
        BodyText("将会占满您的可用空间。")
    }
}

@Preview(name = "Dialog 7 — 向量数据去重(confirm=danger)", widthDp = 360, heightDp = 760)
@Composable
fun DialogDedupConfirmPreview() = DialogStage {
    // danger = true makes DialogConfirmButton use the danger fill, the onStatus foreground and the
    // warning icon.
    ETDialog(
        title = "向量数据去重", confirm = "执行清理", dismiss = "取消", danger = true,
    ) {
        // These three BodyText calls have no Spacers between them, so the lines stack tightly,
        // unlike the other previews.
        BodyText("相似度阈值( Δcos≥ _99%、")
        BodyText("删除多余项")
        BodyText("执行后自动校验。")
    }
}

@Preview(name = "Dialog 8 — 发现新版本", widthDp = 360, heightDp = 760)
@Composable
fun DialogUpdateAvailablePreview() = DialogStage {
    ETDialog(title = "发现新版本", confirm = "立即下载", dismiss = "稍后") {
        // Version row
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Both version labels are fixed strings. The newer one uses onSurface so it stands out
            // from the current one.
            Text("当前 0.0.5", color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.body)
            Spacer(Modifier.width(6.dp))
            Text("→", color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.body)
            Spacer(Modifier.width(6.dp))
            Text("最新 0.0.6", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.body)
        }
        Spacer(Modifier.height(10.dp))
        // Changelog
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(156.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.shapes.small)
                .padding(12.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The changelog Column and the scroll thumb are both children of the 156dp Box. Its
            // inner height is 132dp after 12dp padding on each side. The thumb is a 40dp bar with
            // 34dp of bottom padding, centered at the end. That 74dp block spans 29 to 103dp, so
            // the visible bar sits from 29 to 69dp, above the middle.
            Column {
                Text("• 修复后台录音在切换输入法后导致识别卡顿", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.body)
                Spacer(Modifier.height(4.dp))
                Text("• 优化模型热加载机制，减少内存占用", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.body)
                Spacer(Modifier.height(4.dp))
                Text("• 修复部分方言词汇误识别问题", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.body)
            }
            // scroll thumb
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(bottom = 34.dp)
                    .width(3.dp)
                    .height(40.dp)
                    .background(
                        MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
                        MaterialTheme.shapes.extraSmall,
                    ),
            )
        }
    }
}

@Preview(name = "Dialog 9 — 下载更新中", widthDp = 360, heightDp = 760)
@Composable
fun DialogUpdateDownloadingPreview() = DialogStage {
    // The confirm label here hides the dialog instead of confirming an action. It still uses the
    // normal, non-danger style.
    ETDialog(title = "下载更新", confirm = "隐藏", dismiss = "取消下载") {
        // Progress bar
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(6.dp)
                .clip(MaterialTheme.shapes.extraSmall)
                .background(MaterialTheme.colorScheme.surfaceVariant),
        ) {
            // The fill takes 32% of the track's width. In the 264dp content area that is about
            // 84.5dp, a fixed progress value.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.32f)
                    .height(6.dp)
                    .clip(MaterialTheme.shapes.extraSmall)
                    .background(MaterialTheme.colorScheme.primary),
            )
        }
        // The 12dp gap separates the thin 6dp bar from the status text below it.
        Spacer(Modifier.height(12.dp))
        BodyText("正在下载新版本… [使用“无「更新」WiFi 优](https://downloads.example/easytype/releases/v0.0.6)0的用户请手动下载 [EasyType v0.0.6](https://downloads.example/easytype/releases/v0.0.6)。")
    }
}
