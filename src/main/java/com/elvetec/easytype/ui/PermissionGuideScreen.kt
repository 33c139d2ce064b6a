/*
 * Shows the step where the user turns on three permissions before using the app.
 * PermissionGuideScreen reads three boolean flows from a PermissionGuideStateHolder, packs them
 * into a PermissionGuideUiState and passes it to the stateless PermissionGuideContent, along with
 * the holder's settings-opening methods as row actions. PermissionGuideContent counts the granted
 * flags to build a progress caption and to choose between a start button and a hint, drawing one
 * PermissionRow per permission. Completion reaches onAllGranted both from an effect that watches
 * the flags and from the start button.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.ui.components.EasyTypeCard
import com.elvetec.easytype.ui.components.PrimaryButton
import com.elvetec.easytype.ui.state.PermissionGuideStateHolder
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// Collects the permission state and calls onAllGranted once all three permissions are granted.
@Composable
fun PermissionGuideScreen(app: EasyTypeApp, onAllGranted: () -> Unit) {
    // The holder is created on first composition and kept across recompositions, so its flows and
    // methods stay the same objects while the screen is shown.
    val stateHolder = remember {
        PermissionGuideStateHolder(app = app)
    }
    // Each flag is false until its flow emits, so on the first frame the count reads 0 / 3 and the
    // effect below does nothing.
    val microphoneGranted by stateHolder.microphoneGranted.collectAsState(initial = false)
    val overlayGranted by stateHolder.overlayGranted.collectAsState(initial = false)
    val accessibilityGranted by stateHolder.accessibilityGranted.collectAsState(initial = false)

    // Keyed on all three flags, the effect restarts whenever one changes and calls onAllGranted
    // only on a run where all are true; it fires again if a flag drops and returns, but not on
    // plain recompositions.
    LaunchedEffect(microphoneGranted, overlayGranted, accessibilityGranted) {
        if (microphoneGranted && overlayGranted && accessibilityGranted) {
            onAllGranted()
        }
    }

    // The microphone row is wired to the holder's openAppSettings; onStart reuses onAllGranted, so
    // the button and the effect above lead to the same callback.
    PermissionGuideContent(
        state = PermissionGuideUiState(
            microphoneGranted = microphoneGranted,
            overlayGranted = overlayGranted,
            accessibilityGranted = accessibilityGranted,
        ),
        onRequestMicrophone = stateHolder::openAppSettings,
        onRequestOverlay = stateHolder::openOverlaySettings,
        onRequestAccessibility = stateHolder::openAccessibilitySettings,
        onStart = onAllGranted,
    )
}

// Stateless list of the required permissions, each with its own request action.
@Composable
fun PermissionGuideContent(
    state: PermissionGuideUiState,
    modifier: Modifier = Modifier,
    onRequestMicrophone: () -> Unit = {},
    onRequestOverlay: () -> Unit = {},
    onRequestAccessibility: () -> Unit = {},
    onStart: () -> Unit = {},
) {
    // Example: microphone and overlay on, accessibility off gives grantedCount 2, allGranted
    // false, caption 2 / 3 and the hint instead of the button. The literal 3 here and in the
    // caption must match this list's size.
    val grantedCount = listOf(
        state.microphoneGranted,
        state.overlayGranted,
        state.accessibilityGranted,
    ).count { it }
    val allGranted = grantedCount == 3

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(EasyTypeDimens.space32),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = "EasyType 需要以下权限", style = EasyTypeTheme.type.pageTitle)
        Spacer(modifier = Modifier.height(EasyTypeDimens.space8))
        // The caption takes the complete colour only when all three are on.
        Text(
            text = "$grantedCount / 3 已开启",
            style = EasyTypeTheme.type.caption,
            color = if (allGranted) EasyTypeTheme.colors.complete else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(modifier = Modifier.height(EasyTypeDimens.space24))

        PermissionRow(
            icon = EasyTypeTheme.icons.record,
            title = "麦克风",
            description = "录制语音",
            granted = state.microphoneGranted,
            onRequest = onRequestMicrophone,
        )
        Spacer(modifier = Modifier.height(EasyTypeDimens.space16))
        PermissionRow(
            icon = EasyTypeTheme.icons.overlay,
            title = "悬浮窗",
            description = "显示悬浮录音按钮",
            granted = state.overlayGranted,
            onRequest = onRequestOverlay,
        )
        Spacer(modifier = Modifier.height(EasyTypeDimens.space16))
        PermissionRow(
            icon = EasyTypeTheme.icons.accessibility,
            title = "无障碍服务",
            description = "注入文字到输入框",
            granted = state.accessibilityGranted,
            onRequest = onRequestAccessibility,
        )

        // The weighted spacer takes the column's leftover height, pushing the button or hint to
        // the bottom.
        Spacer(modifier = Modifier.weight(1f))
        if (allGranted) {
            PrimaryButton(text = "开始使用", onClick = onStart, modifier = Modifier.fillMaxWidth())
        } else {
            Text(
                text = "全部开启后即可开始使用",
                style = EasyTypeTheme.type.caption,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Draws one permission as a clickable card whose every tap target calls the same onRequest, so a
 * granted permission can still be reopened in system settings.
 */
@Composable
private fun PermissionRow(
    icon: ImageVector,
    title: String,
    description: String,
    granted: Boolean,
    onRequest: () -> Unit,
) {
    EasyTypeCard(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onRequest),
        // 边框使用 outlineVariant 主题色
        border = BorderStroke(EasyTypeDimens.space1, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // The minimum height keeps rows level whether they end with the button or the icons.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = EasyTypeDimens.permissionRowMinHeight)
                .padding(EasyTypeDimens.space16),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Using the title as content description tells screen readers which permission the row
            // is for.
            Icon(
                imageVector = icon,
                contentDescription = title,
                modifier = Modifier.size(EasyTypeDimens.iconXl),
            )
            Spacer(modifier = Modifier.width(EasyTypeDimens.space16))
            // Weight 1 gives the text the width left by the icon and trailing controls, so long
            // descriptions wrap instead of pushing those controls out.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(text = title, style = EasyTypeTheme.type.listItemTitle)
                Text(
                    text = description,
                    style = EasyTypeTheme.type.listItemSubtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(modifier = Modifier.width(EasyTypeDimens.space12))
            if (granted) {
                Icon(
                    imageVector = EasyTypeTheme.icons.success,
                    contentDescription = "已授权",
                    modifier = Modifier.size(EasyTypeDimens.iconLg),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(modifier = Modifier.width(EasyTypeDimens.space12))
                // The minimum interactive size keeps the touch target at the Material minimum
                // around the smaller icon; the offset then moves it right by space12 without
                // changing the space the row reserves.
                IconButton(
                    onClick = onRequest,
                    modifier = Modifier
                        .minimumInteractiveComponentSize()
                        .offset(x = EasyTypeDimens.space12),
                    content = {
                        Icon(
                            imageVector = EasyTypeTheme.icons.settings,
                            contentDescription = "打开系统设置",
                            modifier = Modifier.size(EasyTypeDimens.iconMd),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                )
            } else {
                // When not granted, the filled button is the row's main action; the card's own
                // click does the same.
                PrimaryButton(text = "去开启", onClick = onRequest)
            }
        }
    }
}
