/*
 * Shows the update prompt and the toasts for update checks, reading everything from an
 * `UpdateStateHolder` that is kept across recompositions. The three state flows drive it: a
 * manual-check message becomes a toast and is then cleared, an available update opens the dialog,
 * and a non-null download progress locks the dialog and shows a progress bar. The update button
 * first checks the install-unknown-apps permission and only then hands the update to the holder.
 * The changelog is split into bullet rows when it has more than one non-blank line.
 */
package com.elvetec.easytype.ui

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.service.AppUpdater
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.state.UpdateStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * 托管"发现新版本"对话框 + 手动检查更新后的 Toast 反馈；这里只监听状态。
 */
@Composable
fun UpdateDialogHost(app: EasyTypeApp) {
    // `UpdateStateHolder` 是非-`@Composable` 的普通类；用 `remember` 缓存实例即可。
    val holder = remember { UpdateStateHolder(app) }
    UpdateDialogContent(holder)
}

@Composable
private fun UpdateDialogContent(holder: UpdateStateHolder) {
    // Each flow is collected as Compose state, so any new value from the holder recomposes the
    // dialog.
    val availableUpdate by holder.availableUpdate.collectAsState()
    val downloadProgress by holder.downloadProgress.collectAsState()
    val manualCheckMessage by holder.manualCheckMessage.collectAsState()
    val ctx = LocalContext.current

    // 手动检查更新的一次性消息：以 Toast 提示后清除。
    LaunchedEffect(manualCheckMessage) {
        // Clearing resets the key to null, so the same text can show again later; the null run
        // does nothing.
        manualCheckMessage?.let { msg ->
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
            holder.clearManualCheckMessage()
        }
    }

    // The early return sits after the effect, so manual-check toasts still appear when no update
    // is pending.
    val update = availableUpdate ?: return

    // While progress is non-null, back presses and outside taps are ignored and both buttons are
    // disabled, so the dialog stays open until the holder resets progress to null.
    AlertDialog(
        onDismissRequest = { if (downloadProgress == null) holder.dismissUpdate() },
        confirmButton = {
            PrimaryButton(
                text = if (downloadProgress != null) "下载中…" else "更新",
                enabled = downloadProgress == null,
                onClick = {
                    if (!holder.canInstallPackages()) {
                        // Without the permission no download starts; the user opens the settings
                        // and must tap again after coming back.
                        Toast.makeText(ctx, "请先允许「安装未知应用」", Toast.LENGTH_LONG).show()
                        holder.openUnknownSourcesSettings()
                    } else {
                        // Only the message callback is handled here; download progress comes back
                        // through the holder's `downloadProgress` flow.
                        holder.downloadAndInstall(update) { msg ->
                            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                        }
                    }
                },
            )
        },
        dismissButton = {
            TextActionButton(
                text = "稍后",
                compact = true,
                enabled = downloadProgress == null,
                onClick = { holder.dismissUpdate() },
            )
        },
        title = { Text("发现新版本 ${update.versionName}") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (update.changelog.isNotBlank()) {
                    // 按行拆分并去掉行首的项目符号；多于一行时逐条展示。
                    val lines = update.changelog.split('\n')
                        .map { it.trim().removePrefix("·").removePrefix("-").removePrefix("•").trim() }
                        .filter { it.isNotBlank() }
                    // After trimming and dropping one leading "·", "-" or "•", "• 修复\n\n- 优化"
                    // gives two items, so both become bullets; a single item shows the whole
                    // trimmed changelog instead.
                    if (lines.size > 1) {
                        lines.forEachIndexed { i, line ->
                            if (i > 0) Spacer(Modifier.height(EasyTypeDimens.space4))
                            ChangelogBullet(line)
                        }
                    } else {
                        Text(update.changelog.trim(), style = EasyTypeTheme.type.bodySmall)
                    }
                }
                if (downloadProgress != null) {
                    Spacer(Modifier.height(EasyTypeDimens.space16))
                    // Progress is a 0–100 percentage, so 45 draws as 0.45 of the track; the `?: 0`
                    // covers the lambda being read after progress turns null.
                    LinearProgressIndicator(
                        progress = { (downloadProgress ?: 0) / 100f },
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f),
                        gapSize = EasyTypeDimens.none,
                        drawStopIndicator = {},
                    )
                    Spacer(Modifier.height(EasyTypeDimens.space4))
                    Text("下载中… $downloadProgress%", color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.caption)
                }
            }
        },
    )
}

/** changelog 项：首列固定宽放 "•"，正文占满剩余宽度。 */
@Composable
private fun ChangelogBullet(text: String) {
    Row(verticalAlignment = Alignment.Top) {
        Text(
            "•",
            modifier = Modifier.width(EasyTypeDimens.space12),
            style = EasyTypeTheme.type.bodySmall,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.width(EasyTypeDimens.space4))
        // The weight lets wrapped lines stay aligned to the right of the fixed-width bullet
        // column.
        Text(text, modifier = Modifier.weight(1f), style = EasyTypeTheme.type.bodySmall)
    }
}
