/*
 * Gives the app its card, scaffold, top bar and switch as thin Material 3 wrappers. Each passes
 * its arguments straight through, with app defaults such as the card shape and the theme
 * background colour. StatusDot draws a small circle at the connectivity-dot size, either filled or
 * as a hairline ring.
 */
package com.elvetec.easytype.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarColors
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke

import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeShapeTokens

/** The app's card (M3 [Card] with the card shape). */
@Composable
fun EasyTypeCard(
    modifier: Modifier = Modifier,
    shape: Shape = EasyTypeShapeTokens.card,
    colors: CardColors = CardDefaults.cardColors(),
    border: BorderStroke? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Every parameter is forwarded unchanged. Only the shape default comes from
    // EasyTypeShapeTokens.card instead of Material's card shape.
    Card(modifier = modifier, shape = shape, colors = colors, border = border, content = content)
}

/** The app's screen frame (M3 [Scaffold]). */
@Composable
fun EasyTypeScaffold(
    modifier: Modifier = Modifier,
    topBar: @Composable () -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    containerColor: Color = MaterialTheme.colorScheme.background,
    content: @Composable (PaddingValues) -> Unit,
) {
    // containerColor defaults to the colour scheme's background and is read during composition, so
    // it follows the scheme currently provided.
    Scaffold(modifier = modifier, topBar = topBar, bottomBar = bottomBar, containerColor = containerColor, content = content)
}

/** The app's top bar (M3 [TopAppBar]). */
@Composable
fun EasyTypeTopAppBar(
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
    colors: TopAppBarColors = TopAppBarDefaults.topAppBarColors(),
) {
    // A pure pass-through; colours default to Material's standard top app bar colours.
    TopAppBar(title = title, modifier = modifier, navigationIcon = navigationIcon, actions = actions, colors = colors)
}

/** The app's switch (M3 [Switch]). */
@Composable
fun EasyTypeSwitch(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A null onCheckedChange makes the Material switch non-interactive, so only the caller's state
    // drives it.
    Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = modifier, enabled = enabled)
}

/** Small status dot: [filled] draws a solid dot, otherwise a hairline ring. */
@Composable
fun StatusDot(color: Color, filled: Boolean = true, modifier: Modifier = Modifier) {
    // Both branches draw into the caller's modifier with the fixed connectivityDot size appended.
    val size = modifier.size(EasyTypeDimens.connectivityDot)
    if (filled) {
        // Clipping before background makes the fill circular instead of filling the square bounds.
        Box(size.clip(CircleShape).background(color))
    } else {
        // The ring branch draws a stroked circle behind an otherwise empty box.
        Box(
            size.drawBehind {
                // The stroke is centred on the radius, so half its width lies outside it.
                // Subtracting the full hairline before halving keeps the outer edge inside the
                // box. For an 8 px box and a 1 px hairline, the radius is 3.5 px and the stroke
                // reaches 4.0 px, exactly the edge.
                drawCircle(
                    color = color,
                    radius = (this.size.minDimension - EasyTypeDimens.hairline.toPx()) / 2f,
                    style = Stroke(width = EasyTypeDimens.hairline.toPx()),
                )
            }
        )
    }
}
