package com.elvetec.easytype.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Shared spacing and sizing scale. Use these tokens instead of ad-hoc `Xx.dp`
 * literals when the value matches (or is close to) a value here; new bespoke
 * sizes that are genuinely one-off can still be literal.
 */
object EasyTypeDimens {
    // --- Spacing ------------------------------------------------------------
    val none = 0.dp
    /**
     * Fractional tokens are allowed; 0.5 dp is one physical pixel at 2x density.
     */
    val hairline = 0.5.dp
    val space1 = 1.dp
    val space2 = 2.dp
    val space4 = 4.dp
    val space6 = 6.dp
    val space8 = 8.dp
    val space10 = 10.dp
    val space12 = 12.dp
    val space16 = 16.dp
    val space20 = 20.dp
    val space24 = 24.dp
    val space32 = 32.dp

    /** Margin between a screen's content and its left/right edges. */
    val screenH = 16.dp
    /** Gap between cards/rows laid out inside sections. */
    val groupGap = 16.dp

    // --- Icon sizes ---------------------------------------------------------
    val iconTiny = 14.dp
    val iconSm = 16.dp
    val icon = 18.dp
    val iconMd = 20.dp
    val iconLg = 24.dp
    val iconXl = 32.dp
    val iconHuge = 48.dp
    /**
     * 22 dp sits between iconMd (20) and iconLg (24).
     */
    val iconActionButton = 22.dp

    // --- Button sizes -------------------------------------------------------
    val iconInfoButton = 28.dp
    /**
     * Same 32 dp as iconXl, but a separate token, so changing one leaves the other alone.
     */
    val iconButton = 32.dp
    /** Record/stop button. */
    val recordButton = 120.dp
    /**
     * The halo is 48 dp wider than the 120 dp recordButton, so when both share a center it extends
     * 24 dp past the button on each side.
     */
    val recordButtonHalo = 168.dp
    /** State ring around the record button. */
    val recordRing = 46.dp
    val recordRingStroke = 5.dp
    /** Icon inside the record button. */
    val recordIcon = 48.dp
    /** Icon size for a settings group. */
    val settingsGroupIcon = 28.dp
    /** Circular avatar size. */
    val avatar = 56.dp
    /** Standard height for primary action buttons. */
    val actionButtonHeight = 56.dp
    /** Compact height for the secondary correct button. */
    val correctButtonHeight = 40.dp

    // --- Status / progress --------------------------------------------------
    val statusDot = 8.dp
    val statusDotMd = 10.dp
    /**
     * Same 8 dp as statusDot; kept separate so connectivity dots can be resized without affecting
     * status dots.
     */
    val connectivityDot = 8.dp
    val spinnerSm = 14.dp
    val spinnerMd = 16.dp
    val spinnerLg = 64.dp
    val strokeThin = 2.dp
    val strokeMd = 4.dp

    // --- Controls -----------------------------------------------------------
    /** Default minimum height for a text editor. */
    val editorMinHeight = 120.dp
    /** Thumb width/height for a slider. */
    val sliderThumbWidth = 6.dp
    /**
     * The thumb is four times taller than it is wide (6 x 24 dp).
     */
    val sliderThumbHeight = 24.dp

    // --- Layout caps --------------------------------------------------------
    val menuMaxWidth = 280.dp
    /** Readability cap for content on wide layouts. */
    val contentMaxWidth = 1040.dp
    /** Width of the navigation drawer. */
    val navDrawerWidth = 360.dp

    /** Stroke used for a "selected" border. */
    val borderSelected = 1.5.dp

    /** Thin bar thickness. */
    val barThin = 3.dp

    // --- Permission rows ----------------------------------------------------
    /** Minimum height of a permission row. */
    val permissionRowMinHeight = 60.dp

    val imagePreviewHeight = 200.dp

    /** Avatar in the navigation drawer header. */
    val drawerAvatar = 34.dp

    /** Markdown renderer cell padding/spacers. */
    val mdCellPad = 7.dp
    val mdTightPad = 1.5.dp
    val mdItemPad = 3.dp
    val mdParaGap = 5.dp

    /** Extra vertical space reserved before each markdown heading. */
    val mdHeadingTop = 14.dp

    /** Bullet/number column width in list rendering. */
    val mdMarkerCol = 20.dp
}
