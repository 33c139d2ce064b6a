/*
 * Runs the shortcut probe, glossary and debug console inside a real MainActivity under
 * Robolectric. The rule chain grants every permission, saves GLOSSARY as the last tab, and starts
 * a StandInServer before the activity rule launches. It closes that server after the test body
 * ends. Tests switch tabs by writing app.requestedTab and waiting for Compose to idle. They then
 * check the screen against the database, settings or clipboard.
 */
package com.elvetec.easytype.ui

import android.content.ClipboardManager
import android.content.Context
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.MainActivity
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.platform.EasyTypeAccessibilityService
import com.elvetec.easytype.testing.grantAllPermissions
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
import standins.StandInServer

@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val rule = createAndroidComposeRule<MainActivity>()

    // The app starts as a user starts it (MainActivity), with the stand-ins up; tests move between tabs
    // through app.requestedTab, as the app's own screens do.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // This runs before MainActivity starts, so the permission guide is not in the way.
                grantAllPermissions(app)
                app.settings.lastSelectedTab = "GLOSSARY"
                // use closes the server after base.evaluate returns or throws, so it covers the
                // whole test, the activity's lifetime included.
                StandInServer().use { it.start(); base.evaluate() }
            }
        }
    }.around(rule)

    /**
     * waitForIdle lets MainScreen read the new value and recompose before the next node lookup.
     */
    private fun showTab(tab: String) {
        app.requestedTab.value = tab
        rule.waitForIdle()
    }

    @Test
    fun aKeyEventReachesTheShortcutProbeListAndCanBeCopied() {
        // The probe starts off, so the switch tap below must turn it on.
        app.settings.enableShortcutDebug = false
        // Accessibility switched off after the permission guide was passed.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "")
        showTab("SETTINGS")
        rule.onNodeWithText("快捷键测试").performScrollTo().performClick()
        rule.onNodeWithText("无障碍服务未开启", substring = true).assertExists()
        // onNode fails if more than one toggle matches, so the probe switch must be the only
        // toggle on screen.
        rule.onNode(isToggleable()).performClick()
        assertTrue(app.settings.enableShortcutDebug)

        // onKeyEvent is protected in AccessibilityService, so reflection calls it on the service
        // Robolectric created.
        val svc = Robolectric.setupService(EasyTypeAccessibilityService::class.java)
        EasyTypeAccessibilityService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
            .invoke(svc, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // KEYCODE_VOLUME_UP is 24, the keyCode the copied text is checked for below.
        rule.onNodeWithText("✅ 检测到：音量加键").assertExists()
        rule.onNodeWithText("最近 1 条", substring = true).assertExists()

        rule.onNodeWithText("复制结果").performScrollTo().performClick()
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(cm.primaryClip!!.getItemAt(0).text.contains("keyCode=24  DOWN"))
        // This ends the service that setupService created.
        svc.onDestroy()
    }


    /**
     * Returns the local user's terms read synchronously, soft-deleted ones included. The delete
     * check below relies on that to find the row by id.
     */
    private fun localTerms() = runBlocking { app.db.glossaryDao().getAllSync("local") }

    @Test
    fun glossaryTabAddsEditsAndDeletesATerm() {
        showTab("GLOSSARY")
        // The padding around the term is trimmed before saving; the wait below looks for the bare
        // word.
        rule.onNode(hasSetTextAction()).performTextInput("  EasyType  ")
        rule.onNodeWithContentDescription("添加").performClick()
        rule.waitUntil(20_000) { localTerms().any { it.content == "EasyType" } }
        rule.onNodeWithText("共 1 条").assertExists()

        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("编辑").performClick()
        rule.onNodeWithText("编辑术语").assertExists()
        // More than one text field is on screen, so filterToOne picks the one holding the current
        // term.
        rule.onAllNodes(hasSetTextAction()).filterToOne(hasText("EasyType")).performTextReplacement("EasyType Pro")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(20_000) { localTerms().any { it.content == "EasyType Pro" } }
        val edited = localTerms().single { it.content == "EasyType Pro" }
        assertTrue(edited.dirty)

        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("删除").performClick()
        // Deleting sets deletedAt rather than removing the row; the list then shows its empty
        // message.
        rule.waitUntil(20_000) { localTerms().single { it.id == edited.id }.deletedAt != null }
        rule.onNodeWithText("还没有术语").assertExists()
    }

    @Test
    fun debugConsoleShowsANewLogLineAndFiltersByLevel() {
        app.settings.debugMode = true
        showTab("DEBUG")
        // These lines are logged after the tab is open, so the console must show lines as they
        // arrive.
        app.logger.info("Probe", "first line")
        app.logger.warn("Probe", "careful now")
        rule.onNodeWithText("Probe: first line").assertExists()
        // More than one node shows WARN; the first is tapped as the level filter.
        rule.onAllNodesWithText("WARN").onFirst().performClick()
        rule.onNodeWithText("Probe: first line").assertDoesNotExist()
        rule.onNodeWithText("Probe: careful now").assertExists()

        // The copy holds the lines left after filtering, which include the warning.
        rule.onNodeWithContentDescription("复制").performClick()
        val cm = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(cm.primaryClip!!.getItemAt(0).text.contains("careful now"))
    }
}
