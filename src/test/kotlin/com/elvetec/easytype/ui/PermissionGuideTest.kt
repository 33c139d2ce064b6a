/*
 * Checks that MainActivity opens on the permission guide when only the microphone permission is
 * held, and that it lets the user into the main screen once every permission is granted. The rule
 * chain grants RECORD_AUDIO on the shadow application before the compose rule launches the
 * activity. The guide therefore counts one of three permissions at its first check. New grants are
 * picked up only when the main looper's clock moves, so the test advances that clock instead of
 * waiting.
 */
package com.elvetec.easytype.ui

import android.Manifest
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.MainActivity
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.testing.grantAllPermissions
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PermissionGuideTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val rule = createAndroidComposeRule<MainActivity>()

    // A user who has granted only the microphone starts the app.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // This runs inside the outer rule, before the activity rule, so the permission is
                // already held when MainActivity starts.
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
                base.evaluate()
            }
        }
    }.around(rule)

    @Test
    fun aMissingPermissionAtStartShowsTheGuideUntilAllAreGranted() {
        // One of three is granted. The microphone row carries the 已授权 icon, and each of the other
        // two rows offers 去开启.
        rule.onNodeWithText("1 / 3 已开启").assertExists()
        rule.onNodeWithContentDescription("已授权").assertExists()
        rule.onAllNodesWithText("去开启").assertCountEquals(2)
        // The main screen's 菜单 button is absent while the guide is up.
        rule.onNodeWithContentDescription("菜单").assertDoesNotExist()
        rule.onNodeWithText("悬浮窗").performClick()
        // Robolectric records the started intent instead of opening the system page, so the test
        // reads its action.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)

        // Granted in the system pages; the next permission poll lets the user into the app.
        grantAllPermissions(app)
        // This moves the main looper's clock by 1.5 s so a pending permission poll can run.
        // waitForIdle then lets Compose draw the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        rule.waitForIdle()
        rule.onNodeWithContentDescription("菜单").assertIsDisplayed()
    }
}
