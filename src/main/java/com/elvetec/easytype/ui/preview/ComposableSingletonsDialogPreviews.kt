/*
 * Holds fixed composable lambdas that render dialog states with hard-coded Chinese text for
 * previews, each built once as a field of a singleton object. Outer lambdas of type () -> Unit
 * either call ETDialog or wrap a Surface. They pass as content a ColumnScope lambda stored in
 * another field, and button labels are RowScope lambdas handed to TextButton. Fields refer to each
 * other by name only inside lambda bodies. Such a reference is read when the outer lambda runs
 * during composition, after the object has finished initializing, so declaration order does not
 * matter. Every callback shown is empty.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.elvetec.easytype.ui.theme.EasyTypeTheme

// Shared composable lambdas used by the dialog previews.
object `ComposableSingletons$DialogPreviewsKt` {

    /**
     * Red label drawn with the theme's danger color, used as the second button of the edit
     * dialog's row.
     */
    internal val `lambda$-125187762`: @Composable (RowScope.() -> Unit) =
        {
            Text("删除", color = EasyTypeTheme.colors.danger)
        }

    /**
     * Body for the 上下文增强模式 dialog: a single BodyText describing screen OCR during recording and
     * when screenshots are uploaded.
     */
    internal val `lambda$-114186333`: @Composable (ColumnScope.() -> Unit) =
        {
            BodyText("开启后，录音时会截取当前屏幕做 OCR，把界面文字作为上下文注入后处理，让转写更贴合你正在做的事。截图仅在显式开启 LLM OCR 时才会上传。")
        }

    /**
     * Declared above its content field, which works because that field is read only when this
     * lambda composes. It passes destructive = true, unlike the spelling dialog.
     */
    internal val `lambda$-1363314832`: @Composable (() -> Unit) =
        {
            ETDialog(
                title = "去重", confirmText = "确认去重", dismissText = "取消",
                destructive = true, content = `lambda$-592565864`,
            )
        }

    internal val `lambda$-1454721836`: @Composable (() -> Unit) =
        {
            ETDialog(
                title = "拼写纠正", confirmText = "确认", dismissText = "取消",
                content = `lambda$-1936600836`,
            )
        }

    /**
     * Laid out by hand rather than through ETDialog: a column padded by 24 dp holding a title, a
     * text field and a button row. A separate field wraps it in a 320 dp Surface.
     */
    internal val `lambda$-1953478372`: @Composable (() -> Unit) =
        {
            Column(Modifier.padding(24.dp), Arrangement.Top, Alignment.Start) {
                Text("编辑转写结果", style = EasyTypeTheme.type.dialogTitle)
                Spacer(Modifier.height(16.dp))
                // onValueChange ignores input, so the field always shows the fixed sample
                // sentence. The 120 dp height leaves room for it to wrap over several lines.
                OutlinedTextField(
                    value = "今天我们来聊一聊 EasyType 的截图测试方案。核心思路是把界面拆成无状态的 Content 组件。",
                    onValueChange = { },
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                )
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.fillMaxWidth(),
                    Arrangement.spacedBy(4.dp),
                    Alignment.CenterVertically,
                ) {
                    TextButton(onClick = {}, content = `lambda$737225573`)
                    TextButton(onClick = {}, content = `lambda$-125187762`)
                    // Weight 1f takes all leftover row width. This pushes 继续记录 and the save button
                    // to the end while copy and delete stay at the start.
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = {}, content = `lambda$745633837`)
                    Spacer(Modifier.width(4.dp))
                    // enabled = false previews the save button in its disabled look.
                    DialogConfirmButton("保存", enabled = false)
                }
            }
        }

    internal val `lambda$737225573`: @Composable (RowScope.() -> Unit) =
        {
            Text("复制", color = MaterialTheme.colorScheme.onSurface)
        }

    internal val `lambda$745633837`: @Composable (RowScope.() -> Unit) =
        {
            Text("继续记录", color = MaterialTheme.colorScheme.onSurface)
        }

    /**
     * Frames the hand-built edit layout at a fixed 320 dp width, with extra-large corners, the
     * high container color, and 6 dp of both tonal and shadow elevation.
     */
    internal val `lambda$-1976525631`: @Composable (() -> Unit) =
        {
            Surface(
                modifier = Modifier.width(320.dp),
                shape = MaterialTheme.shapes.extraLarge,
                color = MaterialTheme.colorScheme.surfaceContainerHigh,
                tonalElevation = 6.dp,
                shadowElevation = 6.dp,
                content = `lambda$-1953478372`,
            )
        }

    /**
     * Download progress body where the label and the bar use the same fixed fraction: 0.62f is
     * shown as 62%.
     */
    internal val `lambda$-2042130417`: @Composable (ColumnScope.() -> Unit) =
        {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("下载中… 62%", style = EasyTypeTheme.type.labelLarge)
                Spacer(Modifier.height(12.dp))
                // gapSize = 0.dp and an empty drawStopIndicator draw the bar with no gap before
                // the track and no end marker. The track is onSurface at 18% alpha.
                LinearProgressIndicator(
                    progress = { 0.62f },
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f),
                    gapSize = 0.dp,
                    drawStopIndicator = {},
                )
            }
        }

    /**
     * Same title and buttons as the other update dialog; only the content differs, and this one
     * shows the download in progress.
     */
    internal val `lambda$2069309751`: @Composable (() -> Unit) =
        {
            ETDialog(
                title = "发现新版本 1.2.1", confirmText = "更新", dismissText = "稍后",
                content = `lambda$-2042130417`,
            )
        }

    /**
     * Release notes body, where the \n breaks put each bullet on its own line inside one BodyText.
     */
    internal val `lambda$306517952`: @Composable (ColumnScope.() -> Unit) =
        {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("更新内容", style = EasyTypeTheme.type.titleSmall)
                Spacer(Modifier.height(6.dp))
                BodyText("· 全新死亡芭比粉品牌配色\n· 现代化录音计时器\n· 统一图标与组件视觉语言")
            }
        }

    /**
     * The update dialog variant whose body lists the release notes instead of progress.
     */
    internal val `lambda$-180823320`: @Composable (() -> Unit) =
        {
            ETDialog(
                title = "发现新版本 1.2.1", confirmText = "更新", dismissText = "稍后",
                content = `lambda$306517952`,
            )
        }

    /**
     * Marked destructive; its content lists the five steps that make the cloud copy follow local
     * data.
     */
    internal val `lambda$-582210425`: @Composable (() -> Unit) =
        {
            ETDialog(
                title = "单向同步到云", confirmText = "确认", dismissText = "取消",
                destructive = true, content = `lambda$1836171103`,
            )
        }

    /**
     * States that duplicate recordings and terms sharing a createdAt are hard-deleted locally with
     * their audio and that the cloud is left unchanged.
     */
    internal val `lambda$-592565864`: @Composable (ColumnScope.() -> Unit) =
        {
            BodyText("将清理重复的录音与术语（同一 createdAt 只保留一条）：在本地硬删除多余副本（含音频），不触发云端同步、不改动云端。此操作不可撤销。")
        }

    /**
     * Command text in the mono style, padded 12 dp by 8 dp so it sits inset within its Surface.
     */
    internal val `lambda$1127156603`: @Composable (() -> Unit) =
        {
            Text(
                text = "adb pull /data/data/com.elvetec.easytype/files/recordings ./recordings",
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.monoBody,
            )
        }

    internal val `lambda$1130965100`: @Composable (ColumnScope.() -> Unit) =
        {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                BodyText("录音文件存储在应用内部沙箱，可通过 ADB 导出：")
                Spacer(Modifier.height(8.dp))
                // The highest container color sets the command box apart from the dialog body.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.surfaceContainerHighest,
                    content = `lambda$1127156603`,
                )
            }
        }

    internal val `lambda$1577413421`: @Composable (ColumnScope.() -> Unit) =
        {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The heading uses the theme warning color on top of the titleSmall style.
                Text("⚠ 实验性功能", color = EasyTypeTheme.colors.warning, style = EasyTypeTheme.type.titleSmall)
                Spacer(Modifier.height(8.dp))
                BodyText("录音时自动收起输入法键盘，便于截屏做上下文 OCR。部分输入法兼容性不稳定，按需开启。")
            }
        }

    /**
     * Only a confirm label is given, so no dismissText is passed for this notice.
     */
    internal val `lambda$806664453`: @Composable (() -> Unit) =
        {
            ETDialog(title = "录音时收起键盘", confirmText = "知道了", content = `lambda$1577413421`)
        }

    internal val `lambda$1836171103`: @Composable (ColumnScope.() -> Unit) =
        {
            BodyText("将让云端完全跟随本地：① 停掉其它同步；② 把本地多账户记录统一到当前账户；③ 去重；④ 硬删除云端本账户全部数据；⑤ 本地全量重新推送。完成后云端 = 本地。不拉取云端。")
        }

    /**
     * Folder dialog whose body is the column holding the hint and the command box.
     */
    internal val `lambda$1864218692`: @Composable (() -> Unit) =
        {
            ETDialog(
                title = "录音文件夹", confirmText = "复制路径", dismissText = "关闭",
                content = `lambda$1130965100`,
            )
        }

    internal val `lambda$1939160779`: @Composable (() -> Unit) =
        {
            ETDialog(title = "上下文增强模式", confirmText = "知道了", content = `lambda$-114186333`)
        }

    /**
     * Spelling correction body: hint text, then a field prefilled with a sample term. singleLine
     * keeps the field one row tall.
     */
    internal val `lambda$-1936600836`: @Composable (ColumnScope.() -> Unit) =
        {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                BodyText("输入正确的名词或术语，系统会在后处理时自动纠正。")
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = "EasyType", onValueChange = {},
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                )
            }
        }
}
