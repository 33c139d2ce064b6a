package com.elvetec.easytype.ui.components

import android.graphics.Rect
import android.view.ViewTreeObserver

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.elvetec.easytype.ui.theme.EasyTypeDimens

/**
 * Keyboard-avoidance measured directly from the view's visible display frame in a
 * global-layout listener, rather than from Compose's IME insets.
 */

/** Previews / tests can force a lift; null = measure. */
val LocalKeyboardLiftOverride = compositionLocalOf<Dp?> { null }

/** Keyboard height, excluding the navigation bar's own overlap. */
internal fun computeLiftPx(viewBottomPx: Int, visibleBottomPx: Int, navBarPx: Int): Int =
    (viewBottomPx - visibleBottomPx - navBarPx).coerceAtLeast(0)

@Composable
fun rememberKeyboardLiftDp(): Dp {
    // A non-null override is returned as-is and no listener is installed.
    LocalKeyboardLiftOverride.current?.let { return it }

    val view = LocalView.current
    val density = LocalDensity.current
    var liftPx by remember { mutableStateOf(0) }

    DisposableEffect(view) {
        val rect = Rect()
        val loc = IntArray(2)
        val check = {
            if (view.isAttachedToWindow) {
                view.getWindowVisibleDisplayFrame(rect)
                view.getLocationOnScreen(loc)
                // The view's bottom edge in screen pixels, compared against the visible frame's
                // bottom.
                val viewBottom = loc[1] + view.height
                val navBar = ViewCompat.getRootWindowInsets(view)
                    ?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
                // Example: view bottom 2400, visible bottom 1500, nav bar 120 gives 780; with the
                // keyboard hidden, visible bottom 2280 gives 0. Negative results clamp to 0.
                val next = computeLiftPx(viewBottom, rect.bottom, navBar)
                // Write only on change so repeated layout passes don't recompose readers.
                if (next != liftPx) liftPx = next
            }
        }
        val listener = ViewTreeObserver.OnGlobalLayoutListener { check() }
        val observer = view.viewTreeObserver
        observer.addOnGlobalLayoutListener(listener)
        check() // seed current state in case we attach after the keyboard has already shown
        onDispose {
            // The observer captured at registration may no longer be alive, and removing from a
            // dead observer throws, so fall back to the view's current one.
            val o = if (observer.isAlive) observer else view.viewTreeObserver
            o.removeOnGlobalLayoutListener(listener)
        }
    }

    return with(density) { liftPx.toDp() }
}

/** Apply the keyboard lift as bottom padding at the caller's layout level. */
@Composable
fun Modifier.keyboardLiftPadding(): Modifier =
    this.padding(bottom = rememberKeyboardLiftDp())

/**
 * When the keyboard lift appears, scroll to the last item if the list is already
 * near the bottom. Keyed on the measured lift so it re-fires whenever the keyboard
 * shows or hides.
 */
@Composable
fun RescrollToBottomOnKeyboard(listState: LazyListState) {
    val lift = rememberKeyboardLiftDp()
    LaunchedEffect(lift) {
        // A lift of zero (keyboard hidden) never scrolls.
        if (lift > EasyTypeDimens.none) {
            val layoutInfo = listState.layoutInfo
            val total = layoutInfo.totalItemsCount
            if (total > 0) {
                val last = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
                // Scroll when nothing is visible or the last visible index is among the final two.
                // With 10 items, index 8 or 9 scrolls to 9.
                if (last < 0 || last >= total - 2) {
                    listState.animateScrollToItem(total - 1)
                }
            }
        }
    }
}
