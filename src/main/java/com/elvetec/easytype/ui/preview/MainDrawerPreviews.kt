/*
 * Shows the main navigation drawer in one 320×568 dp preview with a fixed state: logged in, record
 * tab selected and account sections visible. Every callback is a no-op.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.elvetec.easytype.MainNavDrawerContent
import com.elvetec.easytype.Tab

@Preview(name = "导航抽屉 · 录音模式", showBackground = true, widthDp = 320, heightDp = 568)
@Composable
fun MainDrawerRecordPreview() {
    MainNavDrawerContent(
        selectedTab = Tab.RECORD,
        accountSectionVisible = true,
        isLoggedIn = true,
        accountEmail = "demo.user@mail.example",
        accountBalanceSecVisible = true,
        onTabSelected = {},
        onHideToFloatingBall = {},
        onOpenBackendConsole = {},
        recentTitle = "最近转写",
        recentPreviews = listOf(
            "r1" to "今天的会议主要讨论了第二季度的产品路线图。",
            "r2" to "记得下午三点跟设计团队对齐截图测试方案。",
            "r3" to "EasyType 的悬浮球录音体验需要再打磨一下。",
        ),
    )
}
