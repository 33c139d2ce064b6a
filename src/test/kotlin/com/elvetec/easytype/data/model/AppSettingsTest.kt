/*
 * Checks that AppSettings.resolveModel turns a stored ModelRef into provider id, model id, key and
 * base URL, reading through a fresh AppSettings(app) what the shared settings stored. A built-in
 * provider resolves to its catalog address. A custom provider keeps its own address, a changed
 * built-in address is not used, and a ref to an unknown provider resolves to null.
 */
package com.elvetec.easytype.data.model

import androidx.test.core.app.ApplicationProvider
import com.elvetec.easytype.app.EasyTypeApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppSettingsTest {
    private val app = ApplicationProvider.getApplicationContext<EasyTypeApp>()

    @Test
    fun boundBuiltinModelResolvesWithItsKeyAndCatalogAddress() {
        val settings = app.settings
        settings.deepseekApiKey = "sk-deep"
        settings.polishModelRef = ModelRef("deepseek", "deepseek-chat")
        // A second instance reads what the first one stored.
        val resolved = AppSettings(app).resolveModel(ModelCapability.POLISH)
        // The model id passes through DeepSeekModels.migrateLegacyId, and the address comes from
        // the catalog, not from settings.
        assertEquals(ResolvedModel("deepseek", DeepSeekModels.migrateLegacyId("deepseek-chat"), "sk-deep", "https://api.deepseek.com"), resolved)
    }

    @Test
    fun customProviderKeepsItsOwnAddressAndBuiltinAddressCannotBeChanged() {
        val settings = app.settings
        val custom = ProviderDef("my", "Mine", "http://localhost:9/v1", "k-mine",
            models = listOf(ModelDef("whisper-x", capabilities = setOf(ModelCapability.ASR))))
        // Rewrites openai's baseUrl in the stored list. The OCR assertion below shows resolution
        // still gives the catalog address.
        settings.providers = settings.providers.map { if (it.id == "openai") it.copy(baseUrl = "http://elsewhere") else it } + custom
        settings.asrModelRef = ModelRef("my", "whisper-x")
        settings.ocrModelRef = ModelRef("openai", "gpt-4o")
        val reread = AppSettings(app)
        assertEquals(ResolvedModel("my", "whisper-x", "k-mine", "http://localhost:9/v1"), reread.resolveModel(ModelCapability.ASR))
        assertEquals("https://api.openai.com/v1", reread.resolveModel(ModelCapability.OCR)?.baseUrl)
        // No provider has id "gone", so resolution yields null.
        reread.asrModelRef = ModelRef("gone", "x")
        assertEquals(null, reread.resolveModel(ModelCapability.ASR))
    }
}
