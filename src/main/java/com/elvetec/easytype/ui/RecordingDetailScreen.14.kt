package com.elvetec.easytype.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.ui.components.TextActionButton

@Composable private fun textViewerCloseButton(onClick: () -> Unit) = TextActionButton(
    text = "关闭",
    onClick = onClick,
    primary = true,
)

@Composable private fun textViewerCopyButton(onClick: () -> Unit) = TextActionButton(
    text = "复制",
    onClick = onClick,
)

/**
 * Reading value during composition subscribes the caller, so a new slice list triggers
 * recomposition.
 */
private val State<List<Slice>>.recordingDetailSlices: List<Slice>
    get() = value

private var MutableState<Int?>.selectedIndex: Int?
    get() = value
    set(value) { this.value = value }

private var MutableState<String>.selectedText: String
    get() = value
    set(value) { this.value = value }

/**
 * The previous effect is disposed and the block run again whenever key changes, so the block must
 * end with onDispose.
 */
@Composable private fun recordingDetailContentEffect(key: Any, block: DisposableEffectScope.() -> DisposableEffectResult) =
        DisposableEffect(key, effect = block)

private val State<Float>.disclosureHeaderAngle: Float
    get() = value
