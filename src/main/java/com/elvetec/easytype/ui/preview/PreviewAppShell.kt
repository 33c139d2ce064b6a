/*
 * Wraps preview content in a Material 3 Scaffold so screens can be previewed inside the same frame
 * for a given tab. The selected tab decides whether a top bar is drawn. The caller's content then
 * fills the padded body.
 */
package com.elvetec.easytype.ui.preview

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.elvetec.easytype.Tab
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/** Scaffold chrome for previews: a per-tab top bar and a full-size content box. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PreviewAppShell(
    selectedTab: Tab,
    content: @Composable () -> Unit,
) {
    // The bar appears for every tab except CHAT, SETTINGS, HISTORY and DEBUG. For those four the
    // slot emits nothing, so the body gets no top-bar inset and content starts at the top edge.
    Scaffold(
        topBar = {
            val showTopBar = selectedTab != Tab.CHAT &&
                selectedTab != Tab.SETTINGS &&
                selectedTab != Tab.HISTORY &&
                selectedTab != Tab.DEBUG
            if (showTopBar) {
                // The title is the tab's label in the theme's recordingStatus text style. The
                // navigation icon slot is empty, and the bar sits on the background colour.
                TopAppBar(
                    title = {
                        Text(
                            text = selectedTab.label,
                            style = EasyTypeTheme.type.recordingStatus,
                        )
                    },
                    navigationIcon = {},
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        scrolledContainerColor = MaterialTheme.colorScheme.surfaceContainer,
                    ),
                )
            }
        },
    ) { innerPadding ->
        // Fill the Scaffold body so the content gets bounded constraints,
        // which scrollable content needs in order to scroll.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Content is anchored top-left inside the padded area, not centered.
            content()
        }
    }
}
