/*
 * Tests the settings tab inside MainScreen against handlers registered on a StandInServer. Each
 * test registers its handlers, starts the server, then calls show, which also captures the hosting
 * activity so the restore test can answer the file picker. click scrolls a node into view when it
 * can before tapping it. waitFor idles the main looper and Compose until a condition holds or 20 s
 * pass. Settings, the database and on-device model files are checked directly alongside the
 * screen.
 */
package com.elvetec.easytype.ui

import android.app.Activity
import android.content.Intent
import android.content.Context
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.platform.LocalContext
import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.MainScreen
import com.elvetec.easytype.app.EasyTypeApp
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.model.GemmaModels
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowToast
import standins.GoogleSignInStandIn
import standins.ModelFileStandIn
import standins.PolishStandIn
import standins.StandInServer
import standins.StandIns
import standins.SupabaseStandIn
import standins.UpdateStandIn
import com.elvetec.easytype.BuildConfig
import com.elvetec.easytype.testing.grantAllPermissions
import com.elvetec.easytype.testing.composeHost
import com.elvetec.easytype.testing.Documents

/** The settings tab as MainScreen shows it, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()
    private val server = StandInServer()
    private val rule = createComposeRule()

    @get:Rule val chain: RuleChain = composeHost(rule, ::grantAllPermissions)

    @Before
    fun setUp() {
        app.settings.lastSelectedTab = "SETTINGS"
        // A device without the Android 14 credential service: Credential Manager uses the manifest's sign-in stand-in.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    @After
    fun tearDown() = server.close()

    /**
     * show sets this from the composition's LocalContext. The restore test reads the activity's
     * started activities and sends it a result.
     */
    private lateinit var activity: ComponentActivity

    private fun show() = rule.setContent {
        activity = LocalContext.current as ComponentActivity
        EasyTypeTheme { MainScreen(app) }
    }

    /**
     * performScrollTo throws on nodes outside a scrollable container, so the attempt is wrapped in
     * runCatching and the click goes ahead either way.
     */
    private fun click(text: String) = rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()

    /**
     * Loops looper idle, Compose idle and a 20 ms sleep until cond holds or 20 s of wall time
     * pass. It then asserts cond once more, so a timeout fails here.
     */
    private fun waitFor(cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!cond() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitForIdle()
            Thread.sleep(20)
        }
        assertTrue(cond())
    }

    /**
     * Unlike the other helpers, this matches substrings by default.
     */
    private fun shown(text: String, substring: Boolean = true) = rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Finds the toggle whose sibling carries the title, since the switch node itself has no text.
     */
    private fun switchOf(title: String): SemanticsNodeInteraction = rule.onNode(isToggleable() and hasAnySibling(hasText(title)))

    @Test
    fun polishUsesTheKeyAndModelBoundInSettings() {
        PolishStandIn("sk-deep", listOf("api.deepseek.com")).register(server)
        server.start()
        show()
        click("模型服务")
        click("DeepSeek")
        // The first text field on the provider page is its API key.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("sk-deep")
        // Two back presses return from the provider page through the provider list to the settings
        // home.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        click("润色")
        rule.onNode(hasText("润色模型") and hasClickAction()).performClick()
        rule.onNodeWithText("DeepSeek · DeepSeek V4 Pro").performClick()

        assertEquals(ModelRef("deepseek", "deepseek-v4-pro"), app.settings.polishModelRef)
        // The stand-in answers only with the key typed above (401 otherwise).
        val result = runBlocking { app.postProcessor.processWithModel("um so we ship it today") }
        // This calls the post-processor directly, with no UI involved, to check which model it
        // uses.
        assertEquals("deepseek-v4-pro", result.model)
        assertTrue(result.cleanedText, result.cleanedText.contains("ship it today"))
    }

    @Test
    fun aBuiltInProviderHasOneKeyWhicheverFieldItIsTypedIn() {
        // With DashScope as the speech provider, the connectivity probe checks DashScope's key.
        app.settings.asrProvider = "dashscope"
        PolishStandIn(StandIns.API_KEY).register(server)
        server.start()
        show()
        click("模型服务")
        click("DashScope")
        // performTextReplacement replaces the whole field, whereas performTextInput appends.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("sk-wrong")
        // The record screen's connectivity probe uses the key typed on the provider page.
        app.asrConnectivity.requestImmediateCheck()
        waitFor { app.asrConnectivity.state.value.message.startsWith("认证失败") }

        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        click("语音识别")
        // The speech page's key field writes the same provider entry as the provider page. After
        // typing here, the dashscope entry holds the key and the probe reports 畅通.
        rule.onNode(hasSetTextAction() and hasText("DashScope API Key")).performScrollTo().performTextReplacement(StandIns.API_KEY)
        assertEquals(StandIns.API_KEY, app.settings.providers.first { it.id == "dashscope" }.apiKey)
        app.asrConnectivity.requestImmediateCheck()
        waitFor { app.asrConnectivity.state.value.message == "畅通" }
    }

    @Test
    fun providerTestSucceedsWithTheKeyAndFailsWithAWrongOne() {
        app.settings.deepseekApiKey = "sk-deep"
        PolishStandIn("sk-deep").register(server)
        server.start()
        show()
        click("模型服务")
        click("DeepSeek")
        click("测试")
        waitFor { shown("hello") }
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("sk-wrong")
        // The wrong key is rejected, and the page shows HTTP 401.
        click("测试")
        waitFor { shown("HTTP 401") }
    }

    @Test
    fun debugSwitchPersistsAndShowsTheDebugTab() {
        show()
        // An exact match keeps labels that merely contain 调试 from counting.
        assertTrue(!shown("调试", substring = false))
        click("通用")
        switchOf("开启 Debug 模式").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(app.settings.debugMode)
        // The drawer lists the debug tab now.
        assertTrue(shown("调试", substring = false))
    }

    @Test
    fun switchExplanationOpensAndCloses() {
        show()
        click("通用")
        // Several switches carry a 说明 button; the first one is opened.
        rule.onAllNodes(androidx.compose.ui.test.hasContentDescription("说明"))[0].performScrollTo().performClick()
        assertTrue(shown("关闭：在 App 外完成转写"))
        click("知道了")
        assertTrue(!shown("关闭：在 App 外完成转写"))
    }

    @Test
    fun checkForUpdatesShowsTheNewerVersion() {
        // The version code is one above this build's, so the app must report a newer version.
        UpdateStandIn(BuildConfig.VERSION_CODE + 1, "9.9.9", "- faster").register(server)
        server.start()
        show()
        click("关于")
        click("检查更新")
        waitFor { shown("发现新版本 9.9.9") }
    }

    @Test
    fun edgeModelSampleTestShowsTheRecognition() {
        // SenseVoice's files in place (the manager checks their sizes), as after a download.
        val spec = EdgeAsrModels.SENSE_VOICE
        // setLength creates each file at its expected size without writing content, which is
        // enough because the manager checks sizes.
        spec.files.forEach { f ->
            java.io.RandomAccessFile(java.io.File(app.filesDir, "edge-models/${spec.id}/${f.name}").apply { parentFile!!.mkdirs() }, "rw")
                .use { it.setLength(f.sizeBytes) }
        }
        // Statuses are re-read so the managers see the files placed after the app started.
        app.edgeAsrManager.refreshStatuses()
        // A ready Gemma model too: the speech model picker offers it, and picking it binds it.
        val gemma = GemmaModels.E2B
        java.io.RandomAccessFile(java.io.File(app.filesDir, "gemma-models/${gemma.id}/${gemma.file}").apply { parentFile!!.mkdirs() }, "rw")
            .use { it.setLength(gemma.sizeBytes) }
        app.gemmaManager.refreshStatuses()
        show()
        click("语音识别")
        rule.onNode(hasText("整段转写模型") and hasClickAction()).performClick()
        click("端侧 · ${gemma.displayName}")
        // Picking the Gemma entry in the 整段转写模型 picker binds it as the speech model.
        assertEquals(ModelRef(GemmaModels.PROVIDER_ID, gemma.id), app.settings.asrModelRef)
        click("${spec.displayName} · ${spec.vendorLabel}")
        click("内置样本测试")
        waitFor { shown("识别结果") }
        // A recording test left by the back button ends: the page shows it idle again.
        click("🎙 录音测试")
        assertTrue(shown("● 停止并识别"))
        rule.onNodeWithContentDescription("返回").performClick()
        click("${spec.displayName} · ${spec.vendorLabel}")
        assertTrue(shown("🎙 录音测试"))
    }

    @Test
    fun cancellingAModelDownloadMidwayKeepsItPartialAndOffersToContinue() {
        val spec = EdgeAsrModels.SENSE_VOICE
        // The served path is taken from the spec's URL, so the download request hits it. At 100
        // 000 bytes per second, 1 000 000 bytes take about 10 s, which leaves time to cancel
        // midway.
        ModelFileStandIn().serve(spec.files[0].url.toHttpUrl().encodedPath, ByteArray(1_000_000)).register(server).bytesPerSecond = 100_000
        server.start()
        // Bytes of an unfinished download go to the file's name plus .part.
        val part = java.io.File(app.filesDir, "edge-models/${spec.id}/${spec.files[0].name}.part")
        show()
        click("语音识别")
        click("${spec.displayName} · ${spec.vendorLabel}")
        click("下载模型")
        waitFor { part.length() > 0 && shown("下载中") }
        click("取消")
        waitFor { shown("继续下载") }
        // Between 1 and 999 999 bytes means some bytes arrived but not all, and the .part file was
        // kept.
        assertTrue(part.length() in 1 until 1_000_000)
    }

    @Test
    fun backupAndExportWriteTheirDocuments() {
        val zip = Documents.captureNext(app)
        show()
        click("同步与备份")
        click("完整备份（ZIP）")
        // This passes either when the success message shows, or when bytes have arrived and
        // nothing reads 进行中.
        waitFor { shown("已备份到 文档/") || zip.size() > 0 && !shown("进行中") }
        // ZIP archives start with the bytes PK, and xlsx files are ZIP archives too, so both
        // exports are checked the same way.
        assertEquals("PK", String(zip.toByteArray().copyOf(2)))

        val xlsx = Documents.captureNext(app)
        click("导出表格（xlsx）")
        waitFor { xlsx.size() > 0 && !shown("进行中") }
        assertEquals("PK", String(xlsx.toByteArray().copyOf(2)))
    }

    @Test
    fun restoringAFileThatIsNoBackupReportsTheFailure() {
        val file = java.io.File(app.cacheDir, "notes.zip").apply { writeText("not a zip") }
        show()
        click("同步与备份")
        click("从备份恢复")
        // The restore button starts a picker for a result. The test answers it with the URI of a
        // plain text file.
        val picker = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // The failure is reported as a toast whose text starts with 导入失败.
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("导入失败") == true }
    }

    @Test
    fun googleSignInShowsTheAccountAndLogOutReturnsToLocal() {
        SupabaseStandIn().register(server)
        server.start()
        show()
        click("同步与备份")
        click("登录远程账号")
        click("使用 Google 登录")
        waitFor { shown(GoogleSignInStandIn.TEST_EMAIL) }
        assertEquals(GoogleSignInStandIn.TEST_EMAIL, app.settings.remoteEmail)
        // Signing in switches currentUserId away from local.
        assertTrue(app.settings.currentUserId != "local")

        click("退出登录")
        waitFor { shown("本地账号") && app.settings.currentUserId == "local" }
        // Logging out also clears the access token.
        assertEquals(null, app.settings.accessToken)
    }

    @Test
    fun failedSignInShowsTheErrorAndStaysLocal() {
        server.start() // no Supabase stand-in: the token exchange fails
        show()
        click("同步与备份")
        click("登录远程账号")
        click("使用 Google 登录")
        // Both the error and the 登录远程账号 button show, so the page stayed signed out.
        waitFor { shown("HTTP 404") && shown("登录远程账号") }
        assertEquals("local", app.settings.currentUserId)
        assertTrue(app.settings.remoteEmail == null)
    }
}
