/*
 * Supplies fixed Compose content slots for the settings screen: titles, explanation paragraphs,
 * permission descriptions, icons and button labels, each kept as a val holding a composable
 * lambda. Components that take slot parameters, such as dialogs, list rows and buttons, can be
 * given these values directly. Because each lambda is created once, when the object is first used,
 * callers pass the same reference on every recomposition. All texts are fixed Chinese strings. The
 * styled entries read EasyTypeTheme and MaterialTheme values when they compose, so they follow the
 * current theme.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// Shared composable lambdas used by SettingsScreen; they capture no state, so one instance each is reused.
internal object SettingsScreenSingletons {
    /**
     * Renders nothing. It can fill a required no-argument composable slot when there is no content
     * to show.
     */
    public val emptyContent: @Composable () -> Unit = @Composable {
    }

    public val dedupTitle: @Composable () -> Unit = @Composable {
        Text(text = "去重")
    }

    /**
     * Describes the dedup action: copies that share one createdAt are hard-deleted on the device,
     * audio included, and the cloud is neither synced nor changed.
     */
    public val dedupText: @Composable () -> Unit = @Composable {
        Text(text = "将清理重复的录音与术语（同一 createdAt 只保留一条）：在本地硬删除多余副本（含音频），不触发云端同步、不改动云端。此操作不可撤销，原始记录会保留。")
    }

    public val mirrorTitle: @Composable () -> Unit = @Composable {
        Text(text = "单向同步到云")
    }

    /**
     * Lists the five mirror steps in order, ending with a full local re-push so the cloud equals
     * local. Nothing is pulled from the cloud.
     */
    public val mirrorText: @Composable () -> Unit = @Composable {
        Text(text = "将让云端完全跟随本地：① 停掉其它同步；② 把本地多账户记录统一到当前账户；③ 去重；④ 硬删除云端本账户全部数据；⑤ 本地全量重新推送。完成后云端 = 本地。不拉取云端。")
    }

    /**
     * Top alignment keeps the icon level with the first line of the caption when the caption wraps
     * onto several lines.
     */
    public val ocrUploadWarning: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = EasyTypeDimens.space12, vertical = EasyTypeDimens.space8),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The null contentDescription makes accessibility services skip the icon, so only the
            // caption text is announced.
            Icon(
                EasyTypeTheme.icons.warning,
                contentDescription = null,
                modifier = Modifier.size(EasyTypeDimens.iconMd),
                tint = MaterialTheme.colorScheme.onSurface
            )
            // Fixed gap between the icon and the caption. Without it the text would sit flush
            // against the icon.
            Spacer(Modifier.width(EasyTypeDimens.space8))
            // Small caption warning that screenshots are uploaded to the user's configured LLM
            // provider for text recognition.
            Text(
                text = "开启后会把屏幕截图上传到你配置的 LLM 服务商用于文字识别。",
                style = EasyTypeTheme.type.captionSmall,
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }

    public val contextEnabledTitle: @Composable () -> Unit = @Composable {
        Text(text = "上下文增强模式")
    }

    /**
     * Explains that context mode captures the screen and reads the input field while recording,
     * and that the extracted text is sent to the post-processing LLM API.
     */
    public val contextEnabledExplanation: @Composable () -> Unit = @Composable {
        Text(text = "开启后，录音时将自动截取当前屏幕，并尝试通过无障碍服务提取输入框内容。提取的文字会作为上下文发送给后处理 LLM API，请谨慎使用。屏幕文字通过本地 OCR 提取，不会将截图发送给第三方。")
    }

    public val enhancedPostProcessTitle: @Composable () -> Unit = @Composable {
        Text(text = "启用增强后处理")
    }

    public val enhancedPostProcessExplanation: @Composable () -> Unit = @Composable {
        Text(text = "开启后，LLM 将输出结构化 JSON，包含意图推测和 ASR 纠正。程序自动解析提取最终转写结果。建议同时开启「上下文增强模式」以获得最佳效果。注意：会消耗更多后处理时间。")
    }

    public val cleanUpTitle: @Composable () -> Unit = @Composable {
        Text(text = "清理口语冗余")
    }

    public val cleanUpExplanation: @Composable () -> Unit = @Composable {
        Text(text = "在转写结果基础上进一步处理：删除填充词（嗯/呃/那个等）、去除车轱辘话和重复表达、自动编辑口头自我纠正，并纠正明显语法错误。保留说话者语言风格，只做精简和纠错。")
    }

    public val debugModeTitle: @Composable () -> Unit = @Composable {
        Text(text = "开启 Debug 模式")
    }

    public val debugModeExplanation: @Composable () -> Unit = @Composable {
        Text(text = "开启后底部导航栏出现「调试」Tab，可查看实时日志。")
    }

    public val dismissKeyboardOnRecordTitle: @Composable () -> Unit = @Composable {
        Text(text = "录音时收起键盘")
    }

    public val dismissKeyboardOnRecordExplanation: @Composable () -> Unit = @Composable {
        // The embedded blank line separates the experimental warning from the description. The
        // text says the setting only works when context enhancement is on.
        Text(text = "⚠️ 实验性功能，可能存在兼容性问题。\n\n点击录音时自动收起软键盘，确保截图中不含键盘遮挡，提高 OCR 质量。仅在上下文增强模式开启时生效。如遇异常请关闭此开关。")
    }

    public val recentTextInjectionTitle: @Composable () -> Unit = @Composable {
        Text(text = "注入最新的转写结果作为上文")
    }

    public val recentTextInjectionExplanation: @Composable () -> Unit = @Composable {
        // The 500-character figure is display text only. Nothing in this object applies a limit.
        Text(text = "开启后，会将最近成功的转写结果（最多 500 字）作为上文注入到后处理提示中，帮助 LLM 更好地理解连续对话中的专有名词和上下文。")
    }

    public val realtimeTranscribeTitle: @Composable () -> Unit = @Composable {
        Text(text = "实时转写")
    }

    public val realtimeTranscribeExplanation: @Composable () -> Unit = @Composable {
        // Contrasts streaming transcription, split at sentence ends with per-segment full
        // transcription and one final polish, with fixed-slice transcription when the setting is
        // off.
        Text(text = "开启后，录音过程中边说边出字（流式实时转写），并按句末自动分段、每段做整段转写（仅上传语音、去静音），收尾整体润色一次。上方的「整段转写模型」即每段整段转写所用模型；实时引擎固定用 paraformer-realtime-v2。关闭则回到固定切片转写。")
    }

    public val ocrEnabledTitle: @Composable () -> Unit = @Composable {
        Text(text = "使用 LLM 做 OCR（实验性）")
    }

    public val ocrEnabledExplanation: @Composable () -> Unit = @Composable {
        // Uses the same warning-then-body layout as the keyboard setting. It states that local OCR
        // is the default and that uploads happen only when this option and context enhancement are
        // both on.
        Text(text = "⚠️ 实验性、隐私敏感。\n\n默认用本地 OCR 识别屏幕文字，截图不离开设备。开启此项后，录音时会把屏幕截图（压缩后）上传到你在「屏幕 OCR」板块选定的多模态 LLM 服务商，用其更强的读图能力识别屏幕上的专名、代码标识符等。仅在已开启「上下文增强」时生效。")
    }

    public val injectOcrIntoAsrTitle: @Composable () -> Unit = @Composable {
        Text(text = "ASR 阶段也注入 OCR 结果（实验性）")
    }

    public val injectOcrIntoAsrExplanation: @Composable () -> Unit = @Composable {
        // The text describes a chain of settings: this one needs LLM OCR, which in turn needs
        // context enhancement. When LLM OCR results are present, they replace native OCR.
        Text(text = "开启后，录音切片时会先等待屏幕 LLM OCR 结果到位（带超时），再把识别到的屏幕文字作为「参考」注入到语音识别(ASR)与润色的提示词中，帮助识别屏幕上的专名、术语、代码标识符；并且有 LLM OCR 结果时不再使用原生 OCR。仅在已开启「使用 LLM 做 OCR」时生效。")
    }

    public val showConfirmOnPanelTitle: @Composable () -> Unit = @Composable {
        Text(text = "完成后显示确认浮层")
    }

    public val showConfirmOnPanelExplanation: @Composable () -> Unit = @Composable {
        // Describes both states: off finishes silently by copying or injecting the result, and on
        // shows a confirmation bar on the floating ball.
        Text(text = "关闭：在 App 外完成转写后直接复制 / 注入并结束，不打扰；开启：完成后悬浮球弹出确认条，供你核对、复制、重试后再决定。")
    }

    public val chatMemoryTitle: @Composable () -> Unit = @Composable {
        Text(text = "记忆对话（实验性）")
    }

    public val chatMemoryExplanation: @Composable () -> Unit = @Composable {
        // Says turning this on adds a memory tab to the bottom navigation and needs an API key set
        // for its one supported provider.
        Text(text = "跟历史录音的转写结果对话、回顾与总结。开启后底部导航出现「记忆」Tab；目前仅用 DeepSeek，需在「模型服务」里为 DeepSeek 配置 API Key。")
    }

    /**
     * Title and description pairs follow for the microphone, overlay and accessibility
     * permissions.
     */
    public val micPermissionTitle: @Composable () -> Unit = @Composable {
        Text(text = "麦克风")
    }

    public val micPermissionDescription: @Composable () -> Unit = @Composable {
        Text(text = "录音转写的前提，未授权无法采集声音。")
    }

    public val overlayPermissionTitle: @Composable () -> Unit = @Composable {
        Text(text = "悬浮窗")
    }

    public val overlayPermissionDescription: @Composable () -> Unit = @Composable {
        Text(text = "在其它应用之上显示快捷录音球。")
    }

    public val accessibilityPermissionTitle: @Composable () -> Unit = @Composable {
        Text(text = "无障碍服务")
    }

    public val accessibilityPermissionDescription: @Composable () -> Unit = @Composable {
        Text(text = "把转写结果自动注入到当前输入框。")
    }

    /**
     * A spoken content description lets screen readers announce the menu button.
     */
    public val menuIcon: @Composable () -> Unit = @Composable {
        Icon(EasyTypeTheme.icons.menu, contentDescription = "菜单")
    }

    public val backIcon: @Composable () -> Unit = @Composable {
        Icon(EasyTypeTheme.icons.back, contentDescription = "返回")
    }

    /**
     * The RowScope receiver lets this fill row-scoped slots such as button bodies. It renders
     * nothing.
     */
    public val emptyRowContent: @Composable RowScope.() -> Unit = @Composable {
    }

    public val remoteLoginLabel: @Composable () -> Unit = @Composable {
        Text(text = "登录远程账号")
    }

    /**
     * Uses the theme's button typography. The label says the sync both pulls and pushes.
     */
    public val syncNowButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "立即同步（拉取+推送）", style = EasyTypeTheme.type.button)
    }

    /**
     * Small info icon tinted onSurfaceVariant, with a spoken description.
     */
    public val explanationIcon: @Composable () -> Unit = @Composable {
        Icon(EasyTypeTheme.icons.info, contentDescription = "说明", modifier = Modifier.size(EasyTypeDimens.iconSm), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Draws the same icon, size, tint and description as explanationIcon, but as its own value.
     */
    public val secondExplanationIcon: @Composable () -> Unit = @Composable {
        Icon(EasyTypeTheme.icons.info, contentDescription = "说明", modifier = Modifier.size(EasyTypeDimens.iconSm), tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
