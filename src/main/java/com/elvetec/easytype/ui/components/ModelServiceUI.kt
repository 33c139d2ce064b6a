/*
 * Provides the Compose screens for setting up model providers: an editor for one provider's
 * credentials, models and connectivity tests, and a dropdown that binds a capability to one model.
 * Neither composable owns provider data. Each edit is passed up through its callback straight
 * away, and the only local state is draft text and whether the menu is open. The selector lists
 * remote models that have the requested capability, followed by the on-device ASR and Gemma specs
 * it is given. It stores the choice as a ModelRef whose providerId is a remote provider id or one
 * of the fixed keys "edge" and "gemma4", and it reads those same keys back when it builds the
 * label for the current binding.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import com.elvetec.easytype.data.model.EdgeAsrModelSpec
import com.elvetec.easytype.data.model.EdgeAsrModels
import com.elvetec.easytype.data.model.GemmaModelSpec
import com.elvetec.easytype.data.model.GemmaModels
import com.elvetec.easytype.data.model.ModelCapability
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.ProviderDef
import com.elvetec.easytype.data.service.APITester
import com.elvetec.easytype.platform.Haptics
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Gives the Chinese display label for a capability, used by the chips and by the empty-menu hint.
 * The when has no else branch, so adding a ModelCapability entry will not compile until it gets a
 * label here.
 */
fun ModelCapability.cn(): String = when (this) {
    ModelCapability.ASR -> "语音识别"
    ModelCapability.OCR -> "OCR"
    ModelCapability.POLISH -> "润色"
}

/**
 * 单个能力标签胶囊：轻触翻转能力并触发 [onToggle]；不可编辑时（内置模型）仅展示。
 */
@Composable
private fun CapabilityChip(
    capability: ModelCapability, selected: Boolean, editable: Boolean, onToggle: () -> Unit,
) {
    // The host view is read during composition so the click handler can fire the haptic tick on
    // it.
    val view = LocalView.current
    // Selection comes entirely from the caller, so a chip only changes its look after the parent
    // updates the model's capabilities. Non-editable chips still receive clicks, but the handler
    // does nothing.
    FilterChip(
        selected = selected,
        onClick = { if (editable) { Haptics.uiTick(view); onToggle() } },
        label = { Text(capability.cn(), style = EasyTypeTheme.type.captionSmall) },
        colors = FilterChipDefaults.filterChipColors(
            labelColor = MaterialTheme.colorScheme.onSurface,
            selectedContainerColor = EasyTypeTheme.colors.accentDim,
            selectedLabelColor = EasyTypeTheme.colors.onAccentContainer,
        ),
        border = FilterChipDefaults.filterChipBorder(
            enabled = true, selected = selected,
            borderColor = MaterialTheme.colorScheme.outline,
            selectedBorderColor = EasyTypeTheme.colors.accent,
            borderWidth = EasyTypeDimens.space1,
            selectedBorderWidth = EasyTypeDimens.borderSelected,
        ),
        modifier = if (editable) Modifier else Modifier.semantics {
            // Only non-editable chips get this accessibility state, which says the capability is
            // built in and cannot be changed. Editable chips keep the default semantics.
            stateDescription = "内置能力，不可修改"
        },
    )
}

