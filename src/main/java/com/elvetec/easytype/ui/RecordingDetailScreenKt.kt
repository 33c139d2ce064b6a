package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.elvetec.easytype.data.model.Slice
import com.elvetec.easytype.ui.components.SettingsGroup
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme
import java.text.SimpleDateFormat
import java.util.Locale

// The slices section: a list of audio slices with their time spans, or a note when there are none,
// followed by a footer row explaining that slices stay on this device.
@Composable
private fun SlicesSection(
    slices: List<Slice>,
    isCurrentDevice: Boolean,
    onRetryFailed: () -> Unit,
    onRetranscribe: (Int) -> Unit,
) {
    // Remembered so the formatter is built once and not on every recomposition; it uses the device
    // locale.
    val format = remember { SimpleDateFormat("mm:ss", Locale.getDefault()) }
    return Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier.fillMaxWidth(),
    ) {
        if (slices.isEmpty()) {
            Text(
                text = "（无分片信息）",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.caption,
                modifier = Modifier.padding(
                    horizontal = EasyTypeDimens.screenH,
                    vertical = EasyTypeDimens.space8,
                ),
            )
        } else {
            // Each slice spans from the summed durations of the slices before it to that sum plus its own duration.
            var cumulative = 0.0
            // The map runs in list order, so spans follow the order of the slices list, not
            // sliceIndex.
            val rows: List<@Composable () -> Unit> = slices.map { slice ->
                val start = cumulative
                // A missing duration counts as zero: durations 3.0, null, 2.5 give spans 0–3, 3–3
                // and 3–5.5.
                cumulative += (slice.duration ?: 0.0)
                val end = cumulative
                // Each row captures its own start and end values; capturing the changing
                // cumulative variable would give every row the final total. The click passes
                // slice.sliceIndex, not the row's position.
                val rowCallback: @Composable () -> Unit = {
                    SliceRow(
                        slice = slice,
                        format = format,
                        start = start,
                        end = end,
                        isCurrentDevice = isCurrentDevice,
                        onRetryFailed = onRetryFailed,
                        onClick = { onRetranscribe(slice.sliceIndex) },
                    )
                }
                rowCallback
            }
            SettingsGroup(rows = rows)
        }
        // The footer appears whether or not there are slices.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = EasyTypeDimens.screenH,
                    vertical = EasyTypeDimens.space8,
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = EasyTypeTheme.icons.info,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.size(EasyTypeDimens.iconSm),
            )
            Spacer(modifier = Modifier.width(EasyTypeDimens.space6))
            Text(
                text = "音频分片仅存本机、不上云；回放为未来增强",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.captionSmall,
            )
        }
    }
}
