package com.elvetec.easytype.ui

import android.Manifest
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.MainScreen
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.platform.EasyTypeAccessibilityService
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val rule = createComposeRule()

    // The compose rule hosts its content in a ComponentActivity, which the app's manifest does not list.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val a = ApplicationProvider.getApplicationContext<Application>()
                shadowOf(a.packageManager).addActivityIfNotPresent(ComponentName(a, ComponentActivity::class.java))
                base.evaluate()
            }
        }
    }.around(rule)

    @Test
    fun permissionGuideReflectsAGrantedMicrophoneAndOpensSettingsPages() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.permissionManager.checkAll()
        rule.setContent { EasyTypeTheme { PermissionGuideScreen(app, onAllGranted = {}) } }

        rule.onNodeWithText("1 / 3 已开启").assertExists()
        rule.onNodeWithContentDescription("已授权").assertExists()
        rule.onAllNodesWithText("去开启").assertCountEquals(2)
        rule.onNodeWithText("悬浮窗").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun aKeyEventReachesTheShortcutProbeListAndCanBeCopied() {
        app.settings.enableShortcutDebug = false
        rule.setContent { EasyTypeTheme { ShortcutProbeContent(app) } }
        rule.onNodeWithText("无障碍服务未开启", substring = true).assertExists()
        rule.onNode(isToggleable()).performClick()
        assertTrue(app.settings.enableShortcutDebug)

        val svc = Robolectric.setupService(EasyTypeAccessibilityService::class.java)
        EasyTypeAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
            .invoke(svc, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        rule.onNodeWithText("✅ 检测到：音量加键").assertExists()
        rule.onNodeWithText("最近 1 条", substring = true).assertExists()

        rule.onNodeWithText("复制结果").performClick()
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(cm.primaryClip!!.getItemAt(0).text.contains("keyCode=24  DOWN"))
        svc.onDestroy()
    }

    private fun showTab(tab: String) {
        app.settings.lastSelectedTab = tab
        rule.setContent { EasyTypeTheme { MainScreen(app) } }
    }

    private fun localTerms() = runBlocking { app.db.glossaryDao().getAllSync("local") }

    @Test
    fun glossaryTabAddsEditsAndDeletesATerm() {
        showTab("GLOSSARY")
        rule.onNode(hasSetTextAction()).performTextInput("  EasyType  ")
        rule.onNodeWithContentDescription("添加").performClick()
        rule.waitUntil(20_000) { localTerms().any { it.content == "EasyType" } }
        rule.onNodeWithText("共 1 条").assertExists()

        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("编辑").performClick()
        rule.onNodeWithText("编辑术语").assertExists()
        rule.onAllNodes(hasSetTextAction()).filterToOne(hasText("EasyType")).performTextReplacement("EasyType Pro")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(20_000) { localTerms().any { it.content == "EasyType Pro" } }
        val edited = localTerms().single { it.content == "EasyType Pro" }
        assertTrue(edited.dirty)

        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(20_000) { localTerms().single { it.id == edited.id }.deletedAt != null }
        rule.onNodeWithText("还没有术语").assertExists()
    }

    @Test
    fun debugConsoleShowsANewLogLineAndFiltersByLevel() {
        app.settings.debugMode = true
        showTab("DEBUG")
        app.logger.info("Probe", "first line")
        app.logger.warn("Probe", "careful now")
        rule.onNodeWithText("Probe: first line").assertExists()
        rule.onAllNodesWithText("WARN").onFirst().performClick()
        rule.onNodeWithText("Probe: first line").assertDoesNotExist()
        rule.onNodeWithText("Probe: careful now").assertExists()

        rule.onNodeWithContentDescription("复制").performClick()
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(cm.primaryClip!!.getItemAt(0).text.contains("careful now"))
    }
}
