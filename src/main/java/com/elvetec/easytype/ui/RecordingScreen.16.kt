/*
 * Renders a small OCR status label as a button that, when tapped, toggles a dropdown showing the
 * recognized screen text. The label is picked from the OcrUiState variant, and the same state
 * feeds the dropdown body, where only the Ready variant supplies text. The open or closed flag
 * lives in remembered local state, so it survives recomposition but resets when the chip leaves
 * composition.
 */
package com.elvetec.easytype.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.elvetec.easytype.app.OcrUiState
import com.elvetec.easytype.ui.components.EasyTypeOutlinedButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * Declared on ColumnScope because the Box below needs Modifier.align with a horizontal alignment,
 * which a Column's scope provides.
 */
@Composable
private fun ColumnScope.OcrStatusChip(
    state: OcrUiState
) {
    // Flipped by the button and cleared when the menu is dismissed; starts closed each time the
    // chip enters composition.
    var expanded by remember { mutableStateOf(false) }
    // Exhaustive over the four variants matched here; a Ready state with blank text still shows
    // the check mark but adds a dash, so an empty result looks different from a failure.
    val content = when (state) {
        is OcrUiState.Off -> "OCR OFF"
        is OcrUiState.Loading -> "OCR …"
        is OcrUiState.Ready -> {
            val text = state.text
            if (text.isNotBlank()) "OCR ✓" else "OCR ✓ (—)"
        }
        is OcrUiState.Failed -> "OCR !"
    }
    // Any non-Ready state yields an empty string, so Off, Loading and Failed all fall through to
    // the placeholder in the dropdown.
    val text = (state as? OcrUiState.Ready)?.text.orEmpty()
    // The Box anchors the DropdownMenu to the button so the menu opens next to it.
    Box(modifier = Modifier.align(Alignment.CenterHorizontally)) {
        OverlaySecondaryButton(
            onClick = { expanded = !expanded },
            modifier = Modifier
                .padding(top = 4.dp)
                .widthIn(max = EasyTypeDimens.actionLabelMaxWidth),
            contentPadding = PaddingValues(
                horizontal = EasyTypeDimens.space8,
                vertical = EasyTypeDimens.space2
            )
        ) {
            val captionSmall = EasyTypeTheme.type.captionSmall
            // One line with ellipsis keeps the label inside actionLabelMaxWidth.
            Text(
                text = content,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                textAlign = TextAlign.Center,
                style = captionSmall
            )
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = EasyTypeDimens.menuMaxWidth)
                    .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space8)
            ) {
                val bodySmall = EasyTypeTheme.type.bodySmall
                Text(
                    text = "屏幕 OCR 识别结果",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = bodySmall
                )
                Spacer(Modifier.height(EasyTypeDimens.space4))
                // Blank text, including whitespace-only results, shows the placeholder instead of
                // an empty line.
                val text2 = if (text.isBlank()) "（未识别到文字）" else text
                val captionSmall2 = EasyTypeTheme.type.captionSmall
                Text(
                    text = text2,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = captionSmall2
                )
            }
        }
    }
}
