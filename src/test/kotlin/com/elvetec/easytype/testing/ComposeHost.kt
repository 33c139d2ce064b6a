package com.elvetec.easytype.testing

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

/**
 * Wraps a compose rule: it hosts its content in a ComponentActivity, which the app's manifest does not
 * list, so that activity is registered (and [before] run) before the rule starts.
 */
fun composeHost(rule: TestRule, before: (Application) -> Unit = {}): RuleChain = RuleChain.outerRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            before(app)
            base.evaluate()
        }
    }
}.around(rule)
