/*
 * Draws one row of a lazy list of recent entries as a single-line title that is cut off with an
 * ellipsis. Each entry pairs an id with a title: a tap opens that id, and a long press deletes it
 * when a delete callback is given. The row whose id equals currentRecentId uses the primary color,
 * and the others use onSurfaceVariant.
 */
package com.elvetec.easytype

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

@Composable
internal fun LazyItemScope.RecentItem(
    index: Int,
    items: List<Pair<String, String>>,
    currentRecentId: String?,
    onDeleteRecent: ((String) -> Unit)?,
    onOpenRecent: (String) -> Unit,
) {
    // index must fall within items, or this lookup throws.
    val (id, title) = items[index]
    // A null currentRecentId matches no row, so nothing is highlighted.
    val isCurrent = (id == currentRecentId)
    Text(
        title,
        style = EasyTypeTheme.type.bodySmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        color = if (isCurrent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .minimumInteractiveComponentSize()
            .combinedClickable(
                onClick = { onOpenRecent(id) },
                onLongClick = if (onDeleteRecent != null) {
                    { onDeleteRecent(id) }
                } else {
                    // Without a delete callback, the row has no long-press handling.
                    null
                }
            )
            .padding(horizontal = EasyTypeDimens.space16, vertical = EasyTypeDimens.space10),
    )
}
