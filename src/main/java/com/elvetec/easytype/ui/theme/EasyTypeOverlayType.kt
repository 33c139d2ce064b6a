package com.elvetec.easytype.ui.theme

/** Text sizes for the overlay (sp-based). */
data class EasyTypeOverlayType(
    val sizeSp: Float,
    val letterSpacingEm: Float,
    val medium: Boolean,
)