/** 远程供应商编辑页：凭证 + 模型·能力列表 + 添加模型 + 删除 + 连通性测试。 */
@Composable
fun ModelServiceProviderDetail(
    provider: ProviderDef,
    onKeyChange: (String, String) -> Unit,
    onBaseUrlChange: (String, String) -> Unit = { _, _ -> },
    onToggleCapability: (String, String, ModelCapability) -> Unit,
    onAddModel: (String, String) -> Unit,
    onDeleteProvider: (String) -> Unit = {},
    testResults: List<APITester.TestResult> = emptyList(),
    isTestRunning: Boolean = false,
    onTest: () -> Unit = {},
) {
    // ── 凭证 + 模型列表 ──
    SettingsGroupContainer {
        // The local copy is keyed on provider.id. Each keystroke updates it and immediately calls
        // onKeyChange. Switching to another provider reseeds it from that provider's apiKey. A
        // change to apiKey from elsewhere under the same id is not picked up.
        var apiKey by remember(provider.id) { mutableStateOf(provider.apiKey) }
        // API Key：行内编辑，自动保存。
        SettingsFlatField(
            value = apiKey,
            onValueChange = { apiKey = it; onKeyChange(provider.id, it) },
            label = "API Key",
            modifier = Modifier
                .fillMaxWidth()
                .padding(EasyTypeDimens.space16),
        )
        // 接口地址：仅自定义供应商（内置供应商的地址来自内置目录），同样行内编辑、自动保存。
        if (!provider.builtin) {
            // This remember sits inside the if block, so only custom providers hold a base-URL
            // draft. It uses the same keyed, save-on-every-keystroke pattern as the API key.
            var baseUrl by remember(provider.id) { mutableStateOf(provider.baseUrl) }
            SettingsFlatField(
                value = baseUrl,
                onValueChange = { baseUrl = it; onBaseUrlChange(provider.id, it) },
                label = "接口地址",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(EasyTypeDimens.space16),
            )
        }
        // Each model row is preceded by a divider, which separates the first row from the
        // credential fields above it.
        for (m in provider.models) {
            SettingsDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space6),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name all leftover width, which pushes the chip group to the
                // row's end.
                Text(
                    m.name,
                    Modifier.weight(1f),
                    style = EasyTypeTheme.type.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                // One chip is drawn per ModelCapability entry, in declaration order, whether or
                // not the model has that capability.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space6),
                    verticalAlignment = Alignment.Top,
                ) {
                    // 内置模型的能力不可改；自添加模型可勾选/取消能力。
                    ModelCapability.entries.forEach { cap ->
                        CapabilityChip(
                            capability = cap,
                            selected = cap in m.capabilities,
                            editable = !m.builtin,
                            onToggle = { onToggleCapability(provider.id, m.id, cap) },
                        )
                    }
                }
            }
        }
        // 添加模型
        SettingsDivider()
        // This holds the draft model id for the add row. Keying on provider.id clears it when
        // another provider is shown.
        var newId by remember(provider.id) { mutableStateOf("") }
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space10),
            horizontalArrangement = Arrangement.spacedBy(EasyTypeDimens.space8),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SettingsFlatField(
                value = newId,
                onValueChange = { newId = it },
                label = "自定义模型 id",
                modifier = Modifier.weight(1f),
            )
            // Blank or whitespace-only input is ignored. Otherwise the trimmed id is passed on, so
            // "  m1 " becomes "m1", and the field is cleared. No duplicate check is made here.
            TextActionButton("加模型", { if (newId.isNotBlank()) { onAddModel(provider.id, newId.trim()); newId = "" } })
        }
        // 删除供应商（仅自定义）
        if (!provider.builtin) {
            SettingsDivider()
            // Tapping calls onDeleteProvider with the id immediately, with no confirmation step in
            // this composable.
            SettingsRow(
                title = "删除该供应商",
                danger = true,
                onClick = { onDeleteProvider(provider.id) },
            )
        }
    }

    // ── 连通性测试 ──
    SettingsSectionHeader("连通性测试")
    SettingsGroupContainer {
        // The row itself has no click handler; only the trailing button starts a test. The button
        // is disabled while isTestRunning is true, so a new run cannot start during one that is in
        // progress.
        SettingsRow(
            title = "测试该供应商",
            subtitle = null,
            trailing = { SecondaryButton("测试", onTest, enabled = !isTestRunning) },
            onClick = null,
        )
        // One block is drawn per result, in list order. With an empty list only the test row is
        // shown.
        testResults.forEach { r ->
            SettingsDivider()
            Column(
                Modifier.padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The status dot's colour comes from the result status. The when covers
                    // SUCCESS, FAILURE and PENDING without an else branch.
                    Badge(
                        modifier = Modifier.size(EasyTypeDimens.statusDot),
                        containerColor = when (r.status) {
                            APITester.Status.SUCCESS -> EasyTypeTheme.colors.complete
                            APITester.Status.FAILURE -> EasyTypeTheme.colors.danger
                            APITester.Status.PENDING -> EasyTypeTheme.colors.neutral
                        },
                    ) {}
                    Spacer(Modifier.width(EasyTypeDimens.space8))
                    Text(r.model, Modifier.weight(1f), style = EasyTypeTheme.type.caption)
                    // Latency is in seconds with one decimal, so 1.234 shows as "1.2s". No text
                    // appears when latency is null.
                    r.latency?.let { Text("${"%.1f".format(it)}s", style = EasyTypeTheme.type.tiny) }
                }
                // The message line stays hidden while a result is pending and appears only after
                // success or failure.
                if (r.status != APITester.Status.PENDING) {
                    Text(
                        r.message,
                        Modifier.padding(start = EasyTypeDimens.space16),
                        style = EasyTypeTheme.type.captionSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * 用途积木绑定模型的下拉选择器：候选 = 满足该 [cap] 能力的远程模型 + 传入的端侧 ASR / Gemma 模型；
 * 选中即 [onBind] 绑定。
 */
@Composable
fun UseBlockModelSelector(
    cap: ModelCapability,
    providers: List<ProviderDef>,
    current: ModelRef?,
    onBind: (ModelRef) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    edgeAsrSpecs: List<EdgeAsrModelSpec> = emptyList(),
    /** 端侧 Gemma 文本 LLM 候选。 */
    gemmaSpecs: List<GemmaModelSpec> = emptyList(),
) {
    // 远程候选 = 各供应商中具备该能力的模型。
    val remote = providers.flatMap { p ->
        p.models.filter { cap in it.capabilities }
            .map { m -> p to m }
    }

    // For the fixed keys, the label is looked up in the Gemma or edge ASR catalogs. Any other key
    // is matched against providers by id, and the model's display name falls back to the raw id:
    // provider "X" without model "m1" shows "X · m1". If the provider or the catalog entry is not
    // found, the result is null and "未选择" is shown.
    val currentLabel = current?.let { ref ->
        when (ref.providerId) {
            "gemma4" -> GemmaModels.byId(ref.modelId)?.let { gemmaLabel(it) }
            "edge" -> EdgeAsrModels.byId(ref.modelId)?.let { edgeLabel(it) }
            else -> providers.firstOrNull { it.id == ref.providerId }?.let { pd ->
                "${pd.name} · ${pd.models.firstOrNull { it.id == ref.modelId }?.name ?: ref.modelId}"
            }
        }
    } ?: "未选择"

    // The open state is not keyed, so it is kept across recompositions and only changes through
    // the box, a selection or a dismiss.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // The field is read-only and anchored with PrimaryNotEditable, so tapping it opens the
        // menu instead of starting text entry. onValueChange is a no-op.
        SettingsFlatField(
            value = currentLabel,
            onValueChange = {},
            label = label,
            readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded) },
            modifier = Modifier
                .menuAnchor(MenuAnchorType.PrimaryNotEditable)
                .fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The hint appears only when all three candidate sources are empty, and tapping it
            // just closes the menu.
            if (remote.isEmpty() && edgeAsrSpecs.isEmpty() && gemmaSpecs.isEmpty()) {
                DropdownMenuItem(
                    text = { Text("无可用模型（去下方给模型勾选「${cap.cn()}」能力）", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                    onClick = { expanded = false },
                )
            }
            // Remote models are listed first, then edge ASR specs, then Gemma specs. Every item
            // binds its ModelRef and closes the menu. The edge and Gemma lists are not filtered by
            // cap here, so the caller decides which of them apply.
            remote.forEach { (pd, m) ->
                DropdownMenuItem(
                    text = { Text("${pd.name} · ${m.name}") },
                    onClick = { onBind(ModelRef(pd.id, m.id)); expanded = false },
                )
            }
            // 端侧 ASR 模型同列。
            edgeAsrSpecs.forEach { spec ->
                DropdownMenuItem(
                    text = { Text(edgeLabel(spec)) },
                    onClick = { onBind(ModelRef("edge", spec.id)); expanded = false },
                )
            }
            // 端侧 Gemma LLM 同列。
            gemmaSpecs.forEach { spec ->
                DropdownMenuItem(
                    text = { Text(gemmaLabel(spec)) },
                    onClick = { onBind(ModelRef("gemma4", spec.id)); expanded = false },
                )
            }
        }
    }
}

/** 端侧 Gemma LLM 候选项标签：「端侧 · 显示名」。 */
private fun gemmaLabel(spec: GemmaModelSpec): String = "端侧 · ${spec.displayName}"

/** 端侧 ASR 模型候选项标签：「端侧 · 显示名·厂商」。 */
private fun edgeLabel(spec: EdgeAsrModelSpec): String = "端侧 · ${spec.displayName}·${spec.vendorLabel}"
