/*
 * Entry activity that hosts the Compose UI and links permission checks, EasyTypeService startup,
 * update checks and debug intents around it. onCreate starts permission polling, re-checks
 * permissions on each resume and asks for the microphone only on a first creation. Both the
 * permission callback and the resume hook go through startServiceIfResumed, so the service is
 * started only while the activity is resumed.
 */
package com.elvetec.easytype

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope

import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.app.EasyTypeService
import com.elvetec.easytype.platform.whenActivityResumed
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import com.elvetec.easytype.ui.theme.styles.StyleRegistry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * The Activity Result API requires registration before the activity starts, hence a property
     * initializer; after the user answers, permission state is refreshed and the service starts
     * only if access was granted.
     */
    private val micPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        val app = application as EasyTypeApp
        app.permissionManager.checkAll()
        if (granted) {
            startServiceIfResumed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val app = application as EasyTypeApp
        app.permissionManager.startPolling(CoroutineScope(Dispatchers.Main))
        whenActivityResumed(lifecycle) {
            app.permissionManager.checkAll()
            startServiceIfResumed()
        }

        // savedInstanceState is null only on a first creation, so a rotation or restore does not
        // prompt again.
        if (savedInstanceState == null && !app.permissionManager.checkMicrophone()) {
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
        app.appUpdater.checkOnLaunch()

        handleDebugIntent(intent)

        setContent {
            // 按当前选中的风格 id 挑选主题样式，切换风格时 Compose 树随之重组
            val styleId by app.styleId.collectAsState()
            EasyTypeTheme(style = StyleRegistry.byId(styleId)) {
                MainScreen(app)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDebugIntent(intent)
    }

    private fun startServiceIfResumed() {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            EasyTypeService.start(this)
        }
    }

    /**
     * The debug handlers call this from Dispatchers.IO, so the toast is posted to the main thread.
     */
    fun toastOnUi(msg: String) {
        runOnUiThread {
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called from both onCreate and onNewIntent; it acts only in debug builds, ignores unknown or
     * missing actions, and runs the handlers on IO in lifecycleScope, which cancels them when the
     * activity is destroyed.
     */
    private fun handleDebugIntent(intent: Intent?) {
        if (!BuildConfig.DEBUG) return
        if (intent == null) return
        val app = application as? EasyTypeApp ?: return
        val action = intent.action ?: return
        lifecycleScope.launch(Dispatchers.IO) {
            when (action) {
                "com.elvetec.easytype.DEBUG_DRYRUN" -> handleDebugIntentDryRun(app)
                "com.elvetec.easytype.DEBUG_CLEANUP" -> handleDebugIntentCleanup(app)
                "com.elvetec.easytype.DEBUG_EXPORT" -> handleDebugIntentExport(app)
            }
        }
    }
}
