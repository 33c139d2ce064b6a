package com.elvetec.easytype.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

// Connectivity detail row: a status dot beside a service line and a status line.
@Composable
private fun ConnectivityDetailRow(
    dotColor: Color,
    online: Boolean,
    service: String,
    provider: String,
    statusText: String
) {
    Row(
        verticalAlignment = Alignment.Top
    ) {
        // Rows align to the top, so this top padding lowers the dot toward the service line rather
        // than centring it across both lines.
        StatusDot(
            dotColor,
            online,
            Modifier.padding(top = EasyTypeDimens.space4)
        )
        Spacer(Modifier.width(EasyTypeDimens.space8))
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A blank or whitespace-only provider shows the service alone, so no dangling
            // separator appears. For example, "Speech" with "Cloud" gives "Speech · Cloud", and
            // with "  " gives "Speech".
            val serviceLabel = if (provider.isBlank()) service else "$service · $provider"
            Text(
                text = serviceLabel,
                color = MaterialTheme.colorScheme.onSurface,
                style = EasyTypeTheme.type.bodySmall
            )
            // The status line sits under the service line, in the muted variant colour and a
            // smaller style.
            Text(
                text = statusText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = EasyTypeTheme.type.captionSmall
            )
        }
    }
}
