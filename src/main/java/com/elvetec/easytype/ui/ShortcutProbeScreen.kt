/*
 * Shows which physical keys the accessibility service intercepts, for the user to confirm a key
 * before using it as a shortcut. Each new value of the service's key event flow is prepended to a
 * local list, newest first and capped at 40 entries. That list drives the headline, the history
 * rows and the clipboard text. A separate loop re-reads the accessibility enabled flag every
 * second, so the warning banner follows the system setting. The switch writes a settings property,
 * while the headline reads a separate settings flow to decide whether to ask the user to turn
 * probing on.
 */
package com.elvetec.easytype.ui

import android.view.KeyEvent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.platform.EasyTypeAccessibilityService
import com.elvetec.easytype.platform.KeyProbeEvent
import com.elvetec.easytype.ui.components.EasyTypeOutlinedButton
import com.elvetec.easytype.ui.components.EasyTypeSwitch
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

import kotlinx.coroutines.delay

/**
 * 快捷键探测内容。
 *
 * 通过无障碍服务的按键事件流 [EasyTypeAccessibilityService.keyProbeEvents] 实时显示被截到的按键
 * （键名 / keyCode / 按下抬起 / repeat），并保留最近的按键序列供复制。
 * 无障碍没开时收不到任何按键 → 页面提示去开无障碍。
 */
