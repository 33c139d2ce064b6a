package com.elvetec.easytype.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextAlign
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/**
 * EasyTypeEmptyState — полноэкранное "пустое состояние": вертикально центрированный
 * блок — крупная декоративная иконка (onSurfaceVariant, α 0.45), заголовок (titleMedium)
 * и опциональное описание (bodyNormal). Не хранит собственного состояния.
 *
 * @param icon декоративная иконка состояния; `contentDescription = null`.
 * @param title основное сообщение состояния.
 * @param modifier внешний вид внутри родительского контейнера; `fillMaxSize()` уже задан
 *   внутри composable'а.
 * @param description опциональная подсказка второй строкой; `null` = не рендерится.
 */
@Composable
fun EasyTypeEmptyState(
    icon: ImageVector,
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
) {
    // fillMaxSize follows the caller's modifier, so the column takes all the space it is offered.
    // With Arrangement.Center this centres the block vertically, and space32 keeps the text off
    // both side edges.
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .padding(horizontal = EasyTypeDimens.space32),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // A null contentDescription keeps screen readers off the icon, so the title carries the
        // meaning.
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.45f),
            modifier = Modifier.size(EasyTypeDimens.iconHuge),
        )
        Text(
            text = title,
            style = EasyTypeTheme.type.titleMedium,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = EasyTypeDimens.space16),
        )
        // Only null skips the description; an empty string still renders a Text with its space8
        // top gap.
        if (description != null) {
            Text(
                text = description,
                style = EasyTypeTheme.type.bodyNormal,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = EasyTypeDimens.space8),
            )
        }
    }
}
