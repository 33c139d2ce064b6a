package com.elvetec.easytype.ui

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionGuideTest {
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
}