@Composable
fun ShortcutProbeContent(app: EasyTypeApp, modifier: Modifier = Modifier) {
    val clipboard = LocalClipboardManager.current
    val appContext = LocalContext.current
    val probeEnabled = app.settings.enableShortcutDebugFlow.collectAsState()

    // 按键探针只走无障碍事件流，无障碍没开就什么都收不到 → 页面提示去开无障碍。
    val probeFlow = EasyTypeAccessibilityService.keyProbeEvents.collectAsState()
    // The value is read synchronously here so the first frame already shows or hides the banner
    // correctly; after that only the polling loop below updates it.
    val accessibilityEnabled = remember { mutableStateOf(EasyTypeAccessibilityService.isEnabled(appContext)) }

    // 本地累积本次会话的按键序列（最新在前），供「复制结果」一次复制。
    val log = remember { mutableStateListOf<KeyProbeEvent>() }
    // 只把无障碍事件流的新事件追加进 log（按 seq 去重，最多保留 40 条）。
    val latest = probeFlow.value
    // Keyed on the latest flow value, so each new event object restarts this effect. The seq check
    // compares only against the current head of the log, so an event whose seq equals the newest
    // entry is skipped, but older entries further down are not checked.
    LaunchedEffect(latest) {
        val event = probeFlow.value
        if (event != null && (log.firstOrNull()?.seq != event.seq)) {
            log.add(0, event)
            // Trimming from the end drops the oldest entries: with 41 items, index 40 is removed
            // and 40 remain.
            while (log.size > 40) log.removeAt(log.size - 1)
        }
    }

    // 每秒轮询无障碍开关状态，用户从无障碍设置页切回来时「未开启」横幅随之消失。
    LaunchedEffect(Unit) {
        // This loop has no exit of its own; it stops only when the composable leaves composition
        // and LaunchedEffect cancels the coroutine at the delay call.
        while (true) {
            accessibilityEnabled.value = EasyTypeAccessibilityService.isEnabled(appContext)
            delay(1000)
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = EasyTypeDimens.space16),
        verticalArrangement = Arrangement.spacedBy(EasyTypeDimens.space12),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "开启快捷键探测",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = EasyTypeTheme.type.titleMedium,
                )
                Text(
                    "打开后按任意实体键，下方实时显示是否被截到。全程放行，不触发录音、不改变那颗键原本功能。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = EasyTypeTheme.type.bodySmall,
                )
            }
            EasyTypeSwitch(
                checked = probeEnabled.value,
                onCheckedChange = { app.settings.enableShortcutDebug = it },
            )
        }

        // 探针只看无障碍按键：无障碍未开启时整段探测就静默——给个醒目提示+直达无障碍设置。
        if (!accessibilityEnabled.value) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = EasyTypeShapeTokens.card,
                color = MaterialTheme.colorScheme.errorContainer,
            ) {
                Column(modifier = Modifier.padding(EasyTypeDimens.space12)) {
                    Text(
                        "无障碍服务未开启 —— 探测收不到任何按键。",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = EasyTypeTheme.type.bodyMedium,
                    )
                    Spacer(Modifier.height(EasyTypeDimens.space8))
                    // Opening the settings page does not update the banner directly; the
                    // one-second poll hides it after the user returns with the service enabled.
                    PrimaryButton("去开启无障碍服务", onClick = { app.permissionManager.openAccessibilitySettings() })
                }
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        // The newest event, or null when nothing has been captured yet or the log was just
        // cleared.
        val topKey = log.firstOrNull()

        // 主标：最近检测到的键。
        if (!probeEnabled.value) {
            // The switch check comes first, so this prompt replaces the headline even when the log
            // still holds events.
            Text("先打开上面的开关", color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.titleMedium)
        } else if (topKey == null) {
            Text("按一下你想用的键试试…", color = MaterialTheme.colorScheme.onSurface, style = EasyTypeTheme.type.titleLarge)
        } else {
            // 醒目的「按到了什么键」大字号标题；用户可据此确认是否被截到。
            Text(
                "✅ 检测到：${humanKeyName(topKey)}",
                color = MaterialTheme.colorScheme.primary,
                style = EasyTypeTheme.type.titleLarge,
            )
            // For example, a held volume key shows keyCode 24, pressed, and a repeat count that
            // grows with each auto-repeat event.
            Text(
                "keyCode ${topKey.keyCode} · ${if (topKey.down) "按下" else "抬起"} · repeat ${topKey.repeatCount}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.bodyMedium,
            )
        }

        // 次标：最近一段操作序列（最新在第一行）。
        if (log.isNotEmpty()) {
            Spacer(Modifier.height(EasyTypeDimens.space4))
            Text(
                "最近 ${log.size} 条（按下/抬起、repeat 可区分单击与长按）",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.labelMedium,
            )
            // Renders every stored entry, at most 40, in newest-first order.
            log.forEach { ev ->
                Text(
                    "· ${humanKeyName(ev)} (kc=${ev.keyCode}) ${if (ev.down) "↓按下" else "↑抬起"} repeat=${ev.repeatCount}",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = EasyTypeTheme.type.bodySmall,
                )
            }
            Spacer(Modifier.height(EasyTypeDimens.space4))
            Row(
                horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
                verticalAlignment = Alignment.Top,
            ) {
                EasyTypeOutlinedButton(onClick = {
                    // 一次复制本次会话记录的按键（含 keyCode / down / repeat / seq）。
                    val all = buildString {
                        // The header carries the count, then one newline-terminated line per event
                        // in newest-first order. Unlike the on-screen rows, each line also
                        // includes seq.
                        append("EasyType 快捷键探测结果（共 ${log.size} 条）").append('\n')
                        log.forEach { ev ->
                            append("${humanKeyName(ev)}  keyCode=${ev.keyCode}  ${if (ev.down) "DOWN" else "UP"}  repeat=${ev.repeatCount}  seq=${ev.seq}").append('\n')
                        }
                    }
                    clipboard.setText(AnnotatedString(all))
                }) { Text("复制结果") }
                // Clearing empties the log, which hides this whole history section, buttons
                // included. The effect above then adds the next event with a different flow value
                // as the first entry, since an empty log has no head to match.
                EasyTypeOutlinedButton(onClick = { log.clear() }) { Text("清空") }
            }
        }
    }
}

/** 把探针事件转成人能看懂的键名（特别是常用快捷键） */
private fun humanKeyName(e: KeyProbeEvent): String = when (e.keyCode) {
    // The listed codes get fixed labels; any other key falls back to its keyName with the prefix
    // stripped. For example, "KEYCODE_A" becomes "A", and a name that is blank after stripping
    // shows the unknown-key label.
    KeyEvent.KEYCODE_HEADSETHOOK -> "耳机键"
    KeyEvent.KEYCODE_ASSIST -> "助手键(ASSIST)"
    KeyEvent.KEYCODE_VOICE_ASSIST -> "语音助手键(VOICE_ASSIST)"
    KeyEvent.KEYCODE_VOLUME_UP -> "音量加键"
    KeyEvent.KEYCODE_VOLUME_DOWN -> "音量减键"
    KeyEvent.KEYCODE_POWER -> "电源键"
    else -> e.keyName.removePrefix("KEYCODE_").ifBlank { "未知键" }
}
