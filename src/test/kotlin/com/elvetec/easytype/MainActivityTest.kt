package com.elvetec.easytype

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.testing.grantAllPermissions
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // A user who has granted the three permissions the permission guide asks for.
    @get:Rule(order = 0)
    val grants = object : ExternalResource() {
        override fun before() = grantAllPermissions(ApplicationProvider.getApplicationContext())
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheMainScreenAndTheDrawerSwitchesTabs() {
        // The launcher activity shows the shell: the record tab's bar with the drawer closed.
        rule.onNodeWithContentDescription("菜单").assertIsDisplayed()
        rule.onNodeWithText(Tab.HISTORY.label).assertIsNotDisplayed()

        rule.onNodeWithContentDescription("菜单").performClick()
        rule.waitForIdle()
        rule.onNodeWithText(Tab.HISTORY.label).assertIsDisplayed()
        // Debug and chat tabs stay hidden until their settings are on.
        rule.onNodeWithText(Tab.DEBUG.label).assertDoesNotExist()
        rule.onNodeWithText(Tab.CHAT.label).assertDoesNotExist()

        rule.onNodeWithText(Tab.GLOSSARY.label).performClick()
        rule.waitForIdle()
        rule.onNodeWithText("还没有术语").assertIsDisplayed()
    }
}
