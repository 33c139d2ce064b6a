/*
 * Three fixed overlay text styles: timer and button set medium true and status false, each with
 * its own em letter spacing.
 */
package com.elvetec.easytype.ui.theme

object EasyTypeOverlayTypography {
    /** 17sp Medium */
    val timer = EasyTypeOverlayType(sizeSp = 17f, letterSpacingEm = 0.05f, medium = true)

    /** 15sp Regular */
    val status = EasyTypeOverlayType(sizeSp = 15f, letterSpacingEm = 0.02f, medium = false)

    /** 13sp Medium */
    val button = EasyTypeOverlayType(sizeSp = 13f, letterSpacingEm = 0.03f, medium = true)
}
